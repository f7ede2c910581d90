// Stand-in for the player engine's audio output and its failures (configuration, initialization
// and write). The stand-in plays no audio and raises none of them.
package com.google.android.exoplayer2.audio;

public final class AudioTrack {
    private AudioTrack() {
    }

    public static final class ConfigurationException extends Exception {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
