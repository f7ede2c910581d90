// Stand-in for the player engine's base player interface and the events it reports.
package com.google.android.exoplayer2;

public interface q {
    interface a_2 {
        /** The timeline changed. */
        void a(w timeline, Object manifest);

        /** The tracks or their selection changed. */
        void a(com.google.android.exoplayer2.e.p trackGroups,
               com.google.android.exoplayer2.g.g trackSelections);

        /** Loading started or stopped. */
        void a(boolean isLoading);

        /** playWhenReady or the playback state changed. */
        void a(boolean playWhenReady, int playbackState);

        /** Playback failed. */
        void a(e_2 error);

        /** The position jumped. */
        void a();

        /** The playback speed changed. */
        void a(p playbackParameters);
    }
}
