// Stand-in for the player engine's track selection array: one selection (or null) per renderer.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
    }

    public TrackSelection get(int rendererIndex) {
        return selections[rendererIndex];
    }
}
