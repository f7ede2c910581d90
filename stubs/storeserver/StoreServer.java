// Stand-in for the video store's servers (geo, session, stores, hub, feed, descriptions and
// images): a small HTTPS/1.1 server on this machine, one exchange a connection, whose certificate
// is signed by the stand-in "Root 05" CA shipped in src/main/assets/certs/. It serves the files of
// the folder it is given: a request for PATH?QUERY is answered with the file FOLDER/PATH?QUERY
// (FOLDER/PATH without a query), 404 when there is none. The session POST (a path ending in
// /user/session) needs a country_code in its form body and sets a JSESSIONID cookie; any other
// path under /user/ needs that cookie back. (com.sun.net.httpserver would send that header as
// "Set-cookie", a name the JDK's HttpURLConnection does not find under "Set-Cookie".) The app names
// the hosts on https's port, so it listens on 127.0.0.1:443; stubs/storeserver/hosts points the
// names there (-Djdk.net.hosts.file).
package storeserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS server socket on loopback from the embedded EC key and certificate, and a daemon
 * thread then accepts connections one after another, so a client that stalls holds up the rest
 * until its 10-second read timeout. Each exchange reads the request line, then headers up to the
 * blank line, then exactly Content-Length bytes of body, applies the session rules and writes a
 * response that always says Connection: close before the socket is closed. Session ids live in one
 * set that only the serving thread touches, and none is ever removed. start must run before stop,
 * whose closing of the socket makes accept throw and ends the loop.
 */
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
  private final Set<String> sessions = new HashSet<>();
  private ServerSocket socket;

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
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, new char[0]);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    socket = ssl.getServerSocketFactory()
        .createServerSocket(PORT, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
    Thread thread = new Thread(this::serve, "store-server");
    thread.setDaemon(true);
    thread.start();
  }

  public void stop() throws IOException {
    socket.close();
  }

  private void serve() {
    while (!socket.isClosed()) {
      try (Socket client = socket.accept()) {
        client.setSoTimeout(10000);
        handle(client.getInputStream(), client.getOutputStream());
      } catch (IOException | RuntimeException e) {
        // A failed handshake, a bad request or a silent client ends that connection only; a closed
        // socket ends the loop.
      }
    }
  }

  private void handle(InputStream in, OutputStream out) throws IOException {
    String[] request = readLine(in).split(" ");
    Map<String, String> headers = new HashMap<>();
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
      int colon = line.indexOf(':');
      headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
    }
    String length = headers.get("content-length");
    String form = new String(in.readNBytes(length == null ? 0 : Integer.parseInt(length)),
        StandardCharsets.UTF_8);
    String target = request[1];
    String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
    String cookie = null;
    if (path.endsWith("/user/session")) {
      if (!request[0].equals("POST") || !form.matches("(.*&)?country_code=\\w+(&.*)?")) {
        send(out, "400 Bad Request", null, null);
        return;
      }
      String session = UUID.randomUUID().toString();
      sessions.add(session);
      cookie = "JSESSIONID=" + session + "; Path=/; Secure";
    } else if (path.contains("/user/") && !sessions.contains(session(headers.get("cookie")))) {
      send(out, "401 Unauthorized", null, null);
      return;
    }
    File file = new File(folder, target);
    send(out, file.isFile() ? "200 OK" : "404 Not Found", file.isFile() ? file : null, cookie);
  }

  private static String session(String header) {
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

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("connection closed");
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  private static void send(OutputStream out, String status, File file, String cookie)
      throws IOException {
    byte[] bytes = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
    String type = file == null ? null : Files.probeContentType(file.toPath());
    String head = "HTTP/1.1 " + status + "\r\n"
        + "Content-Type: " + (type != null ? type : "application/json") + "\r\n"
        + "Content-Length: " + bytes.length + "\r\n"
        + (cookie != null ? "Set-Cookie: " + cookie + "\r\n" : "")
        + "Connection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }
}
