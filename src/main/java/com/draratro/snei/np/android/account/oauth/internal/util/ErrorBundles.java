/*
 * Every failure leaves in one bundle shape: an int code under 9qz and the exception's text under
 * the AccountManager error-message key. ErrorKind reads the code to decide whether the failure is
 * recoverable.
 */
package com.draratro.snei.np.android.account.oauth.internal.util;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.draratro.snei.np.android.account.error.ErrorMapper;
import com.draratro.snei.np.android.common.oauth.error.AuthException;
import com.draratro.snei.np.android.common.oauth.error.RecoverableAuthException;
import com.draratro.snei.np.android.common.oauth.error.ResultCodeException;

/**
 * Turns a failure into the error bundle a sign-in call returns: the SDK error code under "9qz"
 * and a message.
 */
public final class ErrorBundles {

    /** The SDK's own codes for failures that carry none. */
    public static final int INVALID_ARGUMENT = 0x80F00001;
    public static final int INVALID_STATE = 0x80F00002;
    public static final int NOT_CONFIGURED = 0x80F00003;
    public static final int NETWORK_ERROR = 0x80F00005;
    /**
     * Their high 16 bits are not the server base, so ErrorKind reads all of them as LOCAL.
     */
    public static final int INTERNAL_ERROR = 0x80F00006;

    private ErrorBundles() {
    }

    public static Bundle fromException(Exception e) {
        // The first matching test wins, so the order decides the code for an exception that is
        // several of these types. Anything not listed, such as IOException, becomes
        // INTERNAL_ERROR.
        int code;
        if (e instanceof OperationCanceledException) {
            // the code a cancelled sign-in page maps to
            code = -2147282870;
        } else if (e instanceof ResultCodeException) {
            // Example: server code 2 gives the base with low bits 2. That is the same code a
            // RecoverableAuthException gets, and ErrorKind reads it as MALFORMED.
            code = ErrorMapper.mapError(-2147287040, ((ResultCodeException) e).getErrorCode());
        } else if (e instanceof RecoverableAuthException) {
            // an answer that could not be read
            code = ErrorMapper.mapError(-2147287040, 2);
        } else if (e instanceof AuthException) {
            code = ((AuthException) e).getErrorCode();
        } else if (e instanceof IllegalArgumentException) {
            code = INVALID_ARGUMENT;
        } else if (e instanceof IllegalStateException) {
            code = INVALID_STATE;
        } else {
            code = INTERNAL_ERROR;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("9qz", code);
        // String.valueOf gives the class name plus any message, as Throwable.toString does.
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, String.valueOf(e));
        return bundle;
    }
}
