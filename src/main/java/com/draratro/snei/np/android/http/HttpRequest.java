/*
 * Abstract request with a fixed URL and an optional body. Subclasses supply the HTTP method and
 * say whether input and output are enabled. applyTo copies all of this onto a connection before
 * any body is written.
 */
package com.draratro.snei.np.android.http;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public abstract class HttpRequest extends HttpMessage {

    private final String url;
    private HttpBody body;

    protected HttpRequest(String url) {
        this.url = url;
    }

    public void setBody(HttpBody body) {
        this.body = body;
    }

    /**
     * Content-Type comes from the body first. Headers are then set with setRequestProperty, so an
     * explicit Content-Type header replaces the body's value.
     */
    void applyTo(HttpURLConnection conn) throws ProtocolException {
        conn.setRequestMethod(getMethod());
        conn.setDoInput(doInput());

        // 出力の有無をセット.
        conn.setDoOutput(doOutput());

        // ボディの指定があれば
        if (body != null) {
            // ボディのContent-Typeを設定
            conn.setRequestProperty("Content-Type", body.getContentType());
        }

        // ヘッダを設定
        for (HttpHeader h : getHeaders()) {
            conn.setRequestProperty(h.getName(), h.getRawValue());
        }
    }

    protected abstract String getMethod();

    public String getUrl() {
        return url;
    }

    public HttpBody getBody() {
        return body;
    }

    protected abstract boolean doInput();
    protected abstract boolean doOutput();
}
