// Stand-in for the player engine's adaptive media source listener. The stand-in reports the
// format played for each track type (downstream format); it loads no chunks, so the load
// callbacks are never called.
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.h.i;

import java.io.IOException;

public interface a_2 {
    /** Load started. */
    void a(i dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
           Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
           long elapsedRealtimeMs);

    /** Load completed. */
    void a(i dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
           Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
           long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    /** Load canceled. */
    void b(i dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
           Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
           long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    /** Load failed. */
    void a(i dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason,
           Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs,
           long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error,
           boolean wasCanceled);

    /** The format played for a track type changed. */
    void a(int trackType, Format format, int trackSelectionReason, Object trackSelectionData,
           long mediaTimeMs);
}
