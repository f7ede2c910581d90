// Stand-in for the player engine's track group: tracks of one type that carry the same content.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroup {
    /** Number of tracks. */
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    /** The format of a track. */
    public Format getFormat(int index) {
        return formats[index];
    }
}
