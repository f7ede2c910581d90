// Stand-in for the player engine's extractors factory. The stand-in extracts no samples.
package com.google.android.exoplayer2.c;

public final class c_2 {
}
