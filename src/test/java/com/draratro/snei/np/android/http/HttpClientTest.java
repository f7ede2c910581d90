/*
 * Checks HttpClient against a local HttpServer that answers 200 with two lines of text for /item
 * and 404 with "gone" for every other path. It also checks that the client's User-Agent is sent,
 * that headers can be read both raw and as dates, and that the body is read even on an error
 * status.
 */
package com.draratro.snei.np.android.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Each test instance starts its own server, on a free loopback port since port 0 is asked for,
     * and tearDown stops it.
     */
    private final HttpServer server = start();

    private static HttpServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", HttpClientTest::answer);
            server.start();
            return server;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/item");
        // Echoes the User-Agent the client sent, so the test can see it in a response header.
        exchange.getResponseHeaders().set("X-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
        exchange.getResponseHeaders().set("Last-Modified", "Tue, 15 Nov 1994 08:12:31 GMT");
        byte[] body = (found ? "line 1\nline 2" : "gone").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpResponse get(String path) throws IOException {
        String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
        // The response handler returns the response unchanged, so the test reads it directly.
        return HttpClient.create("store-app").send(new SimpleHttpRequest("GET", url), response -> response);
    }

    @Test
    public void sendReadsStatusHeadersDatesAndBody() throws IOException {
        HttpResponse response = get("/item");

        assertEquals(200, response.getStatusCode());
        // Looked up in lower case, so the header name is matched without regard to case.
        assertEquals("store-app", response.getHeader("x-agent").getRawValue());
        // The date header is parsed into milliseconds since the epoch.
        assertEquals(784887151000L, response.getLongHeader("Last-Modified", -1));
        assertEquals("Tue, 15 Nov 1994 08:12:31 GMT", response.getHeader("Last-Modified").getRawValue());
        // A value that is not a date gives the default.
        assertEquals(-1, response.getLongHeader("X-Agent", -1));
        // Every line comes back with a newline, the last one too, although the server sent none
        // after it.
        assertEquals("line 1\nline 2\n", HttpUtils.readBodyAsString(response.getBody()));
    }

    @Test
    public void errorStatusBodyComesFromTheErrorStream() throws IOException {
        HttpResponse response = get("/other");

        assertEquals(404, response.getStatusCode());
        assertEquals("gone\n", HttpUtils.readBodyAsString(response.getBody()));
    }
}
