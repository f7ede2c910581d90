// Stand-in for the player engine's video renderer listener. The stand-in player reports the
// picture size read from the stream's description; it draws no pictures, so the rest is never
// called.
package com.google.android.exoplayer2.video;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface VideoRendererEventListener {
    /** Video enabled. */
    void onVideoEnabled(DecoderCounters counters);

    /** Video decoder initialized. */
    void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /** Video input format changed. */
    void onVideoInputFormatChanged(Format format);

    /** Frames dropped. */
    void onDroppedFrames(int count, long elapsedMs);

    /** Picture size changed. */
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** First frame rendered. */
    void onRenderedFirstFrame(Surface surface);

    /** Video disabled. */
    void onVideoDisabled(DecoderCounters counters);
}
