/*
 * Holds per-request settings for a sign-in; AuthApi.buildCodeUri reads the redirect URI and the
 * extras from it.
 */
package com.draratro.snei.np.android.common.oauth.api;

import android.os.Bundle;

/**
 * Options of a sign-in request: the SDK's redirect URI, the token type the caller asks for, and
 * extra parameters for the sign-in page.
 */
public class RequestOptions {

    /**
     * Sent as redirect_uri on the sign-in page; the token exchange takes its redirect URI as a
     * separate argument.
     */
    private String redirectUri;
    private String tokenType;
    /**
     * Each entry becomes one more query parameter of the sign-in page; null means none.
     */
    private Bundle extras;

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
