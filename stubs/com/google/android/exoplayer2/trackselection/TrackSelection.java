// Stand-in for the player engine's track selection (the tracks of one group chosen for a
// renderer) and its factory.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    /** The group the tracks come from. */
    TrackGroup getTrackGroup();

    /** The position of a group track in this selection, or -1 when it is not selected. */
    int indexOf(int indexInTrackGroup);

    /** The format played now: the first selected track. */
    Format selectedFormat();

    interface Factory {
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }
}
