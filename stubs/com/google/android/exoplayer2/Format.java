// Stand-in for the player engine's track format: one track of a stream, as the media sources read
// it from the stream's description.
package com.google.android.exoplayer2;

public final class Format {
    /** Track id. */
    public final String id;
    /** Bitrate in bits per second, or -1 when unknown. */
    public final int bitrate;
    /** Audio channel count, or -1 when unknown. */
    public final int channelCount;
    /** Role value. */
    public final String role;
    /** Kind: the accessibility value. */
    public final String kind;
    /** Language. */
    public final String language;
    /** Track type: 1 audio, 2 video, 3 text, -1 unknown. */
    public final int trackType;
    public final String mimeType;
    /** Picture size in pixels, or -1 when unknown. */
    public final int width;
    public final int height;

    public Format(String id, int trackType, String mimeType, int bitrate, int width, int height,
                  int channelCount, String language, String role, String kind) {
        this.id = id;
        this.trackType = trackType;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.language = language;
        this.role = role;
        this.kind = kind;
    }

    /** A one-line description for logs. */
    public static String toLogString(Format format) {
        if (format == null) {
            return "null";
        }
        return "id=" + format.id + ", mimeType=" + format.mimeType + ", bitrate=" + format.bitrate
                + ", res=" + format.width + "x" + format.height + ", channels=" + format.channelCount
                + ", language=" + format.language + ", role=" + format.role + ", kind=" + format.kind;
    }
}
