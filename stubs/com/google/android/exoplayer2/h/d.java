// Stand-in for the player engine's bandwidth meter and its listener.
package com.google.android.exoplayer2.h;

public interface d {
    interface a_2 {
        /** A bandwidth sample: elapsed time, bytes moved and the bitrate estimate. */
        void b(int elapsedMs, long bytes, long bitrateEstimate);
    }
}
