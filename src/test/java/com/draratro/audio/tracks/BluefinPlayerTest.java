/*
 * Tests BluefinPlayer end to end under Robolectric against a local HTTP server that answers every
 * path with the same DASH manifest, so the stream type comes from the URI's extension or the
 * content-type argument, not from the bytes served. Each test opens a player and records what the
 * listener hears into states and errors. Time is driven by idling the main looper, whose clock
 * also moves playback position. QoS broadcasts sent through PlayerEventLogger and QosReporter are
 * read back from Robolectric's record of broadcast intents.
 */
package com.draratro.audio.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;

import com.draratro.video.track.qos.PlayerEventLogger;
import com.draratro.video.track.qos.QosReporter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluefinPlayerTest {
    /**
     * Ten seconds long, with two video representations, an English main stereo audio set, a French
     * dub set whose six channels are declared on the set rather than the representation, and one
     * English SDH subtitle set; the counts, formats and labels the tests assert all derive from
     * it.
     */
    private static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT10S\"><Period>"
            + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
            + "<Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\"/>"
            + "<Representation id=\"v2\" bandwidth=\"2000000\" width=\"1280\" height=\"720\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"en\"><Role value=\"main\"/>"
            + "<Representation id=\"a1\" bandwidth=\"128000\">"
            + "<AudioChannelConfiguration value=\"2\"/></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType=\"audio/mp4\" lang=\"fr\"><Role value=\"dub\"/>"
            + "<AudioChannelConfiguration value=\"6\"/><Representation id=\"a2\" bandwidth=\"384000\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet contentType=\"text\" mimeType=\"text/vtt\" lang=\"en\"><Role value=\"subtitle\"/>"
            + "<Accessibility value=\"sdh\"/><Representation id=\"t1\" bandwidth=\"100\"/></AdaptationSet>"
            + "</Period></MPD>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private BluefinPlayer player;
    /**
     * Sizes arrive as "WxH" and state changes as "playWhenReady,state", in order, so a test can
     * assert the exact sequence.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    private final BluefinPlayer.VideoListener listener = new BluefinPlayer.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, float ratio) {
            states.add(width + "x" + height);
        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
        }

        @Override
        public void onPlayerError(Exception error) {
            errors.add(error);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            states.add(playWhenReady + "," + playbackState);
        }
    };

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = MPD.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // player stays null when a test fails before opening one; stop(0) does not wait for open
        // exchanges.
        if (player != null) {
            player.release();
        }
        server.stop(0);
    }

    private BluefinPlayer open(String url) {
        // The empty content type leaves the stream type to the URI's extension; compare the test
        // that passes ".mpd".
        BluefinPlayer p = new BluefinPlayer(app, Uri.parse(url), "", -1, null);
        p.addVideoListener(listener);
        return p;
    }

    /**
     * Each of up to 500 rounds sleeps 10 ms so loading threads make progress, then idles the main
     * looper so their posted callbacks reach the listener; after about five seconds the final
     * assertion fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Parses the qosParams extra of the latest broadcast; throws if nothing has been broadcast
     * yet.
     */
    private JSONObject lastQos() throws Exception {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return new JSONObject(sent.get(sent.size() - 1).getStringExtra("qosParams"));
    }

    @Test
    public void readsTheManifestIntoTrackTablesAndPlaysToTheEnd() throws Exception {
        player = open("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd");
        await(() -> states.contains("false,3"));
        assertEquals(List.of("false,2", "640x360", "false,3"), states);
        // Types 2, 1 and 3 count the manifest's two video representations, two audio sets and one
        // text set; formats are indexed by type then position, and position 1 of the single text
        // track gives null.
        assertEquals(2, player.getTrackCount(2));
        assertEquals(2, player.getTrackCount(1));
        assertEquals(1, player.getTrackCount(3));
        assertEquals("fr", player.getTrackFormat(1, 1).language);
        assertEquals(6, player.getTrackFormat(1, 1).channelCount);
        assertEquals("sdh", player.getTrackFormat(3, 0).kind);
        assertNull(player.getTrackFormat(3, 1));
        List<String> names = new ArrayList<>();
        // The log prefix "      Track name:" is 17 characters, so substring(17) keeps only the
        // label: empty for video, language plus channel layout and role for audio, and the SDH
        // kind for the subtitle.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluefinPlayer2")) {
            if (item.msg.startsWith("      Track name:")) {
                names.add(item.msg.substring(17));
            }
        }
        assertEquals(List.of("", "", "en Stereo", "fr 5.1 Dubbed", "en Subtitles SDH"), names);
        assertEquals(10000, player.getDuration());

        player.setPlayWhenReady(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(4000, player.getCurrentPosition());
        // idleFor advances the looper clock and position follows it, so four seconds gave 4000;
        // from 9000, two more seconds would pass the 10000 ms duration, so position stops at the
        // end and state 4 follows.
        player.seekTo(9000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(10000, player.getCurrentPosition());
        assertEquals(List.of("false,2", "640x360", "false,3", "true,3", "true,4"), states);
    }

    @Test
    public void selectsTracksAndReportsFormatChangesToQos() throws Exception {
        player = open("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.mpd");
        // Format changes reach QosReporter through PlayerEventLogger, which is how lastQos sees
        // event 809 later.
        player.setEventListener(new PlayerEventLogger(new QosReporter(app, "source", "player")));
        await(() -> states.contains("false,3"));
        assertEquals(1, player.getSelectedTrackIndex(2));
        assertEquals(0, player.getSelectedTrackIndex(1));
        assertEquals(-1, player.getSelectedTrackIndex(3));
        assertEquals("a1", player.getPlayer().getAudioFormat().id);

        // Selections are issued back to back; the second video selection replaces the first, so
        // the player settles on v2, and the audio and text assertions after the wait rely on those
        // changes having landed by then.
        player.selectTrack(1, 1);
        player.selectTrack(3, 0);
        player.selectTrack(2, 0);
        player.selectTrack(2, 1);
        await(() -> "v2".equals(player.getPlayer().getVideoFormat().id));
        assertEquals(1, player.getSelectedTrackIndex(1));
        assertEquals(0, player.getSelectedTrackIndex(3));
        assertEquals("a2", player.getPlayer().getAudioFormat().id);
        // the new video format is QoS event 809
        assertEquals(809, lastQos().getInt("eventId"));

        // Position -1 turns the audio type off: the format becomes null and the selected index -1.
        player.selectTrack(1, -1);
        await(() -> player.getPlayer().getAudioFormat() == null);
        assertEquals(-1, player.getSelectedTrackIndex(1));
    }

    @Test
    public void aProgressiveFileIsOneVideoTrack() throws Exception {
        // The server sends the manifest bytes here too, yet the .mp4 extension makes a progressive
        // source: one video track, no audio, duration C.TIME_UNSET.
        player = open("http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4");
        await(() -> states.contains("false,3"));
        assertEquals(1, player.getTrackCount(2));
        assertEquals(0, player.getTrackCount(1));
        assertEquals(C.TIME_UNSET, player.getDuration());
    }

    @Test
    public void theContentTypeNamesTheStreamTypeOfAUriWithoutExtension() throws Exception {
        // No extension in the URI, so the ".mpd" content-type argument makes it DASH, as the two
        // audio tracks show.
        player = new BluefinPlayer(app, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/stream"),
                ".mpd", -1, null);
        player.addVideoListener(listener);
        await(() -> states.contains("false,3"));
        assertEquals(2, player.getTrackCount(1));
    }

    @Test
    public void anUnreachableUrlReachesOnPlayerError() throws Exception {
        int port;
        // The socket is closed before the player opens, so requests to that port find no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        player = open("http://127.0.0.1:" + port + "/stream.mpd");
        // Added as a video listener, PlayerEventLogger hears the error and reports it as the QoS
        // broadcast checked below.
        player.addVideoListener(new PlayerEventLogger(new QosReporter(app, "source", "player")));
        await(() -> !errors.isEmpty());
        assertEquals(0, ((ExoPlaybackException) errors.get(0)).type);
        assertEquals(List.of("false,2", "false,1"), states);
        assertEquals(811, lastQos().getInt("eventId"));
        assertEquals("ERR_VIDEO_BASE:ERR_VIDEO_ABORTED(1)", lastQos().getString("errorMessage"));
    }
}
