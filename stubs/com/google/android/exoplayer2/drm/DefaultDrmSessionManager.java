// Stand-in for the player engine's DRM session manager and its listener. It cannot be reached,
// since the platform DRM stand-in (FrameworkMediaDrm) supports no scheme.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T extends FrameworkMediaCrypto> implements DrmSessionManager<T> {
    /**
     * Drops every argument; the engine's manager opens sessions and fetches keys with them.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
            EventListener eventListener) {
    }

    public interface EventListener {
        /** Keys loaded. */
        void onDrmKeysLoaded();

        /** Session failed. */
        void onDrmSessionManagerError(Exception e);

        /** Keys restored. */
        void onDrmKeysRestored();

        /** Keys removed. */
        void onDrmKeysRemoved();
    }
}
