/*
 * Declares the calls a session offers. Each takes an optional callback and handler and returns an
 * AccountManagerFuture. Each may throw OAuthException before any task starts, when the session can
 * no longer take calls. The two sign-in calls differ in whether an activity may show the sign-in
 * page. Subclasses run every call as a task.
 */
package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.OAuthException;

/**
 * A sign-in session opened by an SSO handler. Each call runs as a task; its future (or callback)
 * gives the result bundle, or an error bundle carrying "9qz".
 */
public abstract class SsoSession {

    /**
     * Signs the stored account out through the sign-in page, and clears it.
     */
    public abstract AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
            String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler)
            throws OAuthException;

    /**
     * Signs in silently from the stored refresh token.
     */
    public abstract AccountManagerFuture<Bundle> signIn(String clientId, String scope,
            String responseType, String redirectUri, String state, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws OAuthException;

    /**
     * Signs in from the stored refresh token unless a prompt is required, else through the
     * sign-in page started from the activity.
     */
    public abstract AccountManagerFuture<Bundle> signInWithPrompt(boolean requiresPrompt,
            Activity activity, String clientId, String scope, String responseType,
            String redirectUri, String state, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws OAuthException;

    /**
     * SsoTask answers true only for the account id this session has signed in.
     */
    public abstract boolean isAccountValid(String accountName);

    /**
     * SsoTask answers with the app's package name.
     */
    public abstract String getAppId();
}
