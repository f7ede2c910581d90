// Stand-in for the player engine's player interface and its listener.
package com.google.android.exoplayer2;

public interface f_2 extends q {
    interface a_2 extends q.a_2 {
    }
}
