// Stand-in for the player engine's codec lookup and its failure. The stand-in decodes nothing.
package com.google.android.exoplayer2.d;

public final class d {
    private d() {
    }

    public static final class b extends Exception {
    }
}
