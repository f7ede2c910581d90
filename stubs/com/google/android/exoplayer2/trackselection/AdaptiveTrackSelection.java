// Stand-in for the player engine's adaptive track selection. The stand-in measures no bandwidth,
// so its factory selects the given tracks as a fixed selection would.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks);
        }
    }
}
