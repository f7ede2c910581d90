// Stand-in for the player engine's default track selector (see e for what it does).
package com.google.android.exoplayer2.g;

public final class c extends e {
    public c(f.a_2 adaptiveTrackSelectionFactory) {
        super(adaptiveTrackSelectionFactory);
    }
}
