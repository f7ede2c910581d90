// Stand-in for the player engine's array of track groups.
package com.google.android.exoplayer2.e;

public final class p {
    /** Number of groups. */
    public final int b;
    private final o[] groups;

    public p(o... groups) {
        this.groups = groups;
        this.b = groups.length;
    }

    public o a(int index) {
        return groups[index];
    }
}
