// Stand-in for the player engine's progressive (single file) media source: checks that the file
// can be opened and gives it as one video track. Samples are not extracted.
package com.google.android.exoplayer2.e;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.c.c_2;
import com.google.android.exoplayer2.h.f;

import java.io.IOException;

public final class g extends i {
    private final Uri uri;
    private final f.a_2 dataSourceFactory;
    private final a_2 eventListener;

    public g(Uri uri, f.a_2 dataSourceFactory, c_2 extractorsFactory, Handler eventHandler,
             a_2 eventListener) {
        super(eventHandler);
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventListener = eventListener;
    }

    @Override
    public p load() throws IOException {
        dataSourceFactory.open(uri).close();
        return new p(new o(new Format(null, 2, "video/mp4", -1, -1, -1, -1, null, null, null)));
    }

    @Override
    public void loadError(final IOException error) {
        if (eventListener != null && eventHandler != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.a(error);
                }
            });
        }
    }

    public interface a_2 {
        /** Loading failed. */
        void a(IOException error);
    }
}
