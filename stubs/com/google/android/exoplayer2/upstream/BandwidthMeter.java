// Stand-in for the player engine's bandwidth meter and its listener.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    interface EventListener {
        /** A bandwidth sample: elapsed time, bytes moved and the bitrate estimate. */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }
}
