/*
 * Single sign-on handler for the in-app WebView flow. It gives the base handler an
 * ActivityRegistry built from the SSO context, accepts only INAPP_WEBVIEW specs, reports itself as
 * not account-manager based, and creates WebViewSsoSession instances. No installed companion is
 * needed, so checkAvailability always returns true.
 */
package com.draratro.snei.np.android.account.oauth.sso.inappwebview;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallback;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoHandler;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSession;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.util.SsoContext;

import java.util.List;

/**
 * The SSO implementation that is based on the {@code WebView} wrapper.
 */
public final class InAppWebViewSso extends SsoHandler {

    public InAppWebViewSso(Context context, SsoSpec spec, SsoContext ssoContext) {
        super(spec, new ActivityRegistry(ssoContext));

        SsoType type = spec.getType();
        if (type != SsoType.INAPP_WEBVIEW) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    public boolean isAccountManagerBased() {
        return false;
    }

    @Override
    protected SsoSession createSession(Context context, List<SsoHandler> handlers, int flags,
                                       SsoCallback callback) {
        return new WebViewSsoSession(context, handlers, flags, callback);
    }

    @Override
    protected boolean checkAvailability(Context context) {
        return true;
    }
}
