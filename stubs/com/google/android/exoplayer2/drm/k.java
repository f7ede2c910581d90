// Stand-in for the player engine's "DRM scheme unsupported" failure.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class k extends Exception {
    public k(UUID uuid) {
        super("Unsupported DRM scheme: " + uuid);
    }
}
