// Stand-in for the player engine's default data source factory: http(s) URIs go to the HTTP
// factory it is given, other URIs (file:) are opened with java.net.URL.
package com.google.android.exoplayer2.h;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class m implements f.a_2 {
    private final q.b httpFactory;

    public m(Context context, k listener, q.b httpFactory) {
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
