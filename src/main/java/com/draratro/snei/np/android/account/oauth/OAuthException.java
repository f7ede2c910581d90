/*
 * Raised before any task is queued, as by SsoTask.verifySession.
 */
package com.draratro.snei.np.android.account.oauth;

/**
 * A sign-in call refused before it started, with the SDK error code and the SSO type that
 * refused it.
 */
public class OAuthException extends Exception {

    public OAuthException(int errorCode, SsoType type) {
        // The code and type are kept only in the message; no field holds them.
        super("SSO failed. (errorCode=" + errorCode + ", type=" + type + ")");
    }
}
