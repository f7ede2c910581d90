// Stand-in for the player engine's constants (no engine is bundled): the values the app reads.
package com.google.android.exoplayer2;

public final class C {
    /** A time or position that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {
    }
}
