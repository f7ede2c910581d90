/*
 * Wraps one HttpURLConnection per instance, opened from an address as either a GET or a
 * form-encoded POST, and carries a session cookie between requests through the app's default
 * SharedPreferences under the key JSESSIONID. sendData writes a POST body and can store any
 * Set-Cookie header it gets back, and connect sends the stored value on later requests. Timeout
 * and trust store must be set before connect or sendData, since both start the connection. After
 * that, getResponseBody or getResponseBitmap read the reply, and disconnect releases it.
 */
package com.ralverio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpURLConnectionのラッパークラス.
 */
public class HttpConnection {
  /**
   * Kept only to reach the default SharedPreferences in connect and sendData.
   */
  private Context context;
  private HttpURLConnection connection;

  /**
   * コンストラクタ.
   * @param address 接続先のアドレス.
   * @param isPost {@code true}の時はPOSTになる。
   * @param context
   *            {@link android.content.Context}のインスタンス。アプリケーションのCookieを読み出すために必要。
   * @exception IOException IOエラーが発生。
   */
  public HttpConnection(String address, boolean isPost, Context context) throws IOException {
    URL url = new URL(address);
    this.context = context;
    // openConnection does not contact the server yet, so the method and headers set below still
    // take effect.
    connection = (HttpURLConnection) url.openConnection();
    if (isPost) {
      connection.setRequestMethod("POST");
      // setDoOutput is what allows sendData to obtain an output stream for the body.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    } else {
      connection.setRequestMethod("GET");
    }
  }

  /**
   * Webサーバへ接続.
   * @return HTTPステータスコード。
   * @exception IOException IOエラーが発生。
   * @see HttpURLConnection#connect()
   * @see HttpURLConnection#getResponseCode()
   */
  public int connect() throws IOException {
    // Preferenceからcookieを取得してきて設定
    final String key = "JSESSIONID";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // The empty default means no Cookie header is added until sendData has saved one, and the
    // saved Set-Cookie line is sent unchanged.
    String cookie = prefs.getString(key, "");
    if (cookie.length() > 0) {
      connection.setRequestProperty("Cookie", cookie);
    }

    // Headers must be set before this point, and getResponseCode blocks until the status line has
    // been read.
    connection.connect();
    return connection.getResponseCode();
  }

  /**
   * サーバに文字列を送信する.
   * @param data 送信する文字列。
   * @param assignCookies {@code true}の時は受け取ったCookieをPreferenceに保存する。
   * @return HTTPステータスコード。
   * @exception IOException IOエラーが発生。
   */
  public int sendData(String data, boolean assignCookies) throws IOException {
    final String key = "JSESSIONID";
    byte[] buffer = data.getBytes("UTF-8");
    connection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
    // Fixed-length streaming must be set before getOutputStream, because that call opens the
    // connection and starts sending.
    connection.setFixedLengthStreamingMode(data.getBytes().length);
    OutputStream output = connection.getOutputStream();
    output.write(buffer);
    output.close();
    // The connection is already open after getOutputStream, so this call has no further effect.
    connection.connect();
    if (assignCookies) {
      List<String> cookie = connection.getHeaderFields().get("Set-Cookie");
      if (cookie != null) {
        // Every Set-Cookie value is written to the same key, so only the last one survives: with
        // headers A then B, B is stored. apply saves asynchronously.
        for (String response : cookie) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(key, response);
          editor.apply();
        }
      }
    }
    return connection.getResponseCode();
  }

  /**
   * Takes milliseconds, and zero means no timeout. It only matters if called before connect or
   * sendData.
   */
  public void setConnectTimeout(int timeout) {
    connection.setConnectTimeout(timeout);
  }

  /**
   * Builds an SSL context whose key managers and trust managers both come from the given store,
   * initialising the key managers with a null password. It then installs that context's socket
   * factory on this connection. For a non-HTTPS address nothing changes. Call it before connect or
   * sendData.
   */
  public void setTrustStore(KeyStore trustStore) throws KeyManagementException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException {
    if (connection instanceof HttpsURLConnection) {
      HttpsURLConnection https = (HttpsURLConnection) connection;

      KeyManagerFactory keyManagerFactory = KeyManagerFactory
          .getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(trustStore, null);

      TrustManagerFactory trustManagerFactory = TrustManagerFactory
          .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);

      KeyManager keyManagers[] = keyManagerFactory.getKeyManagers();
      TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();

      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(keyManagers, trustManagers, null);
      https.setSSLSocketFactory(sslContext.getSocketFactory());
    }
  }

  /**
   * サーバから戻ってきた文字列を取得する.
   * @return サーバから戻ってきた文字列。
   * @exception IOException IOエラーが発生。
   */
  public String getResponseBody() throws IOException {
    InputStream input = null;
    InputStreamReader reader = null;
    BufferedReader buffer = null;
    StringBuilder sb = new StringBuilder();

    // 受け取った内容をリーダーで文字列に変えていく
    try {
      // For an error status, getInputStream throws, so the caller gets an IOException instead of
      // an error body.
      input = connection.getInputStream();
      reader = new InputStreamReader(input, "UTF-8");
      buffer = new BufferedReader(reader);
      String line = buffer.readLine();
      // readLine drops line terminators, so the lines are joined with no separator: "a\nb" becomes
      // "ab".
      while (line != null) {
        sb.append(line);
        line = buffer.readLine();
      }
    } finally {
      // Each close is tried on its own and its failure is only logged, so an IOException from the
      // read itself is the one that reaches the caller.
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          DebugLog.error("getResponseBody()", e.toString());
        }
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          DebugLog.error("getResponseBody()", e.toString());
        }
      }
      if (buffer != null) {
        try {
          buffer.close();
        } catch (IOException e) {
          DebugLog.error("getResponseBody()", e.toString());
        }
      }
    }
    return sb.toString();
  }

  /**
   * Any exception, including an IOException from getInputStream, is printed and becomes a null
   * result. decodeStream also yields null for data it cannot decode as an image.
   */
  public Bitmap getResponseBitmap() {
    Bitmap btm = null;
    try {
      btm = BitmapFactory.decodeStream(connection.getInputStream());

    } catch (Exception e) {
      e.printStackTrace();
    }
    return btm;
  }

  /**
   * Webサーバへの接続を閉じる。
   * @see HttpURLConnection#disconnect()
   */
  public void disconnect() {
    // After this call the instance cannot be used for another request, so a new HttpConnection is
    // needed.
    connection.disconnect();
  }
}
