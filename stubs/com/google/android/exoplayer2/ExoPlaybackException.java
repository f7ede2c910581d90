// Stand-in for the player engine's playback error: a type (0 source, 1 renderer, 2 unexpected)
// and the exception behind it.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** The error type. */
    public final int type;

    public ExoPlaybackException(int type, Exception cause) {
        super(cause);
        this.type = type;
    }

    /** The exception behind this error. */
    public Exception getRendererException() {
        // Any type passes; the engine requires renderer errors.
        return (Exception) getCause();
    }
}
