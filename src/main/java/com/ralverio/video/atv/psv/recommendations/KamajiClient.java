/*
 * Fetches text and images over HTTPS from fixed hosts and API paths for the recommendation flow.
 * The constructor loads two CA certificates from assets into a key store. request hands that store
 * to each HttpConnection as its trust store. The fetch methods pick a URL and delegate to request,
 * except fetchBitmap, which opens its own connection. request returns null rather than throwing
 * when a connection or response fails.
 */
package com.ralverio.video.atv.psv.recommendations;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralverio.util.DebugLog;
import com.ralverio.util.HttpConnection;
import com.ralverio.util.KeyStoreUtil;
import com.ralverio.video.atv.ServerConfig;
import com.ralverio.video.atv.psv.recommendations.query.UrlBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

/**
 * Requests made through request are checked against a trust store that holds the two bundled CA
 * certificates.
 */
public class KamajiClient {

/**
 * Ten seconds in milliseconds, cast to int where the timeout is set.
 */
private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

private Context context;
private KeyStore keyStore;
private String backupHost = "https://hh.e1-np.video-store.example";
private String host = "https://hh.prod.video-store.example";
private String apiPath = "/kamaji/api/hh/00_09_000";
/**
 * sessionPath, storesPath and geoUrl are computed from host and apiPath once, at field
 * initialization, so reassigning host later would not change them.
 */
private String sessionPath = apiPath + "/user/session";
private String storesPath = apiPath + "/user/stores";
private String geoUrl = host + apiPath + "/geo";
private String movieFeedUrl = null;


public KamajiClient(Context context) {
   this.context = context;
   installCertificates();
}

private void installCertificates() {
   try {
      keyStore = KeyStoreUtil.createKeyStore();
      // Load the certificate from the assets for "Root 05 CA".
      InputStream caInput = context.getResources().getAssets().open("certs/SCEIDNASRoot05.crt");
      KeyStoreUtil.addCertificate(keyStore, caInput);
      InputStream verisignInput = context.getResources().getAssets().open("certs/VerizonAkamaiSureServerCAG14-SHA2.crt");
      KeyStoreUtil.addCertificate(keyStore, verisignInput);
   } catch (Exception e) {
      // A failure is only printed and construction still succeeds. keyStore keeps whatever was
      // added before the throw, or stays null if creating it failed.
      e.printStackTrace();
   }
}

public String fetchStores() {
   return request(host + storesPath, null, false);
}

/**
 * Posts the country, the language and the token to the session endpoint with cookie assignment on.
 * The language comes from the country. A code not in the switch, such as "NL", leaves it empty,
 * giving "language_code=" in the body. A null country_code makes the String switch throw
 * NullPointerException, which is not caught here.
 */
public String fetchSession(String country_code){
   String url = "";
   String app_token = "YOUR_AFFILIATION_TOKEN";
   String language_code="";

   url = host + sessionPath;

   DebugLog.debug("KamajiRequests", "Session Url: " + url);
   switch (country_code) {
      case "US":
         language_code = "en";
         break;
      case "CA":
         language_code = "en";
         break;
      case "DE":
         language_code = "de";
         break;
      case "AU":
         language_code = "en";
         break;
      case "GB":
         language_code = "en";
         break;
      case "ES":
         language_code = "es";
         break;
      case "MX":
         language_code = "es";
         break;
      case "FR":
         language_code = "fr";
         break;
      case "IT":
         language_code = "it";
         break;
      case "JP":
         language_code = "ja";
         break;
      case "BR":
         language_code = "pt";
         break;
   }

   // Values are joined without URL encoding. For example, "DE" gives
   // "country_code=DE&language_code=de&affiliation_token=" followed by the token.
   String data = "country_code=" + country_code + "&language_code=" + language_code
           + "&affiliation_token=" + app_token;

   return request(url, data, true);
}



/**
 * Non-null data is sent as a request body, with assignCookies passed through. Null data just
 * connects.
 * Returns the body only on HTTP 200; any other code or any exception gives null. The connection is
 * always disconnected.
 */
public String request(String url, String data, boolean assignCookies){
   String result = null;
   HttpConnection httpConnection = null;
   int responseCode = 0;

   try {
      // The second HttpConnection argument is true only when data is non-null, the same condition
      // that later picks sendData over connect.
      if (null != data) {

         httpConnection = new HttpConnection(url, true, context);
      } else {
         httpConnection = new HttpConnection(url, false, context);
      }
   } catch (Exception e) {
      DebugLog.error("request()", e.toString());
      // A constructor failure returns before any connection exists, so the finally block has
      // nothing to disconnect.
      return result;
   }
   try {
      httpConnection.setConnectTimeout((int) TIMEOUT_MILLIS);
      httpConnection.setTrustStore(keyStore);
      if (null != data){
         responseCode = httpConnection.sendData(data, assignCookies);
      }
      else {
         responseCode = httpConnection.connect();
      }
      DebugLog.debug("KamajiRequests", "response code received:" + Integer.toString(responseCode));

      // Only 200 yields a body; 201 or 204 still give null.
      if (responseCode == HttpURLConnection.HTTP_OK) {
         DebugLog.debug("KamajiRequests", "http_OK response received: ");
         result = httpConnection.getResponseBody();
      }
   } catch (Exception e) {
      DebugLog.error("request()", e.toString());
   } finally {
      if (httpConnection != null) {
         httpConnection.disconnect();
      }
   }
   return result;
}



public String fetchGeoLocation(){
   String data = request(geoUrl, null, false);
   DebugLog.debug("KamajiRequests", "Geo Location data: " + data);
   return data;
}

public String fetchUrl(String urlLink){
   return request(urlLink, null, false);
}

/**
 * The caller's URL is first rewritten by UrlBuilder, and the built URL is the one requested and
 * kept in movieFeedUrl.
 */
public String fetchFeed(String url){
   UrlBuilder builder = new UrlBuilder();
   movieFeedUrl = builder.buildUrl(url);
   DebugLog.debug("KamajiRequests", "using movie feed: " + movieFeedUrl);
   return request(movieFeedUrl, null, false);
}

/**
 * Unlike request, this sets no trust store. Any exception gives null.
 */
public Bitmap fetchBitmap(String urlLink) {
   HttpConnection httpConnection = null;
   Bitmap returnedBitmap = null;

   DebugLog.debug("KamajiRequests", "bitmap url: " + urlLink);

   try {
      httpConnection = new HttpConnection(urlLink, false, context);
      httpConnection.setConnectTimeout((int) TIMEOUT_MILLIS);
      returnedBitmap = httpConnection.getResponseBitmap();
   } catch (Exception e) {
      e.printStackTrace();
   }

   return returnedBitmap;
}
}
