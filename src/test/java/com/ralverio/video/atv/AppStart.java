/*
 * run() takes its file and step from system properties, which main sets or which -D can give. It
 * serves the file's folder, optionally starts a StoreServer, starts StoreActivity through start(),
 * then for each line calls send(), run(step) and playerState(). run(ms) moves the main looper
 * forward in 50 ms slices and, after each slice, starts any services with runServices(), which
 * prints the posted cards while Page.print is on. Page is put in place of every WebView's shadow
 * through @Config, and its static url list lives across instances until the resetter clears it.
 */
package com.ralverio.video.atv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.draratro.audio.tracks.BluefinPlayer;
import com.google.android.exoplayer2.C;
import com.ralverio.video.atv.bridge.JavascriptBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import storeserver.StoreServer;

/**
 * The host's part, not the app's: starts the app under Robolectric as Android would (PSVideoApp,
 * then StoreActivity with its player screen) and plays the page's part. main(FILE [SECONDS]) sends
 * each line of FILE (one JSON object) to the bridge as the page does, lets the main looper run
 * SECONDS (default 1) after each, runs the services the app starts, and prints every URL the app
 * loads into the page and the player's state. "$SERVER/" in a line stands for FILE's folder,
 * served over HTTP on this machine. With -Dappstart.store=FOLDER the store's servers' stand-in
 * serves FOLDER, and the recommendation cards posted are printed. The tests use the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class)
public class AppStart {

    /** The page's side of the store WebView: keeps every URL the app loads into it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static so that URLs loaded into any WebView, whichever shadow instance got them, end up
         * in one list; copy-on-write so it can be read while another thread adds.
         */
        public static final List<String> urls = new CopyOnWriteArrayList<>();
        /**
         * Off by default, so tests record URLs quietly; only run() turns printing on.
         */
        static boolean print;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            if (print) {
                System.out.println("page <- " + url);
            }
            super.loadUrl(url);
        }

        /**
         * Robolectric calls this between tests, so neither the URL list nor the base shadow's
         * state carries over.
         */
        @Resetter
        public static void reset() {
            urls.clear();
            ShadowWebView.reset();
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: AppStart MESSAGES_FILE [SECONDS]");
            System.exit(2);
        }
        // JUnitCore cannot pass arguments, so the file and step go to run() as system properties,
        // with the step defaulting to "1".
        System.setProperty("appstart.messages", args[0]);
        System.setProperty("appstart.seconds", args.length > 1 ? args[1] : "1");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("appstart.messages")).getAbsoluteFile();
        // The step is given in seconds and may be a fraction: "0.5" becomes 500 ms.
        long step = (long) (1000 * Double.parseDouble(System.getProperty("appstart.seconds")));
        HttpServer server = serve(file.getParentFile());
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // With no appstart.store property this is empty and no store server is started.
        String storeFolder = System.getProperty("appstart.store", "");
        StoreServer storeServer = storeFolder.isEmpty() ? null : new StoreServer(new File(storeFolder));
        if (storeServer != null) {
            storeServer.start();
        }
        Page.print = true;
        try {
            ActivityController<StoreActivity> store = start(new Intent(Intent.ACTION_MAIN));
            run(step);
            System.out.println("player: " + playerState(store.get()));
            for (String line : Files.readAllLines(file.toPath())) {
                // Blank lines are skipped, so a file may hold empty lines between messages.
                if (line.isBlank()) {
                    continue;
                }
                line = line.replace("$SERVER/", base);
                System.out.println("page -> " + line);
                send(store.get(), line);
                run(step);
                System.out.println("player: " + playerState(store.get()));
            }
            // The activity goes through its teardown so the app's stop and destroy handling runs
            // too.
            store.pause().stop().destroy();
        } finally {
            server.stop(0);
            if (storeServer != null) {
                storeServer.stop();
            }
        }
    }

    /** Serves a folder's files over HTTP on this machine, on a free port. */
    public static HttpServer serve(File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // A missing or empty file gets a 404 and -1, which tells HttpServer to send no body.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts StoreActivity as the launcher does; the application is already made by then. */
    public static ActivityController<StoreActivity> start(Intent intent) throws Exception {
        // Robolectric keeps the app's static fields between tests, so the bridge made for an
        // earlier activity is dropped first.
        Field bridge = JavascriptBridge.class.getDeclaredField("instance");
        bridge.setAccessible(true);
        // Clears the static field holding the bridge; being static, it takes null as its owner.
        bridge.set(null, null);
        // A device has an Android ID; Robolectric's has none until one is given.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1e0c9d3b7f4e21");
        return Robolectric.buildActivity(StoreActivity.class, intent).setup();
    }

    /** Hands one line to the bridge the page was given, on a thread of its own as the page does. */
    public static void send(StoreActivity store, String json) throws Exception {
        WebView webView = store.findViewById(R.id.store_web_view);
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("JavascriptBridge");
        // join() waits until receive returns, so the line has been fully handed over before the
        // looper is run.
        Thread page = new Thread(() -> bridge.receive(json), "JavaBridge");
        page.start();
        page.join();
    }

    /** Lets the main looper run for ms, its clock kept in step with the real one. */
    public static void run(long ms) throws Exception {
        // For 120 ms the slices start at 0, 50 and 100, giving 150 ms: time is rounded up to whole
        // 50 ms slices, and each slice sleeps as long as it moves the looper clock.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            Thread.sleep(50);
        }
        // Finally runs whatever is due now, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service the app has started, as Android would: created, then started; an
     * IntentService works on its own thread until it stops itself.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Intent intent;
        // Takes started services one by one until none are left, including any that a service
        // started while it ran.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("service: " + type.getName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // An IntentService gets up to 600 checks 50 ms apart, about 30 seconds, to stop
            // itself; any other service is left after startCommand.
            for (int i = 0; i < 600 && service instanceof IntentService && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
            }
            if (Page.print) {
                printCards();
            }
        }
    }

    /** Prints the notifications (recommendation cards) the app has posted. */
    static void printCards() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification card = posted.getNotification();
            // The card's last saved intent is the one whose data string is printed.
            Intent[] intents = shadowOf(card.contentIntent).getSavedIntents();
            System.out.println(String.format("card %d: title=%s text=%s priority=%d image=%s intent=%s",
                    posted.getId(), card.extras.getCharSequence(Notification.EXTRA_TITLE),
                    card.extras.getCharSequence(Notification.EXTRA_TEXT), card.priority,
                    card.getLargeIcon() == null ? null : card.getLargeIcon().getBitmap().getWidth() + "x"
                            + card.getLargeIcon().getBitmap().getHeight(),
                    intents[intents.length - 1].getDataString()));
        }
    }

    /** The player screen's player: its state, position, duration and track labels with the chosen one. */
    public static String playerState(StoreActivity store) throws Exception {
        // The player is read from the "player" field of the fragment in player_container; before
        // playback it is null and "none" is returned.
        Fragment screen = store.getFragmentManager().findFragmentById(R.id.player_container);
        BluefinPlayer player = (BluefinPlayer) field(screen, "player");
        if (player == null) {
            return "none";
        }
        String state = String.format("state=%s playWhenReady=%b position=%d duration=%d",
                field(player, "playbackState"), player.getPlayWhenReady(), player.getCurrentPosition(),
                player.getDuration());
        Map<?, ?> names = (Map<?, ?>) field(player, "trackNames");
        // Only audio and text tracks that have a name entry are added, each with the index of the
        // chosen track.
        for (int type : new int[] {C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}) {
            if (names.get(type) != null) {
                state += String.format(" %s=%s chosen=%d", type == C.TRACK_TYPE_AUDIO ? "audio" : "text",
                        names.get(type), player.getSelectedTrackIndex(type));
            }
        }
        return state;
    }

    /**
     * Reads a field, private ones too, that is declared on the object's own class; inherited
     * fields are not found.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
