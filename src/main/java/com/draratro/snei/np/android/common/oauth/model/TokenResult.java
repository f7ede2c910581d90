/*
 * Holds one token answer as AuthApi.parseToken builds it; deviceId and refreshToken are also null
 * when the answer has none.
 */
package com.draratro.snei.np.android.common.oauth.model;

/**
 * The tokens the sign-in server issued. expiry is the access token's end in epoch milliseconds;
 * extra is null when the server sent none.
 */
public class TokenResult {

    public final String token;
    public final long expiry;
    public final String deviceId;
    public final String extra;
    public final String refreshToken;

    public TokenResult(String token, long expiry, String deviceId, String extra, String refreshToken) {
        this.token = token;
        this.expiry = expiry;
        this.deviceId = deviceId;
        this.extra = extra;
        this.refreshToken = refreshToken;
    }
}
