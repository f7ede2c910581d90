// Stand-in for the player engine's fixed track selection: the given tracks of a group, the first
// of them played.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public class FixedTrackSelection implements TrackSelection {
    private final TrackGroup group;
    private final int[] tracks;

    public FixedTrackSelection(TrackGroup group, int... tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Format selectedFormat() {
        return group.getFormat(tracks[0]);
    }

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            // Accepts any number of tracks; the engine's factory requires exactly one.
            return new FixedTrackSelection(group, tracks);
        }
    }
}
