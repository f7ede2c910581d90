// Stand-in for the player engine's audio decoder failure. The stand-in decodes nothing.
package com.google.android.exoplayer2.audio;

public class AudioDecoderException extends Exception {
}
