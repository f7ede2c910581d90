// Stand-in for the player engine's video renderer listener. The stand-in player reports the
// picture size read from the stream's description; it draws no pictures, so the rest is never
// called.
package com.google.android.exoplayer2.video;

import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.b.d;

public interface e {
    /** Video enabled. */
    void a(d counters);

    /** Video decoder initialized. */
    void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /** Video input format changed. */
    void a(Format format);

    /** Frames dropped. */
    void a(int count, long elapsedMs);

    /** Picture size changed. */
    void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** First frame rendered. */
    void a(Surface surface);

    /** Video disabled. */
    void b(d counters);
}
