/*
 * Checks against a StoreServer serving a temporary folder that HttpConnection keeps the session
 * cookie set by posting to the session endpoint and sends it back on later requests, even from a
 * new connection object.
 */
package com.ralverio.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
  private static final String API = "/kamaji/api/hh/00_09_000/user/";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void sendsBackTheSessionCookieItWasSent() throws Exception {
    // Lays out the files so that "session" and "stores" sit under the API path inside the served
    // folder.
    new File(folder.getRoot(), API).mkdirs();
    Files.writeString(new File(folder.getRoot(), API + "session").toPath(), "{}");
    Files.writeString(new File(folder.getRoot(), API + "stores").toPath(), "stores");
    Context context = RuntimeEnvironment.getApplication();
    String url = "https://hh.prod.video-store.example" + API;
    StoreServer server = new StoreServer(folder.getRoot());
    server.start();
    try {
      // The stores need the session.
      assertEquals(401, new HttpConnection(url + "stores", false, context).connect());

      assertEquals(200, new HttpConnection(url + "session", true, context)
          .sendData("country_code=US", true));
      // A new HttpConnection still gets 200, so the cookie outlives the connection that received
      // it.
      HttpConnection stores = new HttpConnection(url + "stores", false, context);
      assertEquals(200, stores.connect());
      assertEquals("stores", stores.getResponseBody());
    } finally {
      server.stop();
    }
  }
}
