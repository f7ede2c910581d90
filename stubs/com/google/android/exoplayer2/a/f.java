// Stand-in for the player engine's audio renderer listener. The stand-in plays no audio, so
// nothing calls it.
package com.google.android.exoplayer2.a;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.b.d;

public interface f {
    /** Audio enabled. */
    void c(d counters);

    /** Audio session id. */
    void a(int audioSessionId);

    /** Audio decoder initialized. */
    void b(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /** Audio input format changed. */
    void b(Format format);

    /** Audio output underrun. */
    void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /** Audio disabled. */
    void d(d counters);
}
