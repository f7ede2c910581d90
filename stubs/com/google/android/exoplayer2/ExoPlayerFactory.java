// Stand-in for the player engine's player factory.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** A new player on the calling thread's looper, choosing its tracks with the given selector. */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            MappingTrackSelector trackSelector) {
        // The renderers factory is ignored, unlike the engine.
        return new SimpleExoPlayer(trackSelector);
    }
}
