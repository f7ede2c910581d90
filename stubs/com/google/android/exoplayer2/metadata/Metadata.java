// Stand-in for the player engine's timed metadata. The stand-in reads none.
package com.google.android.exoplayer2.metadata;

public final class Metadata {
}
