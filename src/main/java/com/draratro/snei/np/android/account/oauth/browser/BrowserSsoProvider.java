/*
 * Provides the web-browser sign-in method. The constructor accepts only a spec of type WEB_BROWSER
 * and pairs it with a BrowserActivityRegistry, and createSession builds a new BrowserAuthenticator
 * for each session.
 */
package com.draratro.snei.np.android.account.oauth.browser;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.List;

public final class BrowserSsoProvider extends SsoHandler {

    public BrowserSsoProvider(
            Context context,
            SsoSpec spec,
            SsoContext ssoContext) {
        // The registry is built before the type check because super must run first; a wrong type
        // still throws IllegalArgumentException right after.
        super(spec, new BrowserActivityRegistry(ssoContext));
        SsoType type = spec.getType();
        if (type != SsoType.WEB_BROWSER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailability(Context context) {
        // Always true; no device check is made.
        return true;
    }

    @Override
    protected SsoSession createSession(Context context, List<SsoHandler> providers, int flags, SsoCallback callback) {
        return new BrowserAuthenticator(context, providers, flags, callback);
    }

    @Override
    public boolean isSilentLoginSupported() {
        // Reported as false for this provider.
        return false;
    }

}
