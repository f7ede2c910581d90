// Stand-in for the player engine's player factory.
package com.google.android.exoplayer2;

public final class g_2 {
    private g_2() {
    }

    /** A new player on the calling thread's looper, choosing its tracks with the given selector. */
    public static v a(d_2 renderersFactory, com.google.android.exoplayer2.g.e trackSelector) {
        return new v(trackSelector);
    }
}
