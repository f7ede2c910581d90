/*
 * Static helpers for the HTTP layer. They read a connection's reply into an in-memory body, using
 * the error stream for error statuses. They decode a body to text with the charset named in its
 * Content-Type, form-encode parameter pairs, and build a Basic Authorization header.
 */
package com.draratro.snei.np.android.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.draratro.snei.np.android.common.IoUtils;
import com.draratro.snei.np.android.common.Logger;
import com.draratro.snei.np.android.common.net.http.body.ByteArrayBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {
    /**
     * Reads the whole reply into memory and closes the stream before returning. The content type
     * is copied from the connection and may be null.
     */
    public static HttpBody toBody(HttpURLConnection conn) throws IOException {
        InputStream in = openInputStream(conn);
        byte[] data = readBytes(in);
        HttpBody responseBody = new ByteArrayBody(data);
        responseBody.setContentType(conn.getContentType());
        return responseBody;
    }

    /**
     * Joins id and secret with a colon and Base64-encodes the bytes in the platform default
     * charset without line breaks. For example, id 'a' and secret 'b' give 'Basic YTpi'.
     */
    public static HttpHeader basicAuthHeader(String clientId, String clientSecret) {
        String text = clientId + ":" + clientSecret;
        String encoded = Base64.encodeToString(
                text.getBytes(Charset.defaultCharset()),
                Base64.NO_WRAP);
        // Create the header
        return new HttpHeader(
                "Authorization",
                "Basic " + encoded);
    }

    /**
     * The charset comes from the body's Content-Type. When none is named, getCharset returns null
     * and readString falls back to ISO-8859-1.
     */
    public static String readBodyAsString(HttpBody body) throws IOException {
        String charSet = getCharset(body);
        InputStream input = body.openStream();
        return readString(input, charSet);
    }

    /**
     * Reads line by line and appends '\n' after each line, so CRLF becomes LF and a final newline
     * is always added. For example, 'a\r\nb' returns 'a\nb\n', while empty input returns an empty
     * string. Closing the reader also closes the input.
     */
    public static String readString(final InputStream input, String charset) throws IOException {
        BufferedReader reader = null;
        try {
            // 文字セットが定義されていない場合はISO-8859-1で生成
            // ISO-8859-1: ラテン文字のコード系、西ヨーロッパ諸国向けコード
            if (TextUtils.isEmpty(charset)) {
                charset = "ISO-8859-1";
            }

            // ReaderにInputStream形式でデータを取り込み
            reader = new BufferedReader(new InputStreamReader(input, charset));

            // 文字列ビルダー
            StringBuilder sb = new StringBuilder();
            String line;
            // 行取得
            while ((line = reader.readLine()) != null) {
                // 文字列を追加
                sb.append(line).append("\n");
            }

            return sb.toString();
        }
        finally {
            // リーダークローズ
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Joins pairs as key=value with '&' and URL-encodes both sides; a null value becomes empty.
     * For example, (q, 'a b') and (x, null) give 'q=a+b&x='.
     */
    public static String formEncode(List<Pair<String, String>> params, String charset) throws UnsupportedEncodingException
    {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, String> x : params)
        {
            final String encodedKey = URLEncoder.encode(x.first, charset);
            final String encodedValue = x.second == null ? "" : URLEncoder.encode(x.second, charset);

            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(encodedKey);
            sb.append("=");
            sb.append(encodedValue);
        }
        return sb.toString();
    }

    /**
     * Copies everything into memory and always closes the input, even when copying fails.
     */
    public static byte[] readBytes(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(input, out);
            return out.toByteArray();
        }
        finally {
            IoUtils.closeQuietly(input);
        }
    }

    /**
     * getInputStream throws for error statuses such as 404. The error stream then supplies the
     * server's body, and the first exception is rethrown only when there is no error stream.
     */
    public static InputStream openInputStream(HttpURLConnection conn) throws IOException
    {
        InputStream in;
        try {
            in = conn.getInputStream();

        } catch (IOException e) {
            in = conn.getErrorStream();
            if (in == null) {
                throw e;
            }

            Logger.error("NpHttp", "Due to input stream is not available, use error stream instead.");
        }

        return in;
    }

    /**
     * Extracts the charset value ignoring case, stopping at whitespace, ';' or a quote. For
     * example, 'text/html; charset="UTF-8"' gives 'UTF-8'. It returns null without a body, content
     * type or charset; an empty 'charset=' gives "", which readString treats as missing.
     */
    public static String getCharset(HttpBody body) {
        if (body != null) {
            String ct = body.getContentType();
            if (ct != null) {
                Pattern p = Pattern.compile("charset\\s*=\\s*\"?([^\\s;\"]*)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(ct);
                if (m.find() && m.groupCount() > 0) {
                    return m.group(1);
                }
            }
        }
        return null;
    }
}
