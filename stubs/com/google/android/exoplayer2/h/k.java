// Stand-in for the player engine's bandwidth meter. The stand-in loads no media chunks, so it
// takes no samples.
package com.google.android.exoplayer2.h;

import android.os.Handler;

public final class k implements d {
    public k(Handler eventHandler, d.a_2 eventListener) {
    }
}
