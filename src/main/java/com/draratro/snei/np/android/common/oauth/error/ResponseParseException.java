/*
 * Raised by AuthApi's JSON readers and by ParsedResponse for a URI without query parameters.
 */
package com.draratro.snei.np.android.common.oauth.error;

/**
 * An answer of the sign-in server that cannot be read.
 */
public class ResponseParseException extends RecoverableAuthException {

    public ResponseParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
