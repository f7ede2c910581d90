// Stand-in for the player engine's platform DRM. This stand-in carries no DRM, so it reports every
// scheme unsupported, as a device without that scheme does.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm {
    private FrameworkMediaDrm() {
    }

    /** A media DRM for the scheme; always fails here. */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(uuid);
    }
}
