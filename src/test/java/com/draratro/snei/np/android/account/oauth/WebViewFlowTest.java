/*
 * Runs every SsoFlowTest scenario through the in-app WebView flow, with the user signing in inside
 * the started page through SignInUser.
 */
package com.draratro.snei.np.android.account.oauth;

import android.content.Intent;

import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;
import com.draratro.snei.np.android.account.oauth.sso.inappwebview.InAppWebViewSso;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewFlowTest extends SsoFlowTest {

    @Override
    SsoType type() {
        return SsoType.INAPP_WEBVIEW;
    }

    @Override
    SsoHandler handler(SsoContext ssoContext) {
        // The SsoSpec and type() name the same SsoType, so the store the tests read is the one
        // this handler writes.
        return new InAppWebViewSso(context, new SsoSpec(SsoType.INAPP_WEBVIEW, 1), ssoContext);
    }

    @Override
    void signInOnPage(Intent started) throws Exception {
        SignInUser.signInInWebView(started);
    }
}
