// Stand-in for the player engine's text renderer and its output. The stand-in decodes no text, so
// an output is handed no cues.
package com.google.android.exoplayer2.text;

public final class TextRenderer {
    private TextRenderer() {
    }

    public interface Output {
    }
}
