// Stand-in for the player engine's data spec. The stand-in loads no chunks, so none is made.
package com.google.android.exoplayer2.upstream;

public final class DataSpec {
    /** Length in bytes. */
    public final long length;

    public DataSpec(long length) {
        this.length = length;
    }
}
