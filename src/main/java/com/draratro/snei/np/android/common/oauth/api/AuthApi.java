/*
 * Talks OAuth to the sign-in server whose base URL AuthManager holds. The two build methods only
 * make page URIs for a browser and send nothing; exchangeCode, requestToken and fetchAccount make
 * HTTP calls. The token calls pass a form through post, all three pass their request through send,
 * and the token answers are read by parseToken. send is the one place that turns a failed
 * connection, a status other than 200 or a body that is not JSON into an exception, so all three
 * calls fail the same way. Every URL is built from the base URL as AuthManager holds it at the
 * moment of the call.
 */
package com.draratro.snei.np.android.common.oauth.api;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.draratro.snei.np.android.account.oauth.internal.util.AuthManager;
import com.draratro.snei.np.android.account.oauth.internal.util.ErrorBundles;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.net.http.body.ByteArrayBody;
import com.draratro.snei.np.android.common.oauth.error.AuthException;
import com.draratro.snei.np.android.common.oauth.error.ErrorCodeException;
import com.draratro.snei.np.android.common.oauth.error.RecoverableAuthException;
import com.draratro.snei.np.android.common.oauth.error.ResponseParseException;
import com.draratro.snei.np.android.common.oauth.model.AuthRequestParams;
import com.draratro.snei.np.android.common.oauth.model.TokenResult;
import com.draratro.snei.np.android.http.HttpClient;
import com.draratro.snei.np.android.http.HttpResponse;
import com.draratro.snei.np.android.http.HttpUtils;
import com.draratro.snei.np.android.http.ResponseHandler;
import com.draratro.snei.np.android.http.SimpleHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's OAuth client for the sign-in server at AuthManager's base URL: it builds the sign-in
 * (authorize) and sign-out page URIs, and makes the token and account requests over HttpClient.
 * An error answer ({"error": code}) becomes ErrorCodeException with its status; a failed
 * connection becomes AuthException(NETWORK_ERROR).
 */
public final class AuthApi {

    private static final String TAG = "AuthApi";

    private AuthApi() {
    }

    /**
     * The sign-out page, which ends at the caller's redirect URI.
     */
    public static Uri buildAuthUri(String appId, AuthRequestParams params, RequestOptions options,
            String nonce) {
        Uri.Builder builder = page("signout");
        append(builder, "client_id", params.getClientId());
        append(builder, "redirect_uri", String.valueOf(params.getRedirectUri()));
        append(builder, "state", nonce);
        return builder.build();
    }

    /**
     * The sign-in page, which redirects to the SDK's redirect URI with a code.
     */
    public static Uri buildCodeUri(String appId, String responseType, AuthRequestParams params,
            RequestOptions options, String nonce) {
        // Parameters go in this order, and append drops any whose value is null; extras come last,
        // so with extras {prompt: "login"} the query ends "...&state=<nonce>&prompt=login".
        Uri.Builder builder = page("authorize");
        append(builder, "response_type", responseType);
        append(builder, "client_id", params.getClientId());
        append(builder, "scope", params.getScope());
        append(builder, "redirect_uri", options.getRedirectUri());
        append(builder, "state", nonce);
        Bundle extras = options.getExtras();
        if (extras != null) {
            // appendQueryParameter adds and never replaces, so an extra named like a fixed
            // parameter such as "scope" appears twice in the query.
            for (String key : extras.keySet()) {
                // String.valueOf turns a non-string value into text: an Integer 5 is sent as "5".
                append(builder, key, String.valueOf(extras.get(key)));
            }
        }
        return builder.build();
    }

    public static TokenResult exchangeCode(String appId, AuthRequestParams params, RequestOptions options,
            String redirectUri, String code) throws AuthException, RecoverableAuthException {
        // The code from the sign-in redirect is traded for tokens at the token path; the redirect
        // URI is sent along with it.
        List<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
        form.add(Pair.create("grant_type", "authorization_code"));
        form.add(Pair.create("code", code));
        form.add(Pair.create("client_id", params.getClientId()));
        form.add(Pair.create("redirect_uri", redirectUri));
        return parseToken(post(appId, form));
    }

    public static TokenResult requestToken(String appId, AuthRequestParams params, RequestOptions options,
            String redirectUri, String refreshToken) throws AuthException, RecoverableAuthException {
        // A refresh token gets a new access token for the same client and scope; the answer is
        // read just like exchangeCode's.
        List<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
        form.add(Pair.create("grant_type", "refresh_token"));
        form.add(Pair.create("refresh_token", refreshToken));
        form.add(Pair.create("client_id", params.getClientId()));
        form.add(Pair.create("scope", params.getScope()));
        return parseToken(post(appId, form));
    }

    public static AccountInfo fetchAccount(String appId, AuthRequestParams params, String token)
            throws AuthException, RecoverableAuthException, NoSuchAlgorithmException {
        // A GET to the account path with the access token as a bearer token; send has already
        // thrown if the status was not 200.
        SimpleHttpRequest request = new SimpleHttpRequest("GET", url("account"));
        request.addHeader("Authorization", "Bearer " + token);
        JSONObject json = send(appId, request);
        try {
            // A missing account_name or user_id makes getString throw, which becomes
            // ResponseParseException rather than a null field.
            return new AccountInfo(json.getString("account_name"), json.getString("user_id"));
        } catch (JSONException e) {
            throw new ResponseParseException("Bad account answer", e);
        }
    }

    private static JSONObject post(String appId, List<Pair<String, String>> form) throws AuthException,
            RecoverableAuthException {
        // Both token grants post to the same path; only the form tells them apart.
        SimpleHttpRequest request = new SimpleHttpRequest("POST", url("token"));
        try {
            ByteArrayBody body = new ByteArrayBody(
                    HttpUtils.formEncode(form, "UTF-8").getBytes(StandardCharsets.UTF_8));
            body.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
            request.setBody(body);
        } catch (IOException e) {
            // A failure here comes from encoding the form, before anything is sent, so it is
            // reported as INTERNAL_ERROR and not as a network error.
            throw new AuthException(ErrorBundles.INTERNAL_ERROR, e);
        }
        return send(appId, request);
    }

    private static TokenResult parseToken(JSONObject json) throws ResponseParseException {
        try {
            // expires_in counts seconds from now: 3600 received at time 1,000,000 ms gives an
            // expiry of 4,600,000 ms. A missing access_token or expires_in fails the parse, while
            // the other three fields become null when absent.
            long expiry = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
            return new TokenResult(json.getString("access_token"), expiry,
                    json.optString("device_id", null), json.optString("extra", null),
                    json.optString("refresh_token", null));
        } catch (JSONException e) {
            throw new ResponseParseException("Bad token answer", e);
        }
    }

    /**
     * Sends the request, with the app id as user agent, and reads the JSON answer.
     */
    private static JSONObject send(String appId, SimpleHttpRequest request) throws AuthException,
            RecoverableAuthException {
        // The anonymous handler cannot assign a local variable, so a one-element array carries the
        // status out of parse.
        final int[] status = new int[1];
        String text;
        try {
            text = HttpClient.create(appId).send(request, new ResponseHandler<String>() {
                @Override
                public String parse(HttpResponse response) throws IOException {
                    status[0] = response.getStatusCode();
                    return HttpUtils.readBodyAsString(response.getBody());
                }
            });
        } catch (IOException e) {
            // Only the URL and the message are logged; headers and form, which carry tokens and
            // codes, are not.
            Logger.error(TAG, "Request failed. url=%s, msg=%s", request.getUrl(), e.getMessage());
            throw new AuthException(ErrorBundles.NETWORK_ERROR, e);
        }
        JSONObject json;
        try {
            // The body is parsed before the status is checked, so an error answer's code can be
            // read; a body that is not JSON gives code 2 with whatever status came, even 200.
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new ErrorCodeException(status[0], 2, e);
        }
        // Status 400 with body {"error": 5} gives ErrorCodeException(400, 5); a non-200 answer
        // without an "error" field gives code 2.
        if (status[0] != HttpURLConnection.HTTP_OK) {
            throw new ErrorCodeException(status[0], json.optInt("error", 2));
        }
        return json;
    }

    private static String url(String path) {
        return page(path).build().toString();
    }

    private static Uri.Builder page(String path) {
        // A null base URL becomes an empty string, so Uri.parse never gets null and the URL then
        // holds only the path.
        String base = AuthManager.getInstance().getBaseUrl();
        // appendEncodedPath adds the path as given, without escaping it.
        return Uri.parse(base != null ? base : "").buildUpon().appendEncodedPath(path);
    }

    private static void append(Uri.Builder builder, String name, String value) {
        // Null values are left out of the query rather than sent as empty parameters.
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }
}
