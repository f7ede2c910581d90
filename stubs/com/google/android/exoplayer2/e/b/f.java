// Stand-in for the player engine's DASH chunk source and its factory. The stand-in loads no
// chunks, so the factory keeps nothing.
package com.google.android.exoplayer2.e.b;

public final class f {
    private f() {
    }

    public static final class a_2 {
        public a_2(com.google.android.exoplayer2.h.f.a_2 dataSourceFactory) {
        }
    }
}
