/*
 * Reads the code and error parameters from the sign-in redirect URI; only ResponseParser creates
 * it, since the constructor is package-private.
 */
package com.draratro.snei.np.android.common.oauth.model;

import android.net.Uri;

import com.draratro.snei.np.android.common.oauth.error.ResponseParseException;

/**
 * The parameters of the redirect the sign-in page ends with: a code, or an error code.
 */
public class ParsedResponse {

    private final Uri uri;

    ParsedResponse(Uri uri) {
        this.uri = uri;
    }

    public String getAuthCode() throws ResponseParseException {
        return getParameter("code");
    }

    String getError() throws ResponseParseException {
        return getParameter("error");
    }

    private String getParameter(String name) throws ResponseParseException {
        // Only hierarchical URIs have a query: null or an opaque one such as "mailto:x" throws,
        // while a missing parameter returns null.
        if (uri == null || !uri.isHierarchical()) {
            throw new ResponseParseException("Not a redirect URI: " + uri, null);
        }
        // getQueryParameter gives the first value under the name, decoded.
        return uri.getQueryParameter(name);
    }
}
