// Stand-in for the player engine's DRM session and its failure. The stand-in has no DRM.
package com.google.android.exoplayer2.drm;

public final class DrmSession {
    private DrmSession() {
    }

    public static final class DrmSessionException extends Exception {
    }
}
