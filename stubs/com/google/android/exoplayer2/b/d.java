// Stand-in for the player engine's decoder counters. The stand-in decodes nothing.
package com.google.android.exoplayer2.b;

public final class d {
}
