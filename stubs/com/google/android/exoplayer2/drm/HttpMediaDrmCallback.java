// Stand-in for the player engine's license-server callback: keeps the license URL and the
// request properties. No license is fetched, since the stand-in has no DRM.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.HashMap;
import java.util.Map;

public final class HttpMediaDrmCallback {
    private final String licenseUrl;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
        // Drops the data source factory, which the engine uses for key requests.
        this.licenseUrl = licenseUrl;
    }

    /** Sets a header sent with key requests. */
    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }
}
