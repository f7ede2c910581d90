// Stand-in for the player engine's codec renderer and its decoder set-up failure. The stand-in
// decodes nothing.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecRenderer {
    private MediaCodecRenderer() {
    }

    /**
     * Has no decoderName field, unlike the engine's.
     */
    public static final class DecoderInitializationException extends Exception {
    }
}
