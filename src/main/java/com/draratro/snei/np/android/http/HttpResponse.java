/*
 * Holds a reply's status code, status message and buffered body, with headers inherited from
 * HttpMessage; only this package can construct it.
 */
package com.draratro.snei.np.android.http;

public class HttpResponse extends HttpMessage {

    private final int statusCode;
    private final String statusMessage;
    private final HttpBody body;

    HttpResponse(int statusCode, String statusMessage, HttpBody body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpBody getBody() {
        return body;
    }
}
