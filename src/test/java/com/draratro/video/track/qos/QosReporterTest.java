/*
 * Checks QosReporter, which builds QosData events and broadcasts each one as JSON under the
 * "qosParams" extra of an intent whose action is QosData's canonical name. It covers progress
 * reported by quartile, per-event counters and caps, errors that stop or do not stop later events,
 * and one-time completion. It also checks that PlayerEventLogger turns player callbacks into those
 * events. Each test gets a new reporter, and sent() reads back only what Robolectric recorded as
 * broadcast.
 */
package com.draratro.video.track.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.draratro.video.player.core.log.DebugLog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioTrack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QosReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final QosReporter qos = new QosReporter(app, "source", "player");

    /**
     * Parses the JSON carried by each broadcast, in the order the broadcasts were sent.
     */
    private List<JSONObject> sent() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            events.add(new JSONObject(intent.getStringExtra("qosParams")));
        }
        return events;
    }

    private static Format video(String id) {
        return new Format(id, 2, "video/mp4", 800000, 640, 360, -1, null, null, null);
    }

    @Test
    public void sendEventBroadcastsTheEventAsJson() throws Exception {
        qos.setBitrate(2500000);
        // 30 of 120 is 25 percent, which is the value the event carries.
        qos.sendEvent(qos.updateProgress(30, 120));
        Intent intent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(QosData.class.getCanonicalName(), intent.getAction());
        assertEquals("player", intent.getStringExtra("source"));
        assertEquals("QoS", intent.getStringExtra("event"));
        JSONObject json = sent().get(0);
        assertEquals(810, json.getInt("eventId"));
        assertEquals(25, json.getInt("progressPercent"));
        assertEquals(2500000, json.getDouble("bitrate"), 0);
        assertEquals(752, json.getInt("schemaVersion"));
    }

    @Test
    public void progressIsReportedByQuartileWithTheLastFivePercentCounted() {
        assertEquals(0, qos.updateProgress(10, 100).progressPercent);
        // 24 percent is still in the quarter already reported, so no event is made.
        assertNull(qos.updateProgress(24, 100));
        assertEquals(25, qos.updateProgress(25, 100).progressPercent);
        // Jumping from 25 to 94.9 percent gives a single 75 event; 50 is never reported.
        assertEquals(75, qos.updateProgress(94.9f, 100).progressPercent);
        QosData last = qos.updateProgress(95, 100);
        // At 95 percent the report becomes 100, so the last five percent count as finished.
        assertEquals(100, last.progressPercent);
        assertEquals(95, last.positionLast, 0);
        // Four progress events were made (0, 25, 75 and 100), so the index counts from 0 and
        // leaves out the null call.
        assertEquals(3, last.eventIndex);
    }

    @Test
    public void stallsAreCountedAndDroppedFramesCapped() {
        assertEquals(1, qos.createEvent(806).eventCount);
        assertEquals(2, qos.createEvent(806).eventCount);
        // 101 calls, for i from 0 to 100, all give an event; the 102nd gives null.
        for (int i = 0; i <= 100; i++) {
            assertNotNull(qos.createEvent(808));
        }
        assertNull(qos.createEvent(808));
        // The cap on 808 does not touch 806, so each event id has its own limit.
        assertEquals(806, qos.createEvent(806).eventId);
    }

    @Test
    public void anErrorStopsEventsUnlessItsCodeIs1232() {
        qos.setError(1232, "soft");
        assertEquals("soft", qos.createEvent(811).errorMessage);
        QosData next = qos.createEvent(812);
        // After the 1232 error has been reported once, the next event carries no error code.
        assertEquals(0, next.errorCode);
        qos.setError(1231, "hard");
        assertEquals(1231, qos.createEvent(811).errorCode);
        // After a 1231 error is reported, later events are no longer made.
        assertNull(qos.createEvent(812));
    }

    @Test
    public void completionIsReportedOnceWithItsStatus() {
        // Without setStatusCode the completion event carries 905, and a second completion gives
        // null.
        assertEquals(905, qos.createEvent(803).statusCode);
        assertNull(qos.createEvent(803));
        QosReporter other = new QosReporter(app, "source", "player");
        other.setStatusCode(901);
        assertEquals(901, other.createEvent(803).statusCode);
    }

    @Test
    public void loggerTurnsPlayerErrorsIntoStoppingEvents() throws Exception {
        new PlayerEventLogger(qos).onPlayerError(new ExoPlaybackException(1, new AudioTrack.ConfigurationException()));
        PlayerEventLogger other = new PlayerEventLogger(new QosReporter(app, "source", "player"));
        other.onPlayerError(new ExoPlaybackException(1, new RuntimeException()));
        // Nothing more is sent here: only two events arrive, because this logger's first error
        // already stopped its reporter.
        other.onPlayerError(new IllegalStateException());
        List<JSONObject> events = sent();
        assertEquals(2, events.size());
        assertEquals("ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)", events.get(0).getString("errorMessage"));
        assertEquals(1231, events.get(0).getInt("errorCode"));
        assertEquals("ERR_GENERAL_BASE:ERR_INTERNAL(102)", events.get(1).getString("errorMessage"));
    }

    @Test
    public void loggerReportsFormatChangesDroppedFramesAndLoadErrors() throws Exception {
        // the debug log is off, as in a release build
        DebugLog.setTags(new String[0]);
        PlayerEventLogger logger = new PlayerEventLogger(qos);
        logger.onVideoFormatChanged(video("v1"), 0, 0);
        logger.onVideoFormatChanged(video("V1"), 0, 0);
        // Neither of the first two format changes is sent, although their ids differ only in case.
        assertEquals(0, sent().size());
        // A load error is sent as event 811 with code 1232, so later events still go out.
        logger.onLoadError(1, new IOException("lost"));
        logger.onVideoFormatChanged(video("v2"), 0, 0);
        // Three frames dropped in 250 ms are sent as event 808.
        logger.onDroppedFrames(3, 250);
        List<JSONObject> events = sent();
        assertEquals(3, events.size());
        assertEquals(811, events.get(0).getInt("eventId"));
        assertEquals(1232, events.get(0).getInt("errorCode"));
        assertEquals(809, events.get(1).getInt("eventId"));
        assertEquals(808, events.get(2).getInt("eventId"));
    }
}
