// Stand-in for the player engine's track group: tracks of one type that carry the same content.
package com.google.android.exoplayer2.e;

import com.google.android.exoplayer2.Format;

public final class o {
    /** Number of tracks. */
    public final int a;
    private final Format[] formats;

    public o(Format... formats) {
        this.formats = formats;
        this.a = formats.length;
    }

    /** The format of a track. */
    public Format a(int index) {
        return formats[index];
    }
}
