// Stand-in for the player engine's player. It decodes and draws nothing: it reads the stream's
// tracks through its media source on a loading thread, lets its track selector choose, goes idle
// (1) -> buffering (2) -> ready (3), moves its position with SystemClock while playing and ready,
// ends (4) at the duration, and reports each change to its listeners on its looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    /** Track type of each renderer: video, audio, text. */
    private static final int[] RENDERER_TYPES = {2, 1, 3};

    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    /**
     * Listeners never get onTimelineChanged, onLoadingChanged, onPositionDiscontinuity or
     * onPlaybackParametersChanged from this stub; the engine reports each of these, a seek for
     * instance giving a position discontinuity.
     */
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final MappingTrackSelector trackSelector;
    private final Format[] playedFormats = new Format[RENDERER_TYPES.length];
    private VideoRendererEventListener videoListener;
    private MediaSource source;
    private TrackGroupArray trackGroups;
    private TrackSelectionArray selections;
    private boolean reselectPending;
    private int state = 1;
    private boolean playWhenReady;
    private long positionMs;
    private long positionTimeMs;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (state == 3 && playWhenReady) {
                if (getCurrentPosition() >= getDuration()) {
                    setState(4);
                } else {
                    scheduleEnd();
                }
            }
        }
    };

    SimpleExoPlayer(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        trackSelector.setInvalidationListener(new Runnable() {
            @Override
            public void run() {
                if (!reselectPending && trackGroups != null) {
                    reselectPending = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            reselectPending = false;
                            if (trackGroups != null) {
                                selectTracks();
                            }
                        }
                    });
                }
            }
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoListener = listener;
    }

    /** Audio listener; the stand-in plays no audio. */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    /** Text output; the stand-in decodes no text. */
    public void setTextOutput(TextRenderer.Output output) {
    }

    /** Video surface; the stand-in draws nothing. */
    public void setVideoSurface(Surface surface) {
    }

    /** Prepares the source: buffering, then ready once its tracks are read, or an error. */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        trackGroups = null;
        if (resetPosition) {
            positionMs = 0;
        }
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackGroupArray groups = mediaSource.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (source == mediaSource) {
                                trackGroups = groups;
                                selectTracks();
                                setState(3);
                            }
                        }
                    });
                } catch (final IOException error) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (source == mediaSource) {
                                mediaSource.loadError(error);
                                for (Player.EventListener listener : listeners) {
                                    listener.onPlayerError(new ExoPlaybackException(0, error));
                                }
                                setState(1);
                            }
                        }
                    });
                }
            }
        }, "PlayerLoader").start();
    }

    private void selectTracks() {
        selections = trackSelector.select(RENDERER_TYPES, trackGroups);
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, selections);
        }
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            Format format = selectedFormat(r);
            if (format != null && format != playedFormats[r]) {
                source.formatChanged(RENDERER_TYPES[r], format, getCurrentPosition());
                if (RENDERER_TYPES[r] == 2 && videoListener != null && format.width > 0
                        && format.height > 0) {
                    // Rotation 0 and pixel ratio 1 are fixed here, and the size is taken from the
                    // selected format; the engine reports the decoded stream's own values.
                    videoListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                }
            }
            playedFormats[r] = format;
        }
    }

    private Format selectedFormat(int rendererIndex) {
        TrackSelection selection =
                selections == null ? null : selections.get(rendererIndex);
        return selection == null ? null : selection.selectedFormat();
    }

    /** Number of renderers. */
    public int getRendererCount() {
        return RENDERER_TYPES.length;
    }

    /** Track type of a renderer. */
    public int getRendererType(int rendererIndex) {
        return RENDERER_TYPES[rendererIndex];
    }

    /** Video format played now, or null. */
    public Format getVideoFormat() {
        return selectedFormat(0);
    }

    /** Audio format played now, or null. */
    public Format getAudioFormat() {
        return selectedFormat(1);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionTimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            report();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Playback state. */
    public int getPlaybackState() {
        return state;
    }

    /** Duration in ms, or C.TIME_UNSET when not known. */
    public long getDuration() {
        return source == null || trackGroups == null ? C.TIME_UNSET : source.durationMs;
    }

    /** Position in ms. */
    public long getCurrentPosition() {
        long position = positionMs;
        if (state == 3 && playWhenReady) {
            position += SystemClock.elapsedRealtime() - positionTimeMs;
        }
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    public void seekTo(int windowIndex, long positionMs) {
        // The window index is ignored here; the engine seeks within that window of the timeline.
        seekTo(positionMs);
    }

    /** Seeks; at or past the duration playback ends, before it a stream that ended is ready again. */
    public void seekTo(long positionMs) {
        long duration = getDuration();
        this.positionMs = Math.max(0, duration == C.TIME_UNSET ? positionMs
                : Math.min(positionMs, duration));
        positionTimeMs = SystemClock.elapsedRealtime();
        if (state == 3 || state == 4) {
            setState(this.positionMs >= duration && duration != C.TIME_UNSET ? 4 : 3);
        }
        scheduleEnd();
    }

    public void stop() {
        setState(1);
        source = null;
        trackGroups = null;
    }

    public void release() {
        stop();
        listeners.clear();
        videoListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int state) {
        if (this.state != state) {
            positionMs = getCurrentPosition();
            positionTimeMs = SystemClock.elapsedRealtime();
            this.state = state;
            report();
        }
    }

    /** Tells the listeners the state, and looks out for the end. */
    private void report() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        long duration = getDuration();
        if (state == 3 && playWhenReady && duration != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, duration - getCurrentPosition()));
        }
    }
}
