// Stand-in for the player engine's audio output and its failures (configuration, initialization
// and write). The stand-in plays no audio and raises none of them.
package com.google.android.exoplayer2.a;

public final class g {
    private g() {
    }

    public static final class c extends Exception {
    }

    public static final class d extends Exception {
    }

    public static final class h extends Exception {
    }
}
