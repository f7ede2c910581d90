// Stand-in for the player engine's track selection (the tracks of one group chosen for a
// renderer) and its factory.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.e.o;

public interface f {
    /** The group the tracks come from. */
    o d();

    /** The position of a group track in this selection, or -1 when it is not selected. */
    int c(int indexInTrackGroup);

    /** The format played now: the first selected track. */
    Format selectedFormat();

    interface a_2 {
        f a(o group, int... tracks);
    }
}
