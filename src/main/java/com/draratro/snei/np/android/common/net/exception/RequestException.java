/*
 * Base of AuthException, so catching it covers every sign-in failure raised on this side.
 */
package com.draratro.snei.np.android.common.net.exception;

/**
 * A request that could not be made or was refused before an answer was read.
 */
public class RequestException extends Exception {

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
