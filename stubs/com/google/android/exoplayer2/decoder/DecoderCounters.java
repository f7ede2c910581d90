// Stand-in for the player engine's decoder counters. The stand-in decodes nothing.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
