/*
 * Runs UpdateRecommendationsService against a StoreServer that serves files from a temporary
 * folder, then checks the notifications it posts. Each answer the service needs is written under
 * its request path: geo, session and stores under the API prefix, the hub for the store's base
 * URL, the chosen feed, item descriptions and PNG images. runService starts the service once and
 * waits for it to stop itself before handing back the notification manager. Without a geo answer,
 * nothing is posted.
 */
package com.ralverio.video.atv.psv.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecommendationsServiceTest {
  static final String HOST = "https://hh.prod.video-store.example";
  static final String API = "/kamaji/api/hh/00_09_000";

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StoreServer server;

  @Before
  public void startServer() throws Exception {
    server = new StoreServer(folder.getRoot());
    server.start();
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
  }

  /**
   * The request path becomes a file under root, so a query string is part of the file name. Single
   * quotes become double quotes so the JSON can be written inline.
   */
  static void put(File root, String path, String text) throws Exception {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
  }

  private void image(String path, int width) throws Exception {
    File file = new File(folder.getRoot(), path);
    file.getParentFile().mkdirs();
    // Every image is 9 pixels high with its own width, so a card's large-icon width shows which
    // image the service picked.
    ImageIO.write(new BufferedImage(width, 9, BufferedImage.TYPE_INT_RGB), "png", file);
  }

  /** Three feed items: the second has only a type 8 image and no description. */
  static String item(String id, String images) {
    return "{'id':'" + id + "','name':'Title " + id + "','url':'" + HOST + "/desc/" + id
        + "','images':[" + images + "]}";
  }

  static String img(String type, String id) {
    return "{'type':'" + type + "','url':'" + HOST + "/img/" + id + "-" + type + ".png'}";
  }

  private ShadowNotificationManager runService() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    ServiceController<UpdateRecommendationsService> controller = Robolectric.buildService(
        UpdateRecommendationsService.class, new Intent(app, UpdateRecommendationsService.class));
    controller.create().startCommand(0, 1);
    // IntentService works on its own thread and stops itself when done.
    for (int i = 0; i < 600 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
      Thread.sleep(50);
    }
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void postsOneCardPerFeedItem() throws Exception {
    put(folder.getRoot(), API + "/geo", "{'data':'US'}");
    put(folder.getRoot(), API + "/user/session", "{'data':{'country':'US','language':'en'}}");
    put(folder.getRoot(), API + "/user/stores", "{'data':{'base_url':'store=US-en'}}");
    // The first hub link carries template_def, so for this US session the service follows the
    // movies feed and the tv feed is never served.
    put(folder.getRoot(), "/hh_node/hh?store=US-en", "{'links':[{'template_def':{},'leftmost_leaf':'"
        + HOST + "/feed/tv'},{'leftmost_leaf':'" + HOST + "/feed/movies'}]}");
    // The feed path asks for four items from the start. P1 has a type 8 and a type 6 image, P2
    // only a type 8 and P3 only a type 6.
    put(folder.getRoot(), "/feed/movies?start=0&size=4", "{'links':[" + item("P1", img("8", "P1")
        + "," + img("6", "P1")) + "," + item("P2", img("8", "P2")) + "," + item("P3", img("6", "P3"))
        + "]}");
    // P2 gets no description file, so its card ends up with no text.
    put(folder.getRoot(), "/desc/P1", "{'long_desc':'About P1'}");
    put(folder.getRoot(), "/desc/P3", "{'long_desc':'About P3'}");
    image("/img/P1-8.png", 11);
    image("/img/P1-6.png", 12);
    image("/img/P2-8.png", 21);
    image("/img/P3-6.png", 31);

    ShadowNotificationManager manager = runService();

    assertEquals(3, manager.size());
    // P1's type 6 image (width 12) wins over its type 8, P2 falls back to its type 8 (21) and P3
    // uses its type 6 (31).
    String[] descriptions = {"About P1", null, "About P3"};
    int[] widths = {12, 21, 31};
    for (int i = 0; i < 3; i++) {
      // Cards get ids 1 to 3 in feed order, and their priority counts down from 3, so earlier feed
      // items rank higher.
      Notification card = manager.getNotification(i + 1);
      String id = "P" + (i + 1);
      assertEquals("Title " + id, card.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      CharSequence text = card.extras.getCharSequence(Notification.EXTRA_TEXT);
      assertEquals(descriptions[i], text == null ? null : text.toString());
      assertEquals(3 - i, card.priority);
      assertEquals(widths[i], card.getLargeIcon().getBitmap().getWidth());
      Intent[] intents = shadowOf(card.contentIntent).getSavedIntents();
      // The content PendingIntent's last saved intent is the VIEW intent that opens the item's
      // product page in the store.
      Intent detail = intents[intents.length - 1];
      assertEquals("com.ralverio.video.atv.VIEW", detail.getAction());
      assertEquals("https://#productDetailView/" + id, detail.getDataString());
    }
  }

  @Test
  public void endsQuietlyWithoutGeoAnswer() throws Exception {
    put(folder.getRoot(), API + "/user/session", "{'data':{'country':'US','language':'en'}}");

    assertEquals(0, runService().size());
  }
}
