/*
 * Holds the client id, scope, redirect URI and response type as the caller gave them; AuthApi
 * reads the client id, scope and redirect URI from it to build pages and token forms.
 */
package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The caller's parameters of a sign-in request.
 */
public class AuthRequestParams {

    private final String clientId;
    private final String scope;
    private final String redirectUri;
    private final String responseType;

    public AuthRequestParams(String clientId, String scope, String redirectUri, String responseType) {
        this.clientId = clientId;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.responseType = responseType;
    }

    /**
     * A sign-in request needs all four.
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for null and for "", so a scope of "" makes the request
        // invalid just as a missing one does.
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(scope)
                && !TextUtils.isEmpty(redirectUri) && !TextUtils.isEmpty(responseType);
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    /**
     * The redirect URI as a Uri; null when none was given.
     */
    public Uri getRedirectUri() {
        // Parsed again on every call; the text is not checked here, so a malformed URI still comes
        // back as a Uri.
        return redirectUri != null ? Uri.parse(redirectUri) : null;
    }
}
