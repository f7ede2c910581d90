// Stand-in for the player engine's player. It decodes and draws nothing: it reads the stream's
// tracks through its media source on a loading thread, lets its track selector choose, goes idle
// (1) -> buffering (2) -> ready (3), moves its position with SystemClock while playing and ready,
// ends (4) at the duration, and reports each change to its listeners on its looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.e.i;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class v implements f_2 {
    /** Track type of each renderer: video, audio, text. */
    private static final int[] RENDERER_TYPES = {2, 1, 3};

    private final Handler handler =
            new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArrayList<q.a_2> listeners = new CopyOnWriteArrayList<>();
    private final com.google.android.exoplayer2.g.e trackSelector;
    private final Format[] playedFormats = new Format[RENDERER_TYPES.length];
    private com.google.android.exoplayer2.video.e videoListener;
    private i source;
    private com.google.android.exoplayer2.e.p trackGroups;
    private com.google.android.exoplayer2.g.g selections;
    private boolean reselectPending;
    private int state = 1;
    private boolean playWhenReady;
    private long positionMs;
    private long positionTimeMs;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (state == 3 && playWhenReady) {
                if (e() >= f()) {
                    setState(4);
                } else {
                    scheduleEnd();
                }
            }
        }
    };

    v(com.google.android.exoplayer2.g.e trackSelector) {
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

    public void a(q.a_2 listener) {
        listeners.add(listener);
    }

    public void b(q.a_2 listener) {
        listeners.remove(listener);
    }

    public void a(com.google.android.exoplayer2.video.e listener) {
        videoListener = listener;
    }

    /** Audio listener; the stand-in plays no audio. */
    public void a(com.google.android.exoplayer2.a.f listener) {
    }

    /** Text output; the stand-in decodes no text. */
    public void a(com.google.android.exoplayer2.f.k.a_2 output) {
    }

    /** Video surface; the stand-in draws nothing. */
    public void a(Surface surface) {
    }

    /** Prepares the source: buffering, then ready once its tracks are read, or an error. */
    public void a(final i mediaSource, boolean resetPosition, boolean resetState) {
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
                    final com.google.android.exoplayer2.e.p groups = mediaSource.load();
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
                                for (q.a_2 listener : listeners) {
                                    listener.a(new e_2(0, error));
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
        for (q.a_2 listener : listeners) {
            listener.a(trackGroups, selections);
        }
        for (int r = 0; r < RENDERER_TYPES.length; r++) {
            Format format = selectedFormat(r);
            if (format != null && format != playedFormats[r]) {
                source.formatChanged(RENDERER_TYPES[r], format, e());
                if (RENDERER_TYPES[r] == 2 && videoListener != null && format.width > 0
                        && format.height > 0) {
                    videoListener.a(format.width, format.height, 0, 1f);
                }
            }
            playedFormats[r] = format;
        }
    }

    private Format selectedFormat(int rendererIndex) {
        com.google.android.exoplayer2.g.f selection =
                selections == null ? null : selections.a(rendererIndex);
        return selection == null ? null : selection.selectedFormat();
    }

    /** Number of renderers. */
    public int h() {
        return RENDERER_TYPES.length;
    }

    /** Track type of a renderer. */
    public int a(int rendererIndex) {
        return RENDERER_TYPES[rendererIndex];
    }

    /** Video format played now, or null. */
    public Format j() {
        return selectedFormat(0);
    }

    /** Audio format played now, or null. */
    public Format i() {
        return selectedFormat(1);
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = e();
            positionTimeMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            report();
        }
    }

    public boolean b() {
        return playWhenReady;
    }

    /** Playback state. */
    public int d() {
        return state;
    }

    /** Duration in ms, or C.TIME_UNSET when not known. */
    public long f() {
        return source == null || trackGroups == null ? C.TIME_UNSET : source.durationMs;
    }

    /** Position in ms. */
    public long e() {
        long position = positionMs;
        if (state == 3 && playWhenReady) {
            position += SystemClock.elapsedRealtime() - positionTimeMs;
        }
        long duration = f();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    public void a(int windowIndex, long positionMs) {
        a(positionMs);
    }

    /** Seeks; at or past the duration playback ends, before it a stream that ended is ready again. */
    public void a(long positionMs) {
        long duration = f();
        this.positionMs = Math.max(0, duration == C.TIME_UNSET ? positionMs
                : Math.min(positionMs, duration));
        positionTimeMs = SystemClock.elapsedRealtime();
        if (state == 3 || state == 4) {
            setState(this.positionMs >= duration && duration != C.TIME_UNSET ? 4 : 3);
        }
        scheduleEnd();
    }

    public void g() {
        setState(1);
        source = null;
        trackGroups = null;
    }

    public void c() {
        g();
        listeners.clear();
        videoListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void setState(int state) {
        if (this.state != state) {
            positionMs = e();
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
                for (q.a_2 listener : listeners) {
                    listener.a(playWhenReady, state);
                }
            }
        });
        scheduleEnd();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        long duration = f();
        if (state == 3 && playWhenReady && duration != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, duration - e()));
        }
    }
}
