// Stand-in for the player engine's subtitle decoder failure. The stand-in decodes no text.
package com.google.android.exoplayer2.f;

public class g_2 extends Exception {
}
