// Stand-in for the player engine's track format: one track of a stream, as the media sources read
// it from the stream's description. Fields the app reads keep the engine's short names.
package com.google.android.exoplayer2;

public final class Format {
    /** Track id. */
    public final String a;
    /** Bitrate in bits per second, or -1 when unknown. */
    public final int b;
    /** Audio channel count, or -1 when unknown. */
    public final int r;
    /** Role value. */
    public final String x;
    /** Kind: the accessibility value. */
    public final String y;
    /** Language. */
    public final String A;
    /** Track type: 1 audio, 2 video, 3 text, -1 unknown. */
    public final int trackType;
    public final String mimeType;
    /** Picture size in pixels, or -1 when unknown. */
    public final int width;
    public final int height;

    public Format(String id, int trackType, String mimeType, int bitrate, int width, int height,
                  int channelCount, String language, String role, String kind) {
        this.a = id;
        this.trackType = trackType;
        this.mimeType = mimeType;
        this.b = bitrate;
        this.width = width;
        this.height = height;
        this.r = channelCount;
        this.A = language;
        this.x = role;
        this.y = kind;
    }

    /** A one-line description for logs. */
    public static String b(Format format) {
        if (format == null) {
            return "null";
        }
        return "id=" + format.a + ", mimeType=" + format.mimeType + ", bitrate=" + format.b
                + ", res=" + format.width + "x" + format.height + ", channels=" + format.r
                + ", language=" + format.A + ", role=" + format.x + ", kind=" + format.y;
    }
}
