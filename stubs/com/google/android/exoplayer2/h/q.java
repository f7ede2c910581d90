// Stand-in for the player engine's HTTP data source and its factory.
package com.google.android.exoplayer2.h;

public interface q {
    interface b extends f.a_2 {
    }
}
