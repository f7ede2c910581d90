// Stand-in for the player engine's data spec. The stand-in loads no chunks, so none is made.
package com.google.android.exoplayer2.h;

public final class i {
    /** Length in bytes. */
    public final long e;

    public i(long length) {
        this.e = length;
    }
}
