// Stand-in for the player engine's media source: reads what a stream holds (its track groups and
// duration) from its URI. No media is loaded or decoded.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import java.io.IOException;

public abstract class MediaSource {
    protected final Handler eventHandler;
    /** Duration in ms, or C.TIME_UNSET; set by load(). */
    public volatile long durationMs = C.TIME_UNSET;

    protected MediaSource(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /** Reads the stream's track groups; runs on the player's loading thread. */
    public abstract TrackGroupArray load() throws IOException;

    /** Tells the source's listener that load() failed; nothing by default. */
    public void loadError(IOException error) {
    }

    /** Tells the source's listener which format now plays for a track type; nothing by default. */
    public void formatChanged(int trackType, Format format, long positionMs) {
    }
}
