// Stand-in for the player engine's DRM session manager and its listener. It cannot be reached,
// since the platform DRM stand-in (g) supports no scheme.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class a_2<T extends f> implements c<T> {
    public a_2(UUID uuid, g mediaDrm, h callback, HashMap<String, String> optionalKeyRequestParameters,
               Handler eventHandler, a_3 eventListener) {
    }

    public interface a_3 {
        /** Keys loaded. */
        void b();

        /** Session failed. */
        void a(Exception e);

        /** Keys restored. */
        void c();

        /** Keys removed. */
        void d();
    }
}
