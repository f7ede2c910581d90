/*
 * One instance, built eagerly, holds the base URL. checkReady makes calls fail with NOT_CONFIGURED
 * until setBaseUrl has been given a non-empty value.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.text.TextUtils;

import com.draratro.snei.np.android.common.oauth.error.AuthException;

/**
 * The SDK's configuration: the sign-in server's base URL, set by the app before signing in.
 */
public final class AuthManager {

    private static final AuthManager INSTANCE = new AuthManager();

    /**
     * Volatile, so a URL set on one thread is seen by tasks on another. No format check is made.
     */
    private volatile String baseUrl;

    private AuthManager() {
    }

    public static AuthManager getInstance() {
        return INSTANCE;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Fails while no base URL is set.
     */
    public void checkReady() throws AuthException {
        if (TextUtils.isEmpty(baseUrl)) {
            throw new AuthException(ErrorBundles.NOT_CONFIGURED);
        }
    }
}
