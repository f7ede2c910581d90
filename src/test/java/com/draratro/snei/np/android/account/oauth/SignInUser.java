/*
 * Stands in for the user and Android while sign-in tasks run on their own threads. nextStarted and
 * result poll with short sleeps, result also running the main looper. follow asks the sign-in
 * server for its redirect without following it; signInInBrowser and signInInWebView hand that
 * redirect back as the real page would, and leave abandons a page.
 */
package com.draratro.snei.np.android.account.oauth;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays the user and Android for the sign-in pages under Robolectric: takes the activity a task
 * started, follows its page to the sign-in server, and hands the redirect back.
 */
final class SignInUser {

    private SignInUser() {
    }

    /** The next activity the host was asked to start (tasks start it from their thread). */
    static Intent nextStarted(Activity host) throws InterruptedException {
        // Up to 1000 polls of 10 ms, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            Intent intent = shadowOf(host).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /** Waits for the task, running what it posts to the main thread. */
    static <V> V result(AccountManagerFuture<V> future) throws Exception {
        // Idling before each sleep runs what the task posted to the main thread; the final idle
        // runs callbacks posted as it completed.
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return future.getResult();
    }

    /** Opens the page and returns where the sign-in server redirects. */
    static String follow(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302's Location is read rather than fetched; any other
        // status fails.
        conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != 302) {
                throw new AssertionError("no redirect from " + url + ": " + conn.getResponseCode());
            }
            return conn.getHeaderField("Location");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * BrowserActivity opens the page in the browser; the server's redirect is resolved by its
     * intent filter and delivered to that activity, then the user is back in BrowserActivity.
     */
    @SuppressWarnings("unchecked")
    static void signInInBrowser(Intent started) throws Exception {
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, started).setup();
        // Setting up BrowserActivity starts the page intent, whose data is the sign-in URL.
        Intent page = shadowOf(browser.get()).getNextStartedActivity();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(follow(page.getDataString())))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY with the BROWSABLE category finds the activity whose manifest filter
        // takes the redirect, as Android would for a browser link.
        ResolveInfo target = browser.get().getPackageManager().resolveActivity(redirect,
                PackageManager.MATCH_DEFAULT_ONLY);
        Robolectric.buildActivity((Class<Activity>) Class.forName(target.activityInfo.name), redirect).create();
        // Pausing and resuming BrowserActivity is the user coming back to it after the redirect.
        browser.pause().resume();
    }

    /** The WebView loads the page; its client sees the server's redirect. */
    static void signInInWebView(Intent started) throws Exception {
        ActivityController<WebViewActivity> activity = Robolectric.buildActivity(WebViewActivity.class, started).setup();
        // The content view is the WebView; its last loaded URL is the sign-in page.
        WebView webView = (WebView) shadowOf(activity.get()).getContentView();
        String redirect = follow(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
    }

    /** The user leaves the started activity without signing in. */
    static void leave(Intent started) throws Exception {
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // Runs the named activity through its whole lifecycle to destroyed without delivering any
        // redirect.
        Robolectric.buildActivity(type, started).setup().pause().stop().destroy();
    }
}
