// Stand-in for the player engine's "DRM scheme unsupported" failure.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class UnsupportedDrmException extends Exception {
    /**
     * The engine's takes an int reason, not a scheme.
     */
    public UnsupportedDrmException(UUID uuid) {
        super("Unsupported DRM scheme: " + uuid);
    }
}
