// Stand-in for the player engine's HTTP data source and its factory.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource {
    interface Factory extends DataSource.Factory {
    }
}
