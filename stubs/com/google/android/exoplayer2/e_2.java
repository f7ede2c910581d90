// Stand-in for the player engine's playback error: a type (0 source, 1 renderer, 2 unexpected)
// and the exception behind it.
package com.google.android.exoplayer2;

public final class e_2 extends Exception {
    /** The error type. */
    public final int a;

    public e_2(int type, Exception cause) {
        super(cause);
        this.a = type;
    }

    /** The exception behind this error. */
    public Exception a() {
        return (Exception) getCause();
    }
}
