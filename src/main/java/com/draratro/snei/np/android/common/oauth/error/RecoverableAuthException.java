/*
 * Base of ResultCodeException and ResponseParseException, so one catch handles both an error
 * answer and one that cannot be read.
 */
package com.draratro.snei.np.android.common.oauth.error;

import com.draratro.snei.np.android.common.net.exception.ResponseException;

/**
 * The sign-in server's answer refused the request or could not be read; whether signing in
 * again recovers depends on the error kind of its code.
 */
public class RecoverableAuthException extends ResponseException {

    public RecoverableAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
