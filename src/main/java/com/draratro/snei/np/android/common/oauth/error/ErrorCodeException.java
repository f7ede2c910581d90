/*
 * Adds the HTTP status to the message only: code 5 with status 400 reads "status=400,
 * errorCode=5", and only the code can be read back.
 */
package com.draratro.snei.np.android.common.oauth.error;

/**
 * An error code that came with an HTTP status (302 for a redirect).
 */
public class ErrorCodeException extends ResultCodeException {

    public ErrorCodeException(int status, int errorCode) {
        this(status, errorCode, null);
    }

    public ErrorCodeException(int status, int errorCode, Throwable cause) {
        super(errorCode, "status=" + status + ", errorCode=" + errorCode, cause);
    }
}
