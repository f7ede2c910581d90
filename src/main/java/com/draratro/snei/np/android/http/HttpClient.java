/*
 * Sends an HttpRequest over HttpURLConnection and turns the reply into an HttpResponse, which a
 * caller-supplied ResponseHandler parses. send calls handle, which calls execute. execute finishes
 * the request and opens a connection for an http or https URL. The connection gets this client's
 * timeouts, redirect rule and User-Agent, then the request's method and headers. The body is
 * written if output is enabled, the status is checked with one retry, and the body and headers are
 * copied into the response. Each instance keeps its own settings and reads them again for every
 * connection it opens.
 */
package com.draratro.snei.np.android.http;

import com.draratro.snei.np.android.common.IoUtils;
import com.draratro.snei.np.android.common.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPクライアント
 */
public class HttpClient {

    private static final String LOG_TAG = "NpHttp";

    /**
     * Only these schemes pass isSupportedProtocol, compared with equals against the value
     * URL.getProtocol returns.
     */
    private static final String[] allowedProtocols = new String[]
    {
        "http","https"
    };

    /**
     * Headers in this list are parsed as dates in execute and stored as long headers; isDateHeader
     * matches names ignoring case.
     */
    private static final String[] dateHeaders = new String[]
    {
        "Date",
        "Last-Modified",
        "Expires",
    };

    /**
     * Both timeouts are in milliseconds, so 60000 is one minute, and they are applied to each new
     * connection in configureConnection.
     */
    private int connectTimeout = 60000;
    private int readTimeout = 60000;
    /**
     * Copies the JVM-wide HttpURLConnection default when the client is built; later changes to
     * that default do not reach this instance.
     */
    private boolean followRedirects = HttpURLConnection.getFollowRedirects();
    private String userAgent;

    private boolean trustAllSsl = false;

    /**
     * Private, so instances come only from create. A null userAgent means no User-Agent header is
     * added.
     */
    private HttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static HttpClient create(String userAgent)
    {
        return new HttpClient(userAgent);
    }

    /**
     * Runs one full exchange and always ends through disconnectQuietly in the finally block,
     * whether it returns normally or throws.
     */
    private HttpResponse execute(HttpRequest request) throws IOException {

        // 送信リソースの確定
        request.finish();

        // conn is still null if prepareConnection throws, and disconnectQuietly checks for that.
        HttpURLConnection conn = null;
        try {
            OutputStream os = null;
            try {
                // 通信用Connectionの生成
                conn = prepareConnection(request);

                // 送信データ有無確認
                if (conn.getDoOutput()) {
                    // リクエストボディの取得
                    HttpBody body = request.getBody();
                    // If a request enables output but has no body, nothing is written and the
                    // stream is opened only by connect.
                    if (body != null) {
                        try {
                            // 出力ストリーム取得
                            os = conn.getOutputStream();
                            // データの書き込み
                            body.writeTo(os);
                        } finally {
                            // The output stream is closed even when writeTo throws, so the body is
                            // finished before any response is read.
                            IoUtils.closeQuietly(os);
                        }
                    }
                }
                // 接続
                conn.connect();
            } catch (IOException e) {
                // ログ出力
                Logger.error(LOG_TAG, "Connection error. exception=%s, msg=%s",
                        e.getClass().getSimpleName(), e.getMessage());
                // Failures while connecting or writing are logged and then rethrown unchanged, so
                // callers see the original IOException subtype.
                throw e;
            }

            // 受け取りデータの正常性確認
            verifyResponse(conn);

            // ステータスコードとステータスメッセージの取得
            int statusCode = conn.getResponseCode();
            String statusMessage = conn.getResponseMessage();

            // レスポンスボディの読み込み
            HttpBody responseBody = HttpUtils.toBody(conn);

            // 応答データ保管用オブジェクトの生成
            HttpResponse response = new HttpResponse(statusCode, statusMessage, responseBody);

            // ヘッダ情報の処理
            for (Map.Entry<String, List<String>> x : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key; skipping it leaves
                // only real headers in the response.
                String headerName = x.getKey();
                if (headerName != null) {
                    // Set only when a date parses. A date header whose value cannot be parsed
                    // falls through and is stored as plain string values.
                    boolean dateHeader = false;

                    // ヘッダ名が日付プロパティの場合
                    if (isDateHeader(headerName)) {
                        // 日時の取得
                        long date = conn.getHeaderFieldDate(headerName, -1);
                        // getHeaderFieldDate returns the default -1 when parsing fails. Any parsed
                        // date is in epoch milliseconds and therefore 0 or more.
                        if (date >= 0) {
                            dateHeader = true;

                            // 日時プロパティの追加
                            response.addDateHeader(headerName, conn.getHeaderField(headerName), date);
                        }
                    }

                    // 日時プロパティでない場合
                    if (!dateHeader) {
                        // 値をリストで取得
                        List<String> values = x.getValue();
                        // Each value of a repeated header becomes its own entry, in the order the
                        // connection lists them.
                        for (String v : values) {
                            // 通常のプロパティの追加
                            response.addHeader(headerName, v);
                        }
                    }
                }
            }

            // データ受取の完了を通知
            response.finish();
            return response;

        } finally {
            // Runs on success and on failure alike, including when verifyResponse or body reading
            // throws.
            disconnectQuietly(conn);
        }
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Opens the response stream, falling back to the error stream, and closes it, ignoring any
     * IOException. conn.disconnect is not called here.
     */
    private static void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null) {
            try {
                IoUtils.closeQuietly(HttpUtils.openInputStream(conn));
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Any failure in execute propagates before the handler runs, so parse only ever receives a
     * completed response.
     */
    private <T> T handle(HttpRequest request, ResponseHandler<T> handler) throws IOException {
        HttpResponse response = execute(request);
        return handler.parse(response);
    }

    /**
     * The steps run in order: the URL is validated, client-wide settings are applied, then the
     * request's method and headers. Request headers come last and use setRequestProperty, so a
     * request User-Agent header replaces the one added here.
     */
    private HttpURLConnection prepareConnection(HttpRequest request) throws IOException {
        URL url;
        try {
            url = new URL(request.getUrl());
        } catch (MalformedURLException ex) {
            Logger.error(LOG_TAG, "URL is malformed. url=%s", request.getUrl());
            throw ex;
        }

        // プロトコルの確認
        String protocol = url.getProtocol();

        // 許可されているプロトコルかを確認
        if (!isSupportedProtocol(protocol)) {
            // どのプロトコルにも一致しなかった場合はエラーとする
            Logger.error(LOG_TAG, "Protocol is not supported. protocol=%s", protocol);
            throw new IllegalArgumentException(protocol + " protocol is not supported.");
        }

        HttpURLConnection conn = openConnection(url);
        configureConnection(conn);
        request.applyTo(conn);
        return conn;
    }

    /**
     * Caching is turned off for every connection; timeouts and the redirect rule come from this
     * instance's fields.
     */
    private void configureConnection(HttpURLConnection conn) {
        // タイムアウトの設定
        conn.setConnectTimeout(getConnectTimeout());
        conn.setReadTimeout(getReadTimeout());

        conn.setUseCaches(false);

        // リダイレクト設定
        conn.setInstanceFollowRedirects(isFollowRedirects());

        // UserAgentの設定の反映
        if (userAgent != null) {
            conn.addRequestProperty("User-Agent", userAgent);
        }

        // SSL証明書なしの場合はSSLの設定を上書き
        if (trustAllSsl && conn instanceof HttpsURLConnection) {
            try {
                // TLS接続のコンテキストの設定
                SSLContext ctx = SSLContext.getInstance("TLS");

                // コンテキストへの無効化設定
                ctx.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                } }, null);

                // ソケットファクトリー設定
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception e) {
                // RuntimeException以外を受け取った場合
                Logger.error(LOG_TAG, "Failed to setup socket factory");
            }
        }
    }

    /**
     * Linear scan over allowedProtocols; a null protocol never equals an entry and so returns
     * false.
     */
    private static boolean isSupportedProtocol(String protocol) {
        for (String x : allowedProtocols) {
            if (x.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    // 初回のステータスコード取得で例外が発生した場合はもう一度取得を試みる
    private static void verifyResponse(HttpURLConnection conn) throws IOException {
        // Reads the status once and, if that throws, reads it once more. A failed retry or a
        // negative status rethrows the first exception, so callers always see the original error.
        int statusCode;

        try {
            statusCode = conn.getResponseCode();
        } catch (IOException e) {
            // 通信途中での例外発生

            Logger.error(LOG_TAG, "An error has occurred in the first step. (exception=%s, msg=%s)",
                    e.getClass().getSimpleName(), e.getMessage());

            try {
                // ステータスコードの再取得
                statusCode = conn.getResponseCode();

                // getResponseCode returns -1 when the reply is not valid HTTP, so this case counts
                // as a failed recovery.
                if (statusCode < 0) {
                    // ステータスが異常値の場合は通信エラー


                    // リトライ時の処理でも異常値がでたのでエラーとして処理
                    Logger.error(LOG_TAG, "Failed to recovery, throw the first step's exception. (statusCode=%d)",
                            statusCode);
                    // This throw is caught by the catch below, which logs again and rethrows the
                    // same first exception e.
                    throw e;
                }
            } catch (Throwable t) {
                // リカバリ時の処理中に例外が発生した場合、
                // throw元が曖昧になる為、元の例外でエラーとするログを出力

                // リカバリ時の例外詳細を出力
                Logger.error(LOG_TAG, "An error has occurred in the recovery step. (exception=%s, msg=%s)",
                        t.getClass().getSimpleName(), t.getMessage());

                // 元の例外の元でエラーとするログを出力
                Logger.error(LOG_TAG, "Failed to recovery, throw the first step's exception.");

                // 最初の例外を元にエラー処理
                throw e;
            }
        }
    }

    /**
     * Matching ignores case, so a server sending 'last-modified' still gets a date header.
     */
    private static boolean isDateHeader(String headerName) {
        for (String x : dateHeaders) {
            if (x.equalsIgnoreCase(headerName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter
     *
     */

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Public entry point. It logs on entry and exit, and the exit log is skipped when handle
     * throws.
     */
    public <T> T send(HttpRequest request, ResponseHandler<T> handler) throws IOException {
        Logger.debug(LOG_TAG, "Enter. url=%s", request.getUrl());
        T result = handle(request, handler);
        Logger.debug(LOG_TAG, "Leave. url=%s", request.getUrl());
        return result;
    }

    public void release() {

    }

    /**
     * Setters.
     *
     */

    public void setConnectTimeout(int connectTimeout) {
        // Setting the connect timeout also sets the read timeout to the same value; there is no
        // separate read-timeout setter.
        this.connectTimeout = connectTimeout;
        this.readTimeout = connectTimeout;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }
}
