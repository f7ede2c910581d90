/*
 * Drives the PlayerFragment of a started StoreActivity by sending MESSAGEs through the page
 * bridge, while a local HTTP server serves a five-second clip from the example folder. Events the
 * player reports (onPlay, onHeartbeat, onPause, onStreamEnded, onError) come back as
 * javascript:receive(...) URLs on the AppStart.Page shadow, which sent and events unpack in order.
 * The player and the scale detector are read from the fragment's fields with AppStart.field. The
 * screen is 640 by 480 dp, so the clip first fits the full width in a shorter frame.
 */
package com.ralverio.video.atv.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.draratro.audio.tracks.BluefinPlayer;
import com.ralverio.video.atv.AppStart;
import com.ralverio.video.atv.R;
import com.ralverio.video.atv.StoreActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScaleGestureDetector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.Page.class, qualifiers = "w640dp-h480dp")
public class PlayerFragmentTest {
    private HttpServer server;
    private ActivityController<StoreActivity> store;
    private Fragment screen;

    @Before
    public void startApp() throws Exception {
        server = AppStart.serve(new File("example"));
        store = AppStart.start(new Intent(Intent.ACTION_MAIN));
        screen = store.get().getFragmentManager().findFragmentById(R.id.player_container);
        AppStart.Page.urls.clear();
    }

    @After
    public void stopApp() {
        store.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * more holds extra payload fields and must begin with a comma, or be empty. AppStart.run(0)
     * follows so the message has been handled before the caller checks anything.
     */
    private void send(String path, String message, String more) throws Exception {
        AppStart.send(store.get(), "{\"type\":\"MESSAGE\",\"path\":\"" + path + "\",\"payload\":{\"message\":\""
                + message + "\"" + more + "}}");
        AppStart.run(0);
    }

    private void play(String url) throws Exception {
        play(url, 0);
    }

    private void play(String url, int position) throws Exception {
        send("videoplayer", "playUrl", ",\"url\":\"" + url + "\",\"position\":" + position + ",\"audio\":-1,\"text\":-1");
    }

    private BluefinPlayer player() throws Exception {
        return (BluefinPlayer) AppStart.field(screen, "player");
    }

    /** The payloads of the MESSAGEs sent to the page, in order. */
    private static List<JSONObject> sent() throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (String url : AppStart.Page.urls) {
            // Strips the same 19-character "javascript:receive(" wrapper as the bridge answers and
            // keeps only the payload object.
            payloads.add(new JSONObject(url.substring(19, url.length() - 1)).getJSONObject("payload"));
        }
        return payloads;
    }

    private static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject payload : sent()) {
            events.add(payload.getString("message"));
        }
        return events;
    }

    @Test
    public void playsFromThePageWithLabelledTracksAndHeartbeats() throws Exception {
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd");
        AppStart.run(2500);

        BluefinPlayer player = player();
        assertEquals("[en Stereo, en 5.1, es Stereo Dubbed]",
                ((java.util.Map<?, ?>) AppStart.field(player, "trackNames")).get(1).toString());
        assertEquals(1, player.getSelectedTrackIndex(1));
        assertEquals(-1, player.getSelectedTrackIndex(3));
        assertEquals("onPlay", events().get(0));
        List<Integer> positions = new ArrayList<>();
        for (JSONObject payload : sent()) {
            if (payload.getString("message").equals("onHeartbeat")) {
                assertEquals(5, payload.getInt("duration"));
                positions.add(payload.getInt("position"));
            }
        }
        // one a second, in whole seconds of the playing stream
        assertTrue(positions.toString(), positions.size() >= 2 && positions.get(positions.size() - 1) >= 1);
        // A heartbeat never runs ahead of the stream: the last reported position is at most the
        // player's position in whole seconds.
        assertTrue(positions.get(positions.size() - 1) <= player.getCurrentPosition() / 1000);
        assertTrue(positions.get(0) <= positions.get(1));

        // Another 3000 ms carries the five-second clip past its end, so the player reaches its end
        // state and the page gets onStreamEnded.
        AppStart.run(3000);
        assertEquals(4, AppStart.field(player, "playbackState"));
        assertTrue(events().contains("onStreamEnded"));
    }

    @Test
    public void aSecondStreamGetsOneHeartbeatASecond() throws Exception {
        secondStreamGetsOneHeartbeatASecond(false);
    }

    @Test
    public void aStreamAfterTheSurfaceWasLostGetsOneHeartbeatASecond() throws Exception {
        secondStreamGetsOneHeartbeatASecond(true);
    }

    /**
     * Plays the clip, then plays it again 1200 ms later, optionally after the surface was
     * destroyed, and counts only the second stream's heartbeats. If the first stream's timer kept
     * running alongside the second, heartbeats would come two a tick. The bound of elapsed
     * wall-clock seconds plus one catches that, and it grows when the run is slow.
     */
    private void secondStreamGetsOneHeartbeatASecond(boolean surfaceLost) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd";
        play(url);
        AppStart.run(1200);
        if (surfaceLost) {
            ((PlayerFragment) screen).surfaceDestroyed(null);
        }
        long start = System.nanoTime();
        play(url);
        // Cleared after the second play so none of the first stream's heartbeats are counted.
        AppStart.Page.urls.clear();
        AppStart.run(2500);
        double seconds = (System.nanoTime() - start) / 1e9;

        List<Integer> positions = new ArrayList<>();
        for (JSONObject payload : sent()) {
            if (payload.getString("message").equals("onHeartbeat")) {
                positions.add(payload.getInt("position"));
            }
        }
        // at least two, and not two a tick
        assertTrue(positions + " in " + seconds + " s", positions.size() >= 2 && positions.size() <= seconds + 1);
        assertTrue(positions.get(positions.size() - 1) <= player().getCurrentPosition() / 1000);
    }

    @Test
    public void aSecondStreamStartsAtItsOwnPosition() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd";
        play(url);
        AppStart.run(1200);
        // The second play asks for position 2 seconds. 300 ms later the player must be at or past
        // 2000 ms, so it neither kept nor reset to the first stream's position.
        play(url, 2);
        AppStart.run(300);
        assertTrue(player().getCurrentPosition() >= 2000);
    }

    @Test
    public void trackChoicesWithoutAPlayerLeaveTheNextStreamPlaying() throws Exception {
        // Track choices arrive while no player exists. They must leave the player unset and must
        // not stop the next stream from playing.
        send("videoplayer", "setAudio", ",\"index\":2");
        send("videoplayer", "setClosedCaptions", ",\"index\":1");
        assertNull(player());
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd");
        AppStart.run(300);
        assertTrue(player().isPlaying());
    }

    @Test
    public void eachResumeLeavesOneCaptionListener() throws Exception {
        // Two pause/resume cycles follow the launch's own resume. The captioning service must
        // still hold exactly one listener, so each pause has to remove what its resume added.
        store.pause().resume().pause().resume();
        Object captions = store.get().getSystemService(Context.CAPTIONING_SERVICE);
        assertEquals(1, ((List<?>) AppStart.field(captions, "mListeners")).size());
    }

    @Test
    public void onlyTheVideoplayerPathReachesThePlayerAndAnUnreachableStreamSendsOnError() throws Exception {
        // A playUrl on another path must leave the player unset. Then a stream on port 1, which is
        // unreachable, must report onError with the code checked below.
        send("elsewhere", "playUrl", ",\"url\":\"http://127.0.0.1:1/a.mpd\",\"position\":0,\"audio\":0,\"text\":0");
        assertNull(player());

        play("http://127.0.0.1:1/a.mpd");
        AppStart.run(500);
        JSONObject error = sent().get(events().indexOf("onError"));
        assertEquals(10002, error.getInt("errorCode"));
    }

    @Test
    public void thePagesControlsReachThePlayer() throws Exception {
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd");
        AppStart.run(1200);
        BluefinPlayer player = player();

        send("videoplayer", "pause", "");
        assertFalse(player.getPlayWhenReady());
        assertTrue(events().contains("onPause"));
        send("videoplayer", "resume", "");
        assertTrue(player.getPlayWhenReady());

        long position = player.getCurrentPosition();
        send("videoplayer", "seekBy", ",\"delta\":2");
        // seekBy takes its delta in seconds, so 2 moves the position by exactly 2000 ms.
        assertEquals(position + 2000, player.getCurrentPosition());
        send("videoplayer", "seekToBeginning", "");
        assertEquals(0, player.getCurrentPosition());

        // Audio index 2 is the "es Stereo Dubbed" track listed in the first test, so the playing
        // audio format's language becomes es.
        send("videoplayer", "setAudio", ",\"index\":2");
        send("videoplayer", "setClosedCaptions", ",\"index\":1");
        assertEquals(2, player.getSelectedTrackIndex(1));
        assertEquals(1, player.getSelectedTrackIndex(3));
        assertEquals("es", player.getPlayer().getAudioFormat().language);
        assertTrue(player.isPlaying());
        assertFalse(events().contains("onStreamEnded"));

        // seekToEnd lands on the clip's 5000 ms end and sends onStreamEnded right away. stop then
        // drops the player.
        send("videoplayer", "seekToEnd", "");
        assertEquals(5000, player.getCurrentPosition());
        assertTrue(events().contains("onStreamEnded"));
        send("videoplayer", "stop", "");
        assertNull(player());
    }

    @Test
    public void aTapTogglesFullScreenAndAPinchTogglesFill() throws Exception {
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mpd");
        AppStart.run(300);
        View root = screen.getView();
        View frame = root.findViewById(R.id.video_frame);
        // At the start the frame spans the root's full width but is shorter, because the clip is
        // wider than the 640 by 480 screen.
        assertEquals(root.getWidth(), frame.getWidth());
        assertTrue(frame.getHeight() < root.getHeight());

        // A down and an up at the same point, 50 ms apart, make a tap. After it the window's
        // FLAG_FULLSCREEN bit is clear.
        long now = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0);
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        root.dispatchTouchEvent(up);
        assertEquals(0, store.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ScaleGestureDetector pinch = (ScaleGestureDetector) AppStart.field(screen, "scaleDetector");
        ShadowScaleGestureDetector shadow = shadowOf(pinch);
        // The same up event reached the scale detector, which shows the fragment passes touches on
        // to it.
        assertSame(up, shadow.getOnTouchEventMotionEvent());
        // A scale factor of 1.2 is fed straight to the detector's listener as a pinch outward.
        // Afterwards the frame fills the root's height and overflows its width, the reverse of the
        // fitted start.
        shadow.setScaleFactor(1.2f);
        shadow.getListener().onScale(pinch);
        AppStart.run(0);
        assertEquals(root.getHeight(), frame.getHeight());
        assertTrue(frame.getWidth() > root.getWidth());
    }
}
