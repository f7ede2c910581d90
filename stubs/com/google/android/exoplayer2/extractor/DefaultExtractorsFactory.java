// Stand-in for the player engine's extractors factory. The stand-in extracts no samples.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
