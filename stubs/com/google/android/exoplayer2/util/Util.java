// Stand-in for the player engine's utilities: the platform level and the stream type of a URI.
package com.google.android.exoplayer2.util;

import android.net.Uri;
import android.os.Build;

public final class Util {
    /** The platform's SDK level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    /** The stream type of a URI, from its path. */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path == null ? 3 : inferContentType(path);
    }

    /** The stream type of a file name: 0 DASH, 1 Smooth Streaming, 2 HLS, 3 other. */
    public static int inferContentType(String fileName) {
        String name = fileName.toLowerCase(java.util.Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        } else if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith("/manifest")) {
            return 1;
        } else if (name.endsWith(".m3u8")) {
            return 2;
        }
        return 3;
    }
}
