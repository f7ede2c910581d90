// Stand-in for the player engine's playback parameters; the stand-in player plays at one speed.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
