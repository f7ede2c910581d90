// Stand-in for the player engine's adaptive media source listener. The stand-in reports the
// format played for each track type (downstream format); it loads no chunks, so the load
// callbacks are never called.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface AdaptiveMediaSourceEventListener {
    /** Load started. */
    void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
           int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
           long mediaEndTimeMs, long elapsedRealtimeMs);

    /** Load completed. */
    void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
           int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
           long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    /** Load canceled. */
    void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
           int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
           long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    /** Load failed. */
    void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
           int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
           long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
           IOException error, boolean wasCanceled);

    /** The format played for a track type changed. */
    void onDownstreamFormatChanged(int trackType, Format format, int trackSelectionReason,
           Object trackSelectionData, long mediaTimeMs);
}
