/*
 * Wraps one SimpleExoPlayer that plays a single media URI. The constructor builds a bandwidth
 * meter, data source factories and an adaptive track selector, and then prepare creates the player
 * with an optional DRM session manager and either a DASH or an extractor media source. This object
 * registers itself as the listener for player, load, DRM, bandwidth and renderer debug events, and
 * passes them on to any number of VideoListeners and to one EventListener and one ErrorListener.
 * onTracksChanged fills per-type maps of supported formats, labels and the selected index, and
 * selectTrack later counts tracks in the same order to set or clear overrides on the track
 * selector. Most public methods use the player directly, so they must not be called after release
 * has cleared it.
 */
package com.draratro.audio.tracks;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements every listener interface itself, so this one object is what the bandwidth meter,
 * media sources, DRM manager and player all report to.
 */
public class BluefinPlayer implements AudioRendererEventListener,
                                    DefaultDrmSessionManager.EventListener,
                                    AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener,
                                    ExoPlayer.EventListener, BandwidthMeter.EventListener,
                                    MetadataRenderer.Output, VideoRendererEventListener {

    /**
     * Shared by every override that selectTrack builds, so a track the caller picks stays fixed
     * instead of adapting to bandwidth.
     */
    private static final TrackSelection.Factory FIXED_TRACK_SELECTION_FACTORY =
            new FixedTrackSelection.Factory();

    /**
     * Load errors from mapTrackType-filtered events carry types 1 to 3; those from
     * onLoadError(IOException) always carry type 0.
     */
    public interface ErrorListener {
        void onLoadError(int type, IOException e);
        /**
         * Receives the exceptions that the DRM session manager reports through
         * onDrmSessionManagerError.
         */
        void onDrmSessionError(Exception e);
    }

    /**
     * Each registered listener gets every callback. onPlayerStateChanged is passed on only when
     * the play flag or the state differs from the last pair seen.
     */
    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
        void onRenderedFirstFrame(Surface surface);
        void onPlayerError(Exception error);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    /**
     * Single listener for statistics and format events. Each callback is skipped while no listener
     * is set, and load events reach it only for audio, video and text tracks.
     */
    public interface EventListener {

        /**
         * Gets each sample unchanged, before the stats kept here are updated from it.
         */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

        void onVideoDecoderInitialized(String decoderName,
                                                long initializedTimestampMs,
                                                long initializationDurationMs);

        void onDroppedFrames(int count, long elapsedMs);

        /**
         * Called when a load begins.
         */
        void onLoadStarted(int trackType,
                           long length, long dataType, int trackSelectionReason,
                           Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs);

        /**
         * Called when a load ends.
         */
        void onLoadCompleted(int trackType,
                long bytesLoaded, int dataType,
                int trackSelectionReason, Format trackFormat, long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedRealtimeMs, long loadDurationMs);


        /**
         * trigger carries the track selection reason and positionMs the media time of the
         * downstream format change; the video variant also resets the rebuffer and frame stats.
         */
        void onAudioFormatChanged(Format format, int trigger, long positionMs);

        void onVideoFormatChanged(Format format, int trigger, long positionMs);

        void onTextFormatChanged(Format format, int trigger, long positionMs);

    }

    /**
     * Set to 0 by the only constructor.
     */
    final int playerIndex;

    /**
     * Always set by the constructor, so prepare always tries to build a DRM session manager.
     */
    private final UUID drmSchemeUuid;
    /**
     * Passed to createMediaSource as the extension hint; null or empty lets the URI decide the
     * stream type.
     */
    private final String contentType;
    /**
     * Reports to the bandwidth meter, and is used for media chunks and extractor reads; the DASH
     * manifest is loaded through a factory without the meter.
     */
    private final DataSource.Factory mediaDataSourceFactory;
    /**
     * Created on the constructing thread, which must have a Looper; bandwidth, load and DRM
     * callbacks are posted back to that thread through it.
     */
    private final Handler handler;
    private final DefaultTrackSelector trackSelector;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final Context context;
    /**
     * Null after release.
     */
    private SimpleExoPlayer player;
    /**
     * Last state handed to the VideoListeners; starts as idle so that the first real state is
     * always reported.
     */
    private int playbackState;
    private EventListener eventListener;
    private ErrorListener errorListener;
    /**
     * For each track type, the fully supported formats in renderer, group and track order; a
     * position in this list is the index that selectTrack and getSelectedTrackIndex use.
     */
    private final ArrayMap<Integer, ArrayList<Format>> trackFormats;
    /**
     * Labels that line up one for one with trackFormats; video entries are empty strings.
     */
    private final ArrayMap<Integer, ArrayList<String>> trackNames;
    /**
     * For each track type, the position of the selected track in trackFormats, or -1 when nothing
     * is selected or the renderer is disabled.
     */
    private final ArrayMap<Integer, Integer> selectedTrackIndexes;

    // Player states
    private boolean playWhenReady;

    // Stats variables:
    private int droppedFrameCount;
    /**
     * Ring of the last 10 bandwidth estimates. onBandwidthSample writes it and
     * sets droppedFrameCount from it.
     */
    private long[] bitrateEstimates;
    /**
     * Next slot to write in bitrateEstimates; it wraps to 0 after slot 9.
     */
    private int bitrateEstimateIndex;
    /**
     * Goes up on each change into buffering, and comes down in onBandwidthSample when the ring
     * wraps on an estimate that covers the current bitrate.
     */
    private int rebufferCount;

    /**
     * Copy-on-write, so listeners can be added while a callback is iterating over them.
     */
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    /**
     * drmLicenseUrl is handed to prepare for the DRM callback. positionMs of -1
     * means no resume position. A non-empty contentType names the stream type in place of the
     * URI's extension.
     */
    public BluefinPlayer(Context ctx, Uri uri, String contentType, long positionMs,
                         String drmLicenseUrl) {
        playerIndex = 0;
        // Fixed scheme identifier given to the DRM session manager and to the framework DRM
        // instance.
        drmSchemeUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        this.contentType = contentType;
        context = ctx;
        handler = new Handler();
        playbackState = ExoPlayer.STATE_IDLE;

        // android.util.ArrayMap exists only from API 19, so older devices get null maps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            trackFormats = new ArrayMap<>(3);
            trackNames = new ArrayMap<>(3);
            selectedTrackIndexes = new ArrayMap<>(3);
        } else {
            Log.e(TAG, "Expected Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT");

            trackFormats =  null;
            trackNames = null;
            selectedTrackIndexes = null;
        }

        // Initialize variables:
        resetRebufferCount();
        // Allocates the ten-slot estimate ring; this must happen before the meter can deliver a
        // sample, because onBandwidthSample writes into the ring.
        resetDroppedFrames();

        // Must be created before getDataSourceFactory(true) on the next line reads the field;
        // otherwise the media factory would get a null transfer listener.
        bandwidthMeter = new DefaultBandwidthMeter(handler, this);
        mediaDataSourceFactory = getDataSourceFactory(true);
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // The adaptive factory lets video switch between tracks by measured bandwidth until
        // selectTrack sets an override for that renderer.
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Runs last, because it needs the handler, the factories and the track selector set above.
        prepare(uri, positionMs, drmLicenseUrl);
    }

    // Internal methods
    private DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(
            UUID uuid, String drmLicenseUrl, String[] keyRequestPropertiesArray)
            throws UnsupportedDrmException {

        // Below API 18 there is no DRM manager, and the renderers factory is built with null.
        if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return null;
        }

        // License requests use an HTTP factory without the meter, so license traffic does not
        // count toward bandwidth estimates.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(drmLicenseUrl, getHttpDataSourceFactory(false));

        if (keyRequestPropertiesArray != null) {
            // Entries are read as name and value pairs. With 3 entries the loop runs only for i =
            // 0, so a trailing odd entry is ignored; with 0 entries it never runs.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }

        // Null stands for no optional key request parameters; DRM events are posted through the
        // handler to this object.
        return new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid),
                drmCallback, null, handler, this);
    }

    private MediaSource createMediaSource(Uri uri, String extension) {
        // A non-empty extension wins over the URI, so a URI without a telling suffix can still be
        // played by passing contentType.
        int type = TextUtils.isEmpty(extension) ? Util.inferContentType(uri)
                : Util.inferContentType(extension);
        switch (type) {
            // Type 0 builds a DASH source: the manifest goes through an unmetered factory, and the
            // chunk source uses the metered one.
            case 0:
                return new DashMediaSource(uri, getDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), this.handler, this);
            // Type 3 reads a single file with the default extractors; load errors arrive through
            // onLoadError(IOException).
            case 3:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory,
                        new DefaultExtractorsFactory(), this.handler, this);

            // Any other type throws, and the exception passes through prepare out of the
            // constructor.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // Non-HTTP URIs are read locally by DefaultDataSourceFactory, and HTTP goes through the
        // given HTTP factory; the meter, when not null, counts the transfers.
        return new DefaultDataSourceFactory(context,
                bandwidthMeter,
                createHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * The drmLicenseUrl parameter only feeds the DRM callback.
     */
    private void prepare(Uri uri, long positionMs, String drmLicenseUrl) {

        // An UnsupportedDrmException is swallowed and leaves this null, so the player is then
        // built without DRM support.
        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
        if (drmSchemeUuid != null) {
            try {
                drmSessionManager = createDrmSessionManager(drmSchemeUuid,
                        drmLicenseUrl, null);
            } catch (UnsupportedDrmException e) {
            }
        }
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context, drmSessionManager, 0),
                this.trackSelector);

        // Registers for player, video and audio debug events; release removes the same three.
        player.addListener(this);
        player.setVideoDebugListener(this);
        player.setAudioDebugListener(this);

        MediaSource mediaSource = createMediaSource(uri, contentType);
        // For example, positionMs 30000 seeks window 0 to 30 s and prepares with resetPosition
        // false, so the seek is kept. With -1 there is no seek and prepare starts from the default
        // position.
        boolean haveResumePosition = -1L != positionMs;
        if (haveResumePosition) {
            player.seekTo(0, positionMs);
        }
        player.prepare(mediaSource, !haveResumePosition, false);
    }

    /**
     * The group is compared by reference, so the selection must belong to this exact TrackGroup
     * object and contain the track.
     */
    private static boolean isTrackSelected(
            TrackSelection selection, TrackGroup group, int trackIndex) {
        return selection != null
                && selection.getTrackGroup() == group
                && selection.indexOf(trackIndex) != -1;
    }

    /**
     * Used only for logging. A group with fewer than 2 tracks reads N/A, whatever support value is
     * passed.
     */
    private static String describeAdaptiveSupport(int trackCount, int adaptiveSupport) {
        if (trackCount < 2) {
            return "N/A";
        } else {
            switch(adaptiveSupport) {
                case 0:
                    return "NO";
                case 8:
                    return "YES_NOT_SEAMLESS";
                case 16:
                    return "YES";
                default:
                    return "?";
            }
        }
    }

    private HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter transferListener) {
        // The meter, when not null, is the transfer listener and sees every HTTP byte read through
        // this factory.
        return new DefaultHttpDataSourceFactory("BluefinPlayer2", transferListener);
    }

    /**
     * Same test as isTrackSelected, shown as a checkbox in the track log.
     */
    private static String describeTrackSelection(
            TrackSelection selection, TrackGroup group, int trackIndex) {
        return formatCheckmark(
                selection != null
                        && selection.getTrackGroup() == group
                        && selection.indexOf(trackIndex) != -1);
    }

    private static String formatCheckmark(boolean checked) {
        return checked ? "[X]" : "[ ]";
    }

    private DataSource.Factory getDataSourceFactory(boolean useBandwidthMeter) {
        // Null means the transfers are not counted in the bandwidth estimate.
        DefaultBandwidthMeter transferListener = useBandwidthMeter
                ? bandwidthMeter
                : null;
        return createDataSourceFactory(transferListener);
    }

    private HttpDataSource.Factory getHttpDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter transferListener = useBandwidthMeter
                ? bandwidthMeter
                : null;
        return createHttpDataSourceFactory(transferListener);
    }

    /**
     * Only for logging; 4, shown as YES, is the one value the track code counts as usable.
     */
    private static String describeFormatSupport(int formatSupport) {
        switch (formatSupport) {
            case 0:
                return "NO";
            case 1:
                return "NO_UNSUPPORTED_TYPE";
            case 3:
                return "NO_EXCEEDS_CAPABILITIES";
            case 4:
                return "YES";
            default:
                return "?";
        }
    }

    /**
     * Returns audio, video and text types unchanged and -1 for anything else; the load event
     * handlers drop events that map to -1.
     */
    private int mapTrackType(int type) {
        switch (type) {
            case C.TRACK_TYPE_AUDIO:
                return C.TRACK_TYPE_AUDIO;
            case C.TRACK_TYPE_VIDEO:
                return C.TRACK_TYPE_VIDEO;
            case C.TRACK_TYPE_TEXT:
                return C.TRACK_TYPE_TEXT;
            default:
                Log.d(TAG, "Unknow trackType loading: " + type);
                return -1;
        }
    }

    /**
     * Returns the first renderer whose type matches, or -1 when none does; needs a live player.
     */
    private int trackTypeToRendererIndex(int trackType) {
        int rendererCount = player.getRendererCount();
        for (int index = 0; index < rendererCount; index++) {
            if (player.getRendererType(index) == trackType) {
                Log.d(TAG, "trackTypeToRendererIndex() for type: " + trackType + " is rendererIndex:" + index);
                return index;
            }
        }

        Log.e(TAG, "trackTypeToRendererIndex() unsupported type: " + trackType);
        return -1;
    }

    /**
     * Any renderer type other than audio, video or text gives -1, and onTracksChanged then logs
     * that renderer without storing it.
     */
    private int rendererIndexToTrackType(int rendererIndex) {
        int trackType = -1;

        switch(player.getRendererType(rendererIndex)){
            case C.TRACK_TYPE_AUDIO:
                trackType = C.TRACK_TYPE_AUDIO;
                break;
            case C.TRACK_TYPE_VIDEO:
                trackType = C.TRACK_TYPE_VIDEO;
                break;
            case C.TRACK_TYPE_TEXT:
                trackType = C.TRACK_TYPE_TEXT;
                break;
            default:
                break;
        }

        Log.d(TAG, "rendererIndexToTrackType() for index:" + rendererIndex + " is type:" + trackType);
        return trackType;
    }

    /**
     * Returns the available track formats for the specified track type.
     *
     * @param type the track type: 1 for audio, 2 for video, 3 for text.
     */
    public ArrayList<Format> getTrackFormats(int type) {
        // Returns the stored list itself, which is null until onTracksChanged has run for that
        // type.
        return trackFormats.get(type);
    }

    public int getTrackCount(int type) {
        ArrayList<Format> formats = getTrackFormats(type);
        // Gives 0 for a type with no list.
        return formats != null ? formats.size() : 0;
    }

    public Format getTrackFormat(int type, int index) {
        Format format = null;
        ArrayList<Format> formats = getTrackFormats(type);
        // An index out of range, or a type without a list, returns null after logging a warning.
        if (formats != null && index >= 0 && index < formats.size()) {
            format = formats.get(index);
        } else {
            Log.w(TAG, "getTrackFormat() not format, invalid type of index:" + index + ", type:" + type);
        }
        return format;
    }

    /**
     * Selects a track of the specified type.
     * <p>
     * To disable the renderer associated with the track type pass in {@code index} = -1.
     *
     * @param type the track type: 1 for audio, 2 for video, 3 for text.
     * @param index The index of the desired track in the track array.
     */
    public void selectTrack(int type, int index) {

        Log.d(TAG, "selectTrack for type:" + type + ", index:" + index);

        // Returns early when no renderer handles the type.
        int rendererIndex = trackTypeToRendererIndex(type);
        if (-1 == rendererIndex){
            return;
        }

        // Choosing the index that is already selected changes nothing.
        int selectedIndex = this.selectedTrackIndexes.get(type);
        if (selectedIndex == index){
            return;
        }

        // An index of -1 disables the renderer and clears its override.
        boolean disabled = -1 == index;
        MappingTrackSelector.SelectionOverride override = null;

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        // Uses the same support filter and order as onTracksChanged. For example, with group 0
        // holding two supported tracks and group 1 holding an unsupported track followed by a
        // supported one, index 2 counts 0 and 1 in group 0, skips group 1 track 0, and matches
        // group 1 track 1.
        if (-1 != index) {
            // The index counts only the supported tracks across all groups of the renderer.
            int currentIndex = 0;
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup group = trackGroups.get(groupIndex);

                for (int formatIndex = 0; formatIndex < group.length; formatIndex++) {
                    if (trackInfo.getTrackFormatSupport(rendererIndex, groupIndex, formatIndex) == 4) {

                        if (currentIndex == index) {
                            override = new MappingTrackSelector.SelectionOverride(
                                    FIXED_TRACK_SELECTION_FACTORY, groupIndex, formatIndex);
                            // Setting both loop variables to their limits ends both loops after
                            // the match.
                            groupIndex = trackGroups.length;
                            formatIndex = group.length;
                        } else {
                            currentIndex++;
                        }

                    }
                }

            }
        }

        // An index with no match leaves override null, so the renderer stays enabled and its
        // overrides are cleared, and adaptive selection takes over again.
        this.trackSelector.setRendererDisabled(rendererIndex, disabled);

        if (null==override){
            this.trackSelector.clearSelectionOverrides(rendererIndex);
        }else {
            this.trackSelector.setSelectionOverride(rendererIndex,trackGroups,override);
        }

        // Records the requested index even when no track matched.
        this.selectedTrackIndexes.put(type, index);
    }

    public void setVideoSurface(Surface surface) {
        this.player.setVideoSurface(surface);
    }

    public void stop() {
        this.player.stop();
    }

    public SimpleExoPlayer getPlayer() {
        return this.player;
    }

    public void setPlayWhenReady(boolean state) {
        this.player.setPlayWhenReady(state);
    }

    public long getDuration() {
        return this.player.getDuration();
    }

    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    public boolean getPlayWhenReady() {
        return this.player.getPlayWhenReady();
    }

    /**
     * True while the player is ready and meant to play; asks the player itself, since the state
     * kept here is updated only after the listeners have been told.
     */
    public boolean isPlaying() {
        return this.player.getPlayWhenReady() && this.player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /**
     * Also replaces the ring, so estimates taken before the reset no longer count.
     */
    public void resetDroppedFrames() {
        this.droppedFrameCount = 0;
        this.bitrateEstimates = new long[10];
        this.bitrateEstimateIndex = 0;
    }

    public void resetRebufferCount() {
        this.rebufferCount = 0;
    }

    public int getDroppedFrameCount() {
        return this.droppedFrameCount;
    }

    public int getRebufferCount() {
        return this.rebufferCount;
    }

    /**
     * Detaches every listener before releasing, so no late callback reaches this object; clearing
     * the field makes a second call do nothing.
     */
    public void release() {
        if (this.player != null) {
            this.player.setAudioDebugListener(null);
            this.player.setVideoDebugListener(null);
            this.player.removeListener(this);
            this.player.release();
            this.player = null;
        }
    }

    public void seekTo(long positionMs) {
        Log.d(TAG, "seekTo: " + positionMs);
        // Seeks within the current window.
        this.player.seekTo(positionMs);
    }

    public void addVideoListener(VideoListener videoListener) {
        this.videoListeners.add(videoListener);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setTextOutput(TextRenderer.Output output) {
        // Sets the text output straight on the player, which must not have been released.
        player.setTextOutput(output);
    }


    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.i(TAG, "onPlayerStateChanged playWhenReady:" + playWhenReady + " playbackState:" + playbackState);

        // Equal repeats are dropped. Each change into buffering counts a rebuffer, including the
        // first one after idle, so idle to buffering gives 1.
        if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
            if (playbackState == ExoPlayer.STATE_BUFFERING) {
                rebufferCount++;
            }

            for (VideoListener listener : videoListeners) {
                listener.onPlayerStateChanged(playWhenReady,playbackState);
            }

            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Log.d(TAG, "onTimelineChanged");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Tracks are recorded only once: if either the audio list or the text list already exists,
        // the tracks are only logged as already initialized.
        if (trackFormats.get(C.TRACK_TYPE_AUDIO) == null && trackFormats.get(C.TRACK_TYPE_TEXT) == null) {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) {
                Log.d(TAG, "Tracks []");
            } else {

                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.length; rendererIndex++) {
                    TrackGroupArray rendererTrackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                    TrackSelection trackSelection = trackSelections.get(rendererIndex);

                    // Renderers of an unknown type are still logged below but not stored.
                    int type = rendererIndexToTrackType(rendererIndex);
                    final boolean typeKnown = -1 != type;

                    ArrayList<Format> tempTrackFormats = new ArrayList<>();
                    ArrayList<String> tempNames = new ArrayList<>();
                    if (typeKnown){
                        this.trackFormats.put(type, tempTrackFormats);
                        this.trackNames.put(type, tempNames);
                        // Starts at -1 and becomes a list position only if a selected, supported
                        // track is found.
                        this.selectedTrackIndexes.put(type, -1);
                    }

                    if (rendererTrackGroups.length > 0) {
                        Log.d(TAG, "  Renderer:" + rendererIndex + "type: " + type + " [");

                        for (int groupIndex = 0; groupIndex < rendererTrackGroups.length; groupIndex++) {
                            TrackGroup trackGroup = rendererTrackGroups.get(groupIndex);

                            Log.d(TAG, "    Group:" + groupIndex + ", " + "adaptive_supported=" + describeAdaptiveSupport(trackGroup.length,
                                    mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, false)) + " [");

                            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                String status = describeTrackSelection(trackSelection, trackGroup, trackIndex);
                                int trackSupport = mappedTrackInfo.getTrackFormatSupport(rendererIndex, groupIndex, trackIndex);
                                String supportString = describeFormatSupport(trackSupport);

                                final Format trackFormat = trackGroup.getFormat(trackIndex);

                                Log.d(TAG, "      " + status + " Track:" + trackIndex + ", "
                                        + Format.toLogString(trackFormat) + ", supported=" + supportString);

                                    // Only tracks whose support value is 4 are stored, which keeps
                                    // list positions in line with the counting in selectTrack.
                                    if (typeKnown && 4 == trackSupport) {
                                        tempTrackFormats.add(trackFormat);

                                        // Video and other types keep the empty label.
                                        String name = "";
                                        switch(type){
                                            case C.TRACK_TYPE_TEXT:
                                                name = TrackUtils.buildTrackLabel(
                                                        trackFormat.language,
                                                        trackFormat.role,
                                                        trackFormat.kind,
                                                        context.getResources());
                                                break;
                                            case C.TRACK_TYPE_AUDIO:
                                                name = AudioTrackUtils.buildAudioLabel(
                                                        trackFormat.language,
                                                        trackFormat.channelCount,
                                                        trackFormat.role,
                                                        trackFormat.kind,
                                                        context.getResources());
                                                break;
                                            default:
                                                break;
                                        }
                                        Log.d(TAG, "      Track name:" + name);
                                        tempNames.add(name);

                                        if (isTrackSelected(trackSelection, trackGroup, trackIndex)) {
                                            // The position of the stored track, so the third
                                            // stored track gives 2.
                                            selectedTrackIndexes.put(type, tempNames.size() - 1);
                                        }
                                    }
                            }
                            Log.d(TAG, "    ]");
                        }
                        Log.d(TAG, "  ]");
                    }
                }

            }
        }else{
            Log.d(TAG, "Tracks already initialized");
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError");

        // Player errors go to every VideoListener; the ErrorListener is not told.
        for (VideoListener listener : videoListeners) {
            listener.onPlayerError(error);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged");
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "onPositionDiscontinuity");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format format, int trackSelectionReason,
                  Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "onDownstreamFormatChanged");

        // A new video format starts a fresh measurement, so rebuffers and low estimates from the
        // previous quality stop counting.
        if (trackType == C.TRACK_TYPE_VIDEO) {
            resetDroppedFrames();
            resetRebufferCount();
        }
        if (null != eventListener) {
            switch (trackType){
                // Formats of other track types are not passed on.
                default: break;
                case C.TRACK_TYPE_TEXT:
                    eventListener.onTextFormatChanged(format, trackSelectionReason, mediaTimeMs);
                    break;
                case C.TRACK_TYPE_AUDIO:
                    eventListener.onAudioFormatChanged(format, trackSelectionReason, mediaTimeMs);
                    break;

                case C.TRACK_TYPE_VIDEO:
                    eventListener.onVideoFormatChanged(format, trackSelectionReason, mediaTimeMs);
                    break;
            }
        }
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType,
                  Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "onLoadStarted");

        if (eventListener != null) {

            // Loads of unknown track types are dropped, as mapTrackType returns -1 for them.
            int mappedType = mapTrackType(trackType);
            if (-1 != mappedType) {

                eventListener.onLoadStarted(mappedType,
                        dataSpec.length, dataType, trackSelectionReason, trackFormat, mediaStartTimeMs, mediaEndTimeMs);
            }
        }

    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType,
                  Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                  long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "onLoadCompleted");

        if (eventListener != null) {
            int mappedType = mapTrackType(trackType);
            if (-1 != mappedType) {
                // bytesLoaded is the count the library reports for the finished load, not the
                // dataSpec length used in onLoadStarted.
                eventListener.onLoadCompleted(mappedType,
                        bytesLoaded, dataType, trackSelectionReason, trackFormat,
                        mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
            }
        }

    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType,
                  Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                  long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "onLoadCanceled");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType,
                  Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                  long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                  long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.w(TAG, "onLoadError AdaptiveMediaSourceEventListener: " + error);

        if (errorListener != null) {
            int mappedType = mapTrackType(trackType);
            if (-1 != mappedType) {
                // Only errors for audio, video or text reach the listener.
                errorListener.onLoadError(mappedType, error);
            }
        }

    }

    @Override
    public void onLoadError(IOException error) {
        Log.w(TAG, "onLoadError ExtractorMediaSource: " + error);

        if (errorListener != null) {
            // Extractor source errors carry no track type, so 0 is passed.
            errorListener.onLoadError(0, error);
        }
    }

    @Override
    public void onDrmKeysLoaded() {
        Log.d(TAG, "onDrmKeysLoaded");
    }

    @Override
    public void onDrmKeysRestored() {
        Log.d(TAG, "onDrmKeysRestored");
    }

    @Override
    public void onDrmKeysRemoved() {
        Log.d(TAG, "onDrmKeysRemoved");
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.d(TAG, "onDrmSessionManagerError");

        if (errorListener != null) {
            // Passed on only when an ErrorListener is set; otherwise the error is only logged.
            errorListener.onDrmSessionError(e);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Log.d(TAG, "onMetadata");
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.w(TAG, "onAudioTrackUnderrun");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        Log.d(TAG, "onVideoDecoderInitialized");
        if (this.eventListener != null) {
            this.eventListener.onVideoDecoderInitialized(decoderName,initializedTimestampMs, initializationDurationMs);
        }
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        Log.d(TAG, "onAudioDecoderInitialized");
        if (this.eventListener != null) {
            this.eventListener.onVideoDecoderInitialized(decoderName,initializedTimestampMs, initializationDurationMs);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        Log.d(TAG, "onDroppedFrames");
        if (this.eventListener != null) {
            this.eventListener.onDroppedFrames(count,elapsedMs);
        }
    }

    /**
     * Forwards the sample, then updates the stats. For example, bitrates of 2,000,000 and 128,000
     * give totalBitrate 2,128,000. droppedFrameCount becomes the number of the last 10 estimates
     * above 0 and below that total.
     */
    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (this.eventListener != null) {
            this.eventListener.onBandwidthSample(elapsedMs,bytes,bitrateEstimate);
        }

        // After release the player is null, and samples are only passed on.
        if(player != null) {
            // Keeps the last bitrate estimates and counts those below the bitrate of the current formats.
            Format videoFormat = player.getVideoFormat();
            // A missing format counts as 0, so with no audio format the total is the video bitrate
            // alone.
            long currentVideoBitrate = videoFormat != null ? videoFormat.bitrate : 0;
            Format audioFormat = player.getAudioFormat();
            long currentAudioBitrate = audioFormat != null ? audioFormat.bitrate : 0;
            long totalBitrate = currentVideoBitrate + currentAudioBitrate;
            // Writes the newest estimate into the ring. When it wraps after the tenth write, one
            // rebuffer is taken off if this estimate is at least the total bitrate.
            bitrateEstimates[bitrateEstimateIndex++] = bitrateEstimate;
            if (bitrateEstimateIndex >= bitrateEstimates.length) {
                bitrateEstimateIndex = 0;
                if (rebufferCount > 0 && bitrateEstimate >= totalBitrate) {
                    rebufferCount--;
                }
            }
            // Recounts the whole ring each time; slots still 0 are skipped. For example, with a
            // total of 2,128,000 and a ring of 1,500,000, 3,000,000 and eight zeros, the count is
            // 1.
            int droppedFrameCount = 0;
            for (long estimate : bitrateEstimates) {
                if (estimate > 0 && estimate < totalBitrate) {
                    droppedFrameCount++;
                }
            }
            this.droppedFrameCount = droppedFrameCount;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "onVideoSizeChanged");

        for (VideoListener videoListener : videoListeners) {
            // The unapplied rotation is not passed on to listeners.
            videoListener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        Log.d(TAG, "onRenderedFirstFrame");
        for (VideoListener videoListener : videoListeners) {
            videoListener.onRenderedFirstFrame(surface);
        }
    }

    private static final String TAG = "BluefinPlayer2";

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        Log.d(TAG, "onVideoEnabled");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        Log.d(TAG, "onVideoDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioEnabled");
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        Log.d(TAG, "onAudioSessionId");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "onAudioDisabled");
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        Log.d(TAG, "onVideoInputFormatChanged");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "onAudioInputFormatChanged");
    }


    public int getSelectedTrackIndex(int trackType) {
        // Gives the position stored by onTracksChanged or selectTrack, which is -1 when nothing is
        // selected.
        int ret = this.selectedTrackIndexes.get(trackType);
        Log.d(TAG, "getSelectedTrackIndex for type:" + trackType + ", index:" + ret);
        return ret;
    }
}
