// Stand-in for the player engine's codec lookup and its failure. The stand-in decodes nothing.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    public static final class DecoderQueryException extends Exception {
    }
}
