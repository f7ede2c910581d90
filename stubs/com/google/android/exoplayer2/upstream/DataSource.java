// Stand-in for the player engine's data source and its factory: here a factory opens a stream on
// a URI with plain Java I/O.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    interface Factory {
        InputStream open(Uri uri) throws IOException;
    }
}
