// Stand-in for the player engine's progressive (single file) media source: checks that the file
// can be opened and gives it as one video track. Samples are not extracted.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
            EventListener eventListener) {
        super(eventHandler);
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventListener = eventListener;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        dataSourceFactory.open(uri).close();
        // Every file gets this one video track marked video/mp4, whatever it holds; the engine
        // reads the real tracks from the container.
        return new TrackGroupArray(new TrackGroup(new Format(null, 2, "video/mp4", -1, -1, -1, -1, null, null, null)));
    }

    @Override
    public void loadError(final IOException error) {
        if (eventListener != null && eventHandler != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadError(error);
                }
            });
        }
    }

    public interface EventListener {
        /** Loading failed. */
        void onLoadError(IOException error);
    }
}
