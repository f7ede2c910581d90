/*
 * Base of RecoverableAuthException, so catching it covers every error answer and unreadable
 * answer.
 */
package com.draratro.snei.np.android.common.net.exception;

/**
 * An answer that reports a failure or cannot be read.
 */
public class ResponseException extends Exception {

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
