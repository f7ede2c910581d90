// Stand-in for the player engine's adaptive track selection. The stand-in measures no bandwidth,
// so its factory selects the given tracks as a fixed selection would.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.e.o;
import com.google.android.exoplayer2.h.k;

public final class a_2 {
    private a_2() {
    }

    public static final class a_3 implements f.a_2 {
        public a_3(k bandwidthMeter) {
        }

        @Override
        public f a(o group, int... tracks) {
            return new d(group, tracks);
        }
    }
}
