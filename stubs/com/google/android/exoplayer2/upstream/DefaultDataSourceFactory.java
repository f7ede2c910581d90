// Stand-in for the player engine's default data source factory: http(s) URIs go to the HTTP
// factory it is given, other URIs (file:) are opened with java.net.URL.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final HttpDataSource.Factory httpFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener,
            HttpDataSource.Factory httpFactory) {
        this.httpFactory = httpFactory;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return httpFactory.open(uri);
        }
        return new URL(uri.toString()).openStream();
    }
}
