// Stand-in for the player engine's player interface, its listener and its playback states, as the
// app's player screen reads them.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener extends Player.EventListener {
    }
}
