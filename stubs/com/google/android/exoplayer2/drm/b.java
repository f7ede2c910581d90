// Stand-in for the player engine's DRM session and its failure. The stand-in has no DRM.
package com.google.android.exoplayer2.drm;

public final class b {
    private b() {
    }

    public static final class a_2 extends Exception {
    }
}
