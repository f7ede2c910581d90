// Stand-in for the player engine's timeline; the stand-in player reports none.
package com.google.android.exoplayer2;

public class Timeline {
}
