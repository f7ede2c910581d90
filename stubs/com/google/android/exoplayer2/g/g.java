// Stand-in for the player engine's track selection array: one selection (or null) per renderer.
package com.google.android.exoplayer2.g;

public final class g {
    private final f[] selections;

    public g(f... selections) {
        this.selections = selections;
    }

    public f a(int rendererIndex) {
        return selections[rendererIndex];
    }
}
