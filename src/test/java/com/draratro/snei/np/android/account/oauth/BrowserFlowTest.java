/*
 * Supplies the hooks of SsoFlowTest for the web-browser sign-on: its type, a BrowserSsoProvider
 * for capability 1 built on the given SsoContext, and signInInBrowser to answer the page each step
 * starts.
 */
package com.draratro.snei.np.android.account.oauth;

import android.content.Intent;

import com.draratro.snei.np.android.account.oauth.browser.BrowserSsoProvider;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserFlowTest extends SsoFlowTest {

    @Override
    SsoType type() {
        return SsoType.WEB_BROWSER;
    }

    @Override
    SsoHandler handler(SsoContext ssoContext) {
        return new BrowserSsoProvider(context, new SsoSpec(SsoType.WEB_BROWSER, 1), ssoContext);
    }

    @Override
    void signInOnPage(Intent started) throws Exception {
        // Plays a user who completes sign-in in the browser.
        SignInUser.signInInBrowser(started);
    }
}
