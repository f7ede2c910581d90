// Stand-in for the player engine's metadata renderer and its output. The stand-in reads no
// metadata, so nothing calls the output.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
    private MetadataRenderer() {
    }

    public interface Output {
        void onMetadata(Metadata metadata);
    }
}
