// Stand-in for the video store's servers (geo, session, stores, hub, feed, descriptions and
// images): an HTTPS server on this machine whose certificate is signed by the stand-in
// "Root 05" CA shipped in src/main/assets/certs/. It serves the files of the folder it is given:
// a request for PATH?QUERY is answered with the file FOLDER/PATH?QUERY (FOLDER/PATH without a
// query), 404 when there is none. The session POST (a path ending in /user/session) needs a
// country_code in its form body and sets a JSESSIONID cookie; any other path under /user/ needs
// that cookie back. The app names the hosts on https's port, so it listens on 127.0.0.1:443;
// stubs/storeserver/hosts points the names there (-Djdk.net.hosts.file).
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
  public static final int PORT = 443;

  // The server's key and its certificate (hh.prod.video-store.example, hh.e1-np.video-store.example,
  // localhost, 127.0.0.1), signed by the stand-in Root 05 CA; made with openssl for this project.
  private static final String KEY =
      "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgxcSMJVsZtV3opMqN"
      + "v5CU/HurYH9CH0ihV9T+OtPlwr2hRANCAATjbNIJrQZsDNpxJoXtEXlskPtj/HRS"
      + "KXEgoHh/rFb3Ty4L+sKu1pjdMUf4CUdOEVBC2Jx4HW4ZHlLYzXJ9xicC";
  private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
      + "MIICPzCCAeWgAwIBAgIUeTCHD6UAoMThQpPr8u6xGE8yECAwCgYIKoZIzj0EAwIw\n"
      + "PTEdMBsGA1UECgwUVmlkZW8gc3RvcmUgc3RhbmQtaW4xHDAaBgNVBAMME1N0YW5k\n"
      + "LWluIFJvb3QgMDUgQ0EwHhcNMjYxMjE2MDg1MTIyWhcNNDYxMjExMDg1MTIyWjBF\n"
      + "MR0wGwYDVQQKDBRWaWRlbyBzdG9yZSBzdGFuZC1pbjEkMCIGA1UEAwwbaGgucHJv\n"
      + "ZC52aWRlby1zdG9yZS5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE\n"
      + "42zSCa0GbAzacSaF7RF5bJD7Y/x0UilxIKB4f6xW908uC/rCrtaY3TFH+AlHThFQ\n"
      + "QticeB1uGR5S2M1yfcYnAqOBujCBtzBVBgNVHREETjBMghtoaC5wcm9kLnZpZGVv\n"
      + "LXN0b3JlLmV4YW1wbGWCHGhoLmUxLW5wLnZpZGVvLXN0b3JlLmV4YW1wbGWCCWxv\n"
      + "Y2FsaG9zdIcEfwAAATATBgNVHSUEDDAKBggrBgEFBQcDATAJBgNVHRMEAjAAMB0G\n"
      + "A1UdDgQWBBSv/GW+sHvc0OSoWTH1VWt+/BgJXzAfBgNVHSMEGDAWgBQ8EbvavniT\n"
      + "x+olNL8mWEOs1E11PDAKBggqhkjOPQQDAgNIADBFAiEAkHAdGHQCRdqAx/idqpbZ\n"
      + "DcUluHmRDzTztxBP836ATbICIAjejQRLza70dOHhD1tLmOvy8U2yHb1UZx3xDOIl\n"
      + "pRkw\n"
      + "-----END CERTIFICATE-----\n";

  private final File folder;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();
  private HttpsServer server;

  public StoreServer(File folder) {
    this.folder = folder;
  }

  public void start() throws Exception {
    PrivateKey key = KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
    Certificate cert = CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(null, null);
    keyStore.setKeyEntry("server", key, new char[0], new Certificate[] {cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(keyStore, new char[0]);
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (InputStream body = exchange.getRequestBody()) {
      String path = exchange.getRequestURI().getRawPath();
      String query = exchange.getRequestURI().getRawQuery();
      String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
      if (path.endsWith("/user/session")) {
        if (!exchange.getRequestMethod().equals("POST") || !form.matches("(.*&)?country_code=\\w+(&.*)?")) {
          send(exchange, 400, null);
          return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; Secure");
      } else if (path.contains("/user/") && !sessions.contains(cookie(exchange))) {
        send(exchange, 401, null);
        return;
      }
      File file = new File(folder, query == null ? path : path + "?" + query);
      if (!file.isFile()) {
        send(exchange, 404, null);
        return;
      }
      send(exchange, 200, file);
    }
  }

  private static String cookie(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header != null) {
      for (String part : header.split(";")) {
        String[] pair = part.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
          return pair[1];
        }
      }
    }
    return null;
  }

  private static void send(HttpExchange exchange, int code, File file) throws IOException {
    byte[] bytes = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
    String type = file == null ? null : Files.probeContentType(file.toPath());
    exchange.getResponseHeaders().add("Content-Type", type != null ? type : "application/json");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
