// Stand-in for the player engine's metadata decoder failure. The stand-in decodes nothing.
package com.google.android.exoplayer2.metadata;

public class MetadataDecoderException extends Exception {
}
