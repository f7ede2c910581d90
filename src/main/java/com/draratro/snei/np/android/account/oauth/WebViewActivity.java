/*
 * Loads the page in its own WebView and watches every navigation. The first URL that begins with
 * the redirect URI is passed on and ends the activity, so the redirect is caught here rather than
 * through an intent filter.
 */
package com.draratro.snei.np.android.account.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.snei.np.android.account.oauth.response.BrowserResponseHolder;

/**
 * Shows the sign-in page ("GnH") in a WebView. When the page goes to the redirect URI ("jYf"),
 * the URI is sent to the waiting task under "MPc"; leaving before that sends a cancel.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String redirectUri = getIntent().getStringExtra("jYf");
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (redirectUri != null && url.startsWith(redirectUri)) {
                    Bundle result = new Bundle();
                    result.putString("MPc", url);
                    BrowserResponseHolder.getInstance().sendSuccess(result);
                    finish();
                    // Returning true stops the WebView from loading the redirect URI itself.
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("GnH"));
    }

    @Override
    protected void onDestroy() {
        // does nothing once the redirect was sent
        BrowserResponseHolder.getInstance().sendError(new Bundle());
        super.onDestroy();
    }
}
