// Stand-in for the player engine's subtitle decoder failure. The stand-in decodes no text.
package com.google.android.exoplayer2.text;

public class SubtitleDecoderException extends Exception {
}
