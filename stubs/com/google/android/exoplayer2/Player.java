// Stand-in for the player engine's base player interface and the events it reports.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    interface EventListener {
        /** The timeline changed. */
        void onTimelineChanged(Timeline timeline, Object manifest);

        /** The tracks or their selection changed. */
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        /** Loading started or stopped. */
        void onLoadingChanged(boolean isLoading);

        /** playWhenReady or the playback state changed. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** Playback failed. */
        void onPlayerError(ExoPlaybackException error);

        /** The position jumped. */
        void onPositionDiscontinuity();

        /** The playback speed changed. */
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
