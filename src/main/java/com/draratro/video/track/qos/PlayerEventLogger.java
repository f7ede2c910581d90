/*
 * Listens to player events, writes timed debug log lines and forwards quality values and events to
 * an optional QosReporter. start sets the base time that elapsedText measures from and that the
 * three-minute bandwidth event counts from, so it should run before events arrive; otherwise both
 * count from zero of elapsedRealtime, that is, since boot. Errors become an error code and message
 * on the reporter followed by event 811. Format, bandwidth and dropped-frame callbacks update
 * reporter fields and emit events 809, 812 and 808. Every reporter call is skipped when the
 * reporter is null.
 */
package com.draratro.video.track.qos;

import android.media.MediaCodec;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioDecoderException;
import com.google.android.exoplayer2.audio.AudioTrack;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.metadata.MetadataDecoderException;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.draratro.audio.tracks.BluefinPlayer;
import com.draratro.video.player.core.log.DebugLog;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Internal exoplayer event logger
 *
 */
public class PlayerEventLogger implements BluefinPlayer.EventListener, BluefinPlayer.ErrorListener, BluefinPlayer.VideoListener {
    private static final String TAG = "PSVideo_" + PlayerEventLogger.class.getSimpleName();
    /**
     * Shared US-locale format with exactly two decimals, so 1234567 ms prints as "1,234.57"
     * whatever the device locale.
     */
    private static final NumberFormat NUMBER_FORMAT;
    private final QosReporter qosReporter;
    private long startTimeMs;
    /**
     * Time of the last event 812, or of start; the bandwidth callback measures the three-minute
     * gap from here.
     */
    private long lastBandwidthCheckMs;
    /**
     * Id of the last video format seen; it stays null until the first format arrives, and that
     * first format does not count as a change.
     */
    private String lastVideoFormatId;

    static {
        NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);
        NUMBER_FORMAT.setMinimumFractionDigits(2);
        NUMBER_FORMAT.setMaximumFractionDigits(2);
    }

    public PlayerEventLogger(QosReporter qosReporter) {
        this.qosReporter = qosReporter;
    }

    /**
     * Maps the ExoPlayer state constants to log labels; any other value prints "???".
     */
    private String stateName(int state) {
        String stateStr;
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                stateStr = "Buffering";
                break;

            case ExoPlayer.STATE_ENDED:
                stateStr = "End";
                break;

            case ExoPlayer.STATE_IDLE:
                stateStr = "Idle";
                break;

            case ExoPlayer.STATE_READY:
                stateStr = "Ready";
                break;

            default:
                stateStr = "???";
                break;
        }
        return stateStr;
    }

    private String formatSeconds(long milliseconds) {
        // Example: 1500 ms becomes 1.5 seconds, printed as "1.50".
        return NUMBER_FORMAT.format(milliseconds / 1000F);
    }

    private void logError(String message, Exception e) {
        // Logged at error level on every call, without the DebugLog check used by the other
        // callbacks.
        Log.e(TAG, "internalError [" + elapsedText() + ", " + message + "]", e);
        if (qosReporter != null) {
            // Code 1232 is the one code for which QosReporter.createEvent does not mark itself
            // stopped on event 811, so reporting continues after these errors.
            qosReporter.setError(1232, "ERR_GENERAL_BASE:ERR_UNKNOWN(101)");
            qosReporter.reportState(811);
        }
    }

    private String elapsedText() {
        return formatSeconds(SystemClock.elapsedRealtime() - startTimeMs);
    }

    /**
     * Sets the start time to now
     */
    public void start() {
        startTimeMs = SystemClock.elapsedRealtime();
        // Both values are set together, so the first bandwidth event 812 comes no sooner than
        // three minutes after start.
        lastBandwidthCheckMs = startTimeMs;

        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "start [0]");
        }
    }

    @Override
    public void onPlayerError(Exception e) {
        if (DebugLog.isLoggable(TAG)) {
            Log.e(TAG, "playerFailed [" + elapsedText() + "]", e);
        }
        // Kept for an ExoPlaybackException whose type is neither 0 nor 1, and for type 1 when no
        // class below matches.
        String errCode = "ERR_GENERAL_BASE:ERR_INTERNAL(102)";
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlayerException = (ExoPlaybackException) e;
            switch (exoPlayerException.type) {
                case 0:
                    errCode = "ERR_VIDEO_BASE:ERR_VIDEO_ABORTED(1)";
                    break;

                case 1:
                    // Compares the exact class of the renderer exception using equals, not
                    // instanceof. Subclasses of these types therefore fall through to the default
                    // code.
                    Class<?> clazz = exoPlayerException.getRendererException().getClass();
                    if (clazz.equals(AudioTrack.ConfigurationException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(AudioTrack.InitializationException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(AudioTrack.WriteException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(DrmSession.DrmSessionException.class)) {
                        errCode = "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)";
                    } else if (clazz.equals(AudioDecoderException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(IllegalStateException.class)) {
                        errCode = "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)";
                    } else if (clazz.equals(MediaCodecUtil.DecoderQueryException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_NOTSUPPORTED(4)";
                    } else if (clazz.equals(MediaCodecRenderer.DecoderInitializationException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(MetadataDecoderException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else if (clazz.equals(SubtitleDecoderException.class)) {
                        errCode = "ERR_VIDEO_BASE:ERR_VIDEO_DECODING(3)";
                    } else //noinspection ConstantConditions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && clazz.equals(MediaCodec.CryptoException.class)) {
                            errCode = "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)";
                        }
                    break;

                default:
                    break;
            }
        } else {
            // Any exception that is not an ExoPlaybackException gets the unknown-error message.
            errCode = "ERR_GENERAL_BASE:ERR_UNKNOWN(101)";
        }

        if (qosReporter != null) {
            // With code 1231, createEvent sets stopped on this event 811, so this is the last
            // event the reporter produces.
            qosReporter.setError(1231, errCode);
            qosReporter.reportState(811);
        }
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "state [" + elapsedText() + ", " + playWhenReady + ", " + stateName(state) + "]");
        }
    }

    public void end() {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "end [" + elapsedText() + "]");
        }
    }

    @Override
    public void onVideoFormatChanged(Format format, int selType, long positionMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "videoFormat [" + elapsedText() + ", " + (format != null ? format.id : null) + ", " + selType + "]");
        }

        if (format != null && qosReporter != null) {
            // setFrameRate ignores zero and negative values, so an unset value in the format
            // leaves the earlier stored one in place.
            qosReporter.setFrameRate(format.bitrate);

            // Event 809 is sent only when the id changes after a first value was recorded. The
            // first format is just stored. The comparison ignores case.
            if (lastVideoFormatId == null || !lastVideoFormatId.equalsIgnoreCase(format.id)) {
                // Example: ids A, A, B emit 809 only on the switch to B; going from "a" to "A"
                // emits nothing.
                if (lastVideoFormatId != null) {
                    qosReporter.reportState(809);
                }
                lastVideoFormatId = format.id;
            }
        }
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "decoderInitialized [" + elapsedText() + "]");
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelRatio) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelRatio + "]");
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "droppedFrames [" + elapsedText() + ", " + count + "]");
        }

        if (qosReporter != null) {
            // Each call sets the playback rate and emits 808; QosReporter stops creating 808
            // events after 101 of them.
            qosReporter.setPlaybackRate(elapsedMs);
            qosReporter.reportState(808);
        }
    }


    @Override
    public void onLoadStarted(int trackType, long length, long dataType, int selType, Format format, long startMs, long endMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.v(TAG, "loadStart [" + elapsedText() + ", " + trackType + ", " + dataType + ", " + startMs + ", " + endMs + "]");
        }
    }

    @Override
    public void onLoadError(int trackType, IOException e) {
        // Load errors go through logError, so they are reported with code 1232 and do not stop the
        // reporter.
        logError("loadError", e);
    }

    @Override
    public void onLoadCompleted(int trackType, long bytesLoaded, int dataType, int selType, Format format, long startMs, long endMs, long elapsedMs, long loadDurationMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.v(TAG, "loadEnd [" + elapsedText() + ", " + trackType + ", " + loadDurationMs + "]");
        }
    }

    @Override
    public void onDrmSessionError(Exception e) {
        // The order matters: logError first emits 811 with code 1232, which leaves the reporter
        // running, and the 1231 event below then stops it. If the order were reversed, the second
        // event would be dropped as null.
        logError("drmSessionManagerError", e);
        if (qosReporter != null) {
            qosReporter.setError(1231, "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)");
            qosReporter.reportState(811);
        }
    }

    @Override
    public void onAudioFormatChanged(Format format, int selType, long positionMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "audioFormat [" + elapsedText() + ", " + (format != null ? format.id : null) + ", " + selType + "]");
        }

        if (format != null && qosReporter != null) {
            // The language of the new audio format is stored on the reporter for later events.
            qosReporter.setAudioCodec(format.language);
        }


    }

    @Override
    public void onTextFormatChanged(Format format, int selType, long positionMs) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "textFormat [" + elapsedText() + ", " + (format != null ? format.id : null) + ", " + selType + "]");
        }

        if (format != null && qosReporter != null) {
            qosReporter.setTextCodec(format.language);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        if (DebugLog.isLoggable(TAG)) {
            Log.d(TAG, "bandwidth [" + elapsedText() + ", bitrate: " + bitrate + "]");
        }

        if (qosReporter != null) {
            // This runs on every sample, but setBitrate keeps the last positive value when the
            // sample bitrate is zero or negative.
            qosReporter.setBitrate(bitrate);
        }

        //
        // trigger event every 3 minutes
        //
        long now = SystemClock.elapsedRealtime();
        // Example: with start at 0 and samples at 100 s and 200 s, only the 200 s sample reaches
        // 180 s; it emits 812 and moves the base, so the next one comes at 380 s or later.
        if (now - lastBandwidthCheckMs >= 3 * 60 * 1000L) {
            lastBandwidthCheckMs = now;
            if (qosReporter != null) {
                qosReporter.reportState(812);
            }
        }
    }
}
