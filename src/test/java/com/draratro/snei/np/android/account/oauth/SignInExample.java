/*
 * Runs one cycle per sign-on type and prints every state and result: signInWithPrompt, silent
 * signIn, then signOut. run drives a session in that order, answering the page each prompted step
 * starts with the given Page. The browser and WebView types need the local SignInServer with
 * AuthManager pointed at it, while the account-manager type works from AccountApp's cached token
 * and starts no page.
 */
package com.draratro.snei.np.android.account.oauth;

import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.draratro.snei.np.android.account.oauth.browser.BrowserSsoProvider;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.AuthManager;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;
import com.draratro.snei.np.android.account.oauth.sso.accountmanager.AccountManagerSso;
import com.draratro.snei.np.android.account.oauth.sso.inappwebview.InAppWebViewSso;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.server.SignInServer;

/**
 * The README's example: the host's part of signing in with the SDK, under Robolectric, against
 * the stand-in sign-in server. It signs in with a prompt (SignInUser plays the user), signs in
 * silently and signs out, through the browser and the in-app WebView, then through the account
 * manager (AccountApp stands in the account app), and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    public static void main(String[] args) {
        // Runs the test method under JUnit from main and prints each failure's trace.
        Result result = JUnitCore.runClasses(SignInExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // the sessions' task threads keep running, so the example ends the JVM
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * How the user answers the activity a step started; SignInUser's signInInBrowser and
     * signInInWebView fit it.
     */
    interface Page {
        void answer(Intent started) throws Exception;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final String redirect = context.getPackageName() + "://signin";
    private Activity host;

    @Test
    public void signInAndOut() throws Exception {
        // the device's Android ID, which Robolectric leaves unset; the token store's key uses it
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c");
        SignInServer server = new SignInServer("viewer@example.com");
        server.start();
        // Set before any session opens, so the sign-in pages the providers build point at the
        // local server.
        AuthManager.getInstance().setBaseUrl(server.getBaseUrl());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // One SsoContext is shared by the browser and WebView providers.
        SsoContext ssoContext = new SsoContext();
        try {
            run("browser", new BrowserSsoProvider(context, new SsoSpec(SsoType.WEB_BROWSER, 1), ssoContext),
                    SignInUser::signInInBrowser);
            run("webview", new InAppWebViewSso(context, new SsoSpec(SsoType.INAPP_WEBVIEW, 1), ssoContext),
                    SignInUser::signInInWebView);
        } finally {
            // Stopped even if a run throws; the account-manager run comes after and needs no
            // server.
            server.stop();
        }
        AccountApp.install(context, "3.0", 3, 3);
        // Token type "s1", the value run passes as state, so the cached token answers the sign-in.
        AccountApp.addAccount(context, "viewer@example.com", "s1", "account-app-token");
        run("account manager", new AccountManagerSso(context, new SsoSpec(SsoType.ACCOUNT_MANAGER, 3)), null);
    }

    /** page: how the user answers the started page; null when the sign-in starts none. */
    private void run(String name, SsoHandler handler, Page page) throws Exception {
        SsoSession session = handler.openSession(context,
                (state, extras) -> System.out.println(name + " state: " + state));

        // Returns a pending future at once; the page is answered after, and only then is the
        // result waited for.
        AccountManagerFuture<Bundle> prompt = session.signInWithPrompt(false, host, "store", "video", "code",
                redirect, "s1", null, null, null);
        if (page != null) {
            page.answer(SignInUser.nextStarted(host));
        }
        System.out.println(name + " signInWithPrompt: " + SignInUser.result(prompt));

        // Silent sign-in starts no page, so it is waited on directly.
        System.out.println(name + " signIn: " + SignInUser.result(
                session.signIn("store", "video", "code", redirect, "s1", null, null, null)));

        // Sign-out starts a page too for browser and WebView, answered the same way before its
        // result is read.
        AccountManagerFuture<Boolean> signOut = session.signOut(host, "store", redirect, null, null);
        if (page != null) {
            page.answer(SignInUser.nextStarted(host));
        }
        System.out.println(name + " signOut: " + SignInUser.result(signOut));
    }
}
