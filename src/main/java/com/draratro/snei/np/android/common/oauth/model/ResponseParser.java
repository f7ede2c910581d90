/*
 * Wraps the sign-in redirect URI in a ParsedResponse and checks it for an error code; validate is
 * meant to run before the code is read.
 */
package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.error.ErrorCodeException;
import com.draratro.snei.np.android.common.oauth.error.ResponseParseException;
import com.draratro.snei.np.android.common.oauth.error.ResultCodeException;

/**
 * Reads the redirect the sign-in page ends with.
 */
public final class ResponseParser {

    private ResponseParser() {
    }

    public static ParsedResponse parseResponse(Uri uri) {
        return new ParsedResponse(uri);
    }

    /**
     * Throws the server's error code, with the given status, when the redirect carries one; an
     * error that is not a number gives code 2.
     */
    public static void validate(ParsedResponse response, int status) throws ResultCodeException {
        String error;
        try {
            // An unreadable URI is not reported here, so the caller's later getAuthCode call is
            // the one that throws for it.
            error = response.getError();
        } catch (ResponseParseException e) {
            // unreadable; getAuthCode reports it
            return;
        }
        if (error != null) {
            try {
                // With status 302, error=5 throws ErrorCodeException(302, 5); that exception is
                // not a NumberFormatException, so it passes the catch below.
                throw new ErrorCodeException(status, Integer.parseInt(error));
            } catch (NumberFormatException e) {
                // A non-numeric error such as "access_denied" gives ErrorCodeException(302, 2)
                // with the parse failure as its cause.
                throw new ErrorCodeException(status, 2, e);
            }
        }
    }
}
