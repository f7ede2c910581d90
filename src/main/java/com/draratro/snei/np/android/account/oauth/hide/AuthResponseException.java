/*
 * AccountManagerSession's sign-in catches it from checkResult and passes it to buildBundle.
 */
package com.draratro.snei.np.android.account.oauth.hide;

import android.os.Bundle;

/**
 * Carries a failed result bundle (one without a positive AccountManager error code).
 */
public class AuthResponseException extends Exception {

    /**
     * Kept as given, not copied.
     */
    private final Bundle response;

    public AuthResponseException(Bundle response) {
        this.response = response;
    }

    public Bundle getResponse() {
        return response;
    }
}
