// Stand-in for the player engine's DRM session manager type.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T extends FrameworkMediaCrypto> {
}
