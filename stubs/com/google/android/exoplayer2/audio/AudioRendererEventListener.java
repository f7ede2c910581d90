// Stand-in for the player engine's audio renderer listener. The stand-in plays no audio, so
// nothing calls it.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface AudioRendererEventListener {
    /** Audio enabled. */
    void onAudioEnabled(DecoderCounters counters);

    /** Audio session id. */
    void onAudioSessionId(int audioSessionId);

    /** Audio decoder initialized. */
    void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /** Audio input format changed. */
    void onAudioInputFormatChanged(Format format);

    /** Audio output underrun. */
    void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /** Audio disabled. */
    void onAudioDisabled(DecoderCounters counters);
}
