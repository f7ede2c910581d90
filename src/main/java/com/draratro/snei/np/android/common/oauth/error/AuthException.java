/*
 * Carries the SDK error code of a local failure, such as ErrorBundles.NETWORK_ERROR, and puts it
 * in the message as "errorCode=N".
 */
package com.draratro.snei.np.android.common.oauth.error;

import com.draratro.snei.np.android.common.net.exception.RequestException;

/**
 * A sign-in step failed on this side, with an SDK error code.
 */
public class AuthException extends RequestException {

    private final int errorCode;

    public AuthException(int errorCode) {
        // With no cause, the cause stays null.
        this(errorCode, null);
    }

    public AuthException(int errorCode, Throwable cause) {
        super("errorCode=" + errorCode, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
