// Stand-in for the player engine's renderers factory. No renderer decodes here, so it keeps
// nothing of what it is given.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

public class DefaultRenderersFactory {
    /**
     * Drops its arguments, which the engine builds renderers from.
     */
    public DefaultRenderersFactory(Context context,
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, int extensionRendererMode) {
    }
}
