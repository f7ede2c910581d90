// Stand-in for the player engine's fixed track selection: the given tracks of a group, the first
// of them played.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.e.o;

public class d implements f {
    private final o group;
    private final int[] tracks;

    public d(o group, int... tracks) {
        this.group = group;
        this.tracks = tracks;
    }

    @Override
    public o d() {
        return group;
    }

    @Override
    public int c(int indexInTrackGroup) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Format selectedFormat() {
        return group.a(tracks[0]);
    }

    public static final class a_2 implements f.a_2 {
        @Override
        public f a(o group, int... tracks) {
            return new d(group, tracks);
        }
    }
}
