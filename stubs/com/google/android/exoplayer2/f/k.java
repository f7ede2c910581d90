// Stand-in for the player engine's text renderer and its output. The stand-in decodes no text, so
// an output is handed no cues.
package com.google.android.exoplayer2.f;

public final class k {
    private k() {
    }

    public interface a_2 {
    }
}
