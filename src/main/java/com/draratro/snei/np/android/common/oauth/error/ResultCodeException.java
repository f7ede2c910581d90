/*
 * Keeps the error code so callers can read it back; ErrorCodeException adds the status to the
 * message.
 */
package com.draratro.snei.np.android.common.oauth.error;

/**
 * The sign-in server answered with an error code.
 */
public class ResultCodeException extends RecoverableAuthException {

    private final int errorCode;

    public ResultCodeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
