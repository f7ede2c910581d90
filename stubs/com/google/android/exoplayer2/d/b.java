// Stand-in for the player engine's codec renderer and its decoder set-up failure. The stand-in
// decodes nothing.
package com.google.android.exoplayer2.d;

public final class b {
    private b() {
    }

    public static final class a_2 extends Exception {
    }
}
