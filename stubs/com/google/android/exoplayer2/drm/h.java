// Stand-in for the player engine's license-server callback: keeps the license URL and the
// request properties. No license is fetched, since the stand-in has no DRM.
package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.Map;

public final class h {
    private final String licenseUrl;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public h(String licenseUrl, com.google.android.exoplayer2.h.q.b dataSourceFactory) {
        this.licenseUrl = licenseUrl;
    }

    /** Sets a header sent with key requests. */
    public void a(String name, String value) {
        keyRequestProperties.put(name, value);
    }
}
