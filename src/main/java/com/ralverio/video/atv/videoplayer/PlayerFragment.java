/*
 * Plays a video into a full-screen SurfaceView with a BluefinPlayer, driven by commands from the
 * JavascriptBridge video player. onActivityCreated wires views, gestures, the bridge listener and
 * a one-second clock. BridgeCallbacks.onPlayUrl releases any player, derives a stream type and DRM
 * license from the URL, and calls preparePlayer, which builds the player and starts playback and
 * the clock. Clock ticks send heartbeats to the page, and player state changes pick tracks and
 * notify the page. The player field is null whenever nothing plays, and each path that releases it
 * also removes the clock listener.
 */
package com.ralverio.video.atv.videoplayer;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.util.Util;
import com.ralverio.video.atv.PSVideoApp;
import com.ralverio.video.atv.R;
import com.ralverio.video.atv.ServerConfig;
import com.ralverio.video.atv.bridge.JavascriptBridge;
import com.ralverio.video.atv.bridge.VideoPlayerBridge;
import com.ralverio.video.atv.log.AppLog;
import com.ralverio.video.atv.log.PeriodicNotifier;
import com.ralverio.video.atv.videoplayer.player.CookieSetup;
import com.ralverio.video.atv.videoplayer.player.PlayerException;
import com.ralverio.video.atv.videoplayer.player.VideoFrameLayout;
import com.draratro.audio.tracks.AudioTrackUtils;
import com.draratro.audio.tracks.BluefinPlayer;
import com.draratro.audio.tracks.TrackUtils;
import com.draratro.video.player.core.log.DebugLog;
import com.draratro.video.track.qos.PlayerEventLogger;
import com.draratro.video.track.qos.QosData;
import com.draratro.video.track.qos.QosReporter;

import java.io.IOException;
import java.util.Locale;

/** A fragment containing a video player. */
public class PlayerFragment extends Fragment
		implements SurfaceHolder.Callback, BluefinPlayer.ErrorListener, BluefinPlayer.VideoListener {

	private static final String TAG = "PSVideo_" + PlayerFragment.class.getSimpleName();

	// Top level views
	private ViewGroup rootView = null;

	// Fragment arguments
	private boolean productionBuild = true;
	private boolean debugMode = false;

	// Player state
	private BluefinPlayer player;
	/**
	 * Set when a new player is created and again after a player error.
	 */
	private boolean needsPrepare;
	/**
	 * Position in milliseconds saved by releasePlayer; reset to 0 when the playhead runs past the
	 * duration during buffering.
	 */
	private long resumePosition;
	/**
	 * Read from preferences on resume, -1 when absent; onSetAudio replaces it with the chosen
	 * track's channel count, and updateAudioTrack treats anything below 3 as stereo.
	 */
	private int preferredAudioChannels;
	/**
	 * Track indices outlive a player, so the values passed to preparePlayer are reconciled with
	 * the loaded tracks when the player becomes READY; -1 stands for no track.
	 */
	private int audioTrackIndex;
	private int textTrackIndex;
	private boolean backgroundAudio;
	/**
	 * Comes from preferences on every resume, is cleared by onPlayerError and is set again when
	 * system captions are switched on.
	 */
	private boolean captionsEnabled;

	// Video aspect ratio playback scaling
	private float aspectRatio;
	/**
	 * Chooses filling over fitting the frame; flipped only by toggleAspectRatio, which the pinch
	 * listener calls.
	 */
	private boolean fillScreen;

	// Video (surface and debugging) view layers
	private View decorView;
	private View shutter;
	private VideoFrameLayout videoFrame;
	private SurfaceView surfaceView;
	private DebugTextViewHelper debugHelper;
	private SubtitleView subtitleView;

	// GUI state
	private boolean controlsVisible;

	// Gesture detection
	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector scaleDetector;


	// Event and playback logger
	private PlayerEventLogger eventLogger;
	/**
	 * Ticks every 1000 ms once started; preparePlayer adds the listener for each new player, and
	 * every release path removes it again.
	 */
	private PeriodicNotifier playbackClock;
	private PeriodicNotifier.PeriodicListener clockListener;
    /**
     * Used by preparePlayer to decide whether the play event is logged.
     */
    PSVideoApp app;

	// Network awareness and current connection info
	private NetworkInfo networkInfo = null;

	// General progress display manager
	private Handler handler = new Handler();

	// Color caption support
	private CaptioningManager.CaptioningChangeListener captioningListener;

	/**
	 * An empty bundle lets onActivityCreated read arguments even when the creator sets none;
	 * missing keys then read as null strings and false booleans.
	 */
	public PlayerFragment() {
		setArguments(new Bundle());
	}

	@Override
	public View onCreateView(
	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// createView stores the inflated layout in rootView, which onActivityCreated reads.
		return createView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.info(TAG,"onActivityCreated ");
		super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rootView is already inflated when the views are looked up
        // below.
        app = (PSVideoApp)PSVideoApp.getAppContext();
		// Fetch fragment arguments
		Bundle args = getArguments();
		String gaTrackingId = args.getString("gaTrackingId");
		String key = args.getString("key");
		String duid = args.getString("duid");
		boolean isAmazonDevice = args.getBoolean("isAmazonDevice");
		productionBuild = args.getBoolean("isProductionBuild");
		playerName = args.getString("playerName");
		screenName = args.getString("screenName");
		model = args.getString("model");
		serial = args.getString("serial");
		versionNum = args.getString("versionNum");
		
		// Block screenshots and screen recording of the player window
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		// Fetch layout elements
		shutter = rootView.findViewById(R.id.shutter);
		videoFrame = (VideoFrameLayout) rootView.findViewById(R.id.video_frame);
		surfaceView = (SurfaceView) rootView.findViewById(R.id.surface_view);
		// Lets surfaceCreated hand a recreated surface to a live player and lets surfaceDestroyed
		// release the player.
		surfaceView.getHolder().addCallback(this);
		if (debugMode) {
			debugTextView = (TextView) rootView.findViewById(R.id.debug_text_view);
			stateTextView = (TextView) rootView.findViewById(R.id.player_state_view);
		}

		stateLayout = (LinearLayout) rootView.findViewById(R.id.player_state_layout);
		subtitleView = (SubtitleView) rootView.findViewById(R.id.subtitles);

		// Setup playback support listeners
		CookieSetup.installCookieManager();
		networkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		// Attach analytics reporting to the playback events
		if (!analyticsDisabled) {
			// Analytics calls and the connectivity receiver sit behind the same flag here and in
			// onDestroy, so the receiver is registered and unregistered in pairs.
			reportScreenSize();
			analytics.reportState(801);

			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			getActivity().registerReceiver(networkReceiver, filter);
		}

		// setControlsVisible needs decorView, and onResume calls it, so this must be set before
		// the fragment resumes.
		decorView = getActivity().getWindow().getDecorView();

		// Preparing gesture recognizers
		scaleDetector = new ScaleGestureDetector(getActivity(), new ZoomListener());
		gestureDetector = new GestureDetectorCompat(getActivity(), new TapListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Both detectors see every touch: a tap toggles full screen, a pinch the fill.
				scaleDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				// Returning true consumes every touch, so the view keeps receiving the rest of
				// each gesture.
				return true;
			}
		});

		// The bridge is fetched before the listener is added; onDestroy removes the listener
		// before dropping the bridge.
		initBridge();
		bridge.videoPlayer.addListener(bridgeCallbacks);

		// Only creates the clock and its listener. preparePlayer starts it, and the bridge's
		// onStop and onDestroy stop it.
		setupPlaybackClock();

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");

		// Remove caption preference listener on API 19 or higher
		if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			CaptioningManager captioningManager = (CaptioningManager) getActivity().getSystemService(Context.CAPTIONING_SERVICE);
			captioningManager.removeCaptioningChangeListener(captioningListener);
			captioningListener = null;
		}

		// Tell the analytics reporter the playback has ended and remove the network listener
		if (!analyticsDisabled) {
			// A status set earlier, such as 901 at stream end, is kept; 902 is written only when
			// the code is still 0.
			if (analytics.getStatusCode() == 0) {
				analytics.setStatusCode(902);
			}
			analytics.reportState(803);

			getActivity().unregisterReceiver(networkReceiver);
		}

		// Release player and tracker resources, and stop the clock that preparePlayer started
		releasePlayer();
		playbackClock.stop();

		// Release reference to bridge callbacks and bridge
		bridge.videoPlayer.removeListener(bridgeCallbacks);
		// The listener is removed first because the callbacks use bridge to notify the page.
		bridge = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");

		// Preferences are read on every resume, so settings changed while away apply before
		// captions and controls are set up again.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		backgroundAudio = preferences.getBoolean("player_background_audio", false);
		captionsEnabled = preferences.getBoolean("player_text_captions", false);
		preferredAudioChannels = preferences.getInt("player_audio_channels", -1);
		DebugLog.setTags(new String[]{"PSVideo_PlayerEventLogger"});
		// Needs captionsEnabled from the preferences just read and replaces any caption listener
		// left from an earlier resume.
		setupCaptions();
		onNetworkChanged();
		setControlsVisible(true);
		stateLayout.setVisibility(View.INVISIBLE);

		if (debugMode) {
			this.debugTextView = null;
			this.debugHelper = null;
			this.stateTextView = null;
		}

	}

	/**
	 * startPosition is in seconds and reaches the player in milliseconds, e.g. 90 becomes 90000.
	 * With an existing player only the surface, play state, page notice and clock are refreshed.
	 */
	private void preparePlayer(int type, Uri url, String contentType, String drmLicenseUrl, String drmData, long startPosition, int textTrack, int audioTrack) {
		Log.i(TAG, "preparePlayer");

		// onPlayUrl releases the player just before calling this, so calls from the bridge always
		// build a new player.
		if (player == null) {

			// Flag that the player has to be prepared
			needsPrepare = true;

			// Create the player for the app
			player = new BluefinPlayer(getActivity(), url, contentType, startPosition * 1000, drmLicenseUrl);
			// Registers this fragment's VideoListener callbacks, such as onVideoSizeChanged and
			// onRenderedFirstFrame.
			player.addVideoListener(this);
			player.setTextOutput(subtitleView);

			// Attach event logger
			eventLogger = new PlayerEventLogger(null);
			eventLogger.start();
			player.addVideoListener(eventLogger);
			player.setEventListener(eventLogger);
			player.setErrorListener(eventLogger);
			// Each new player gets the tick listener; releasePlayer, the bridge's onStop and
			// surfaceDestroyed take it off again.
			playbackClock.addListener(clockListener);

			// Attach the previous audio and text track state data
			audioTrackIndex = audioTrack;
			// These indices are matched against the real track lists when the player reaches
			// READY.
			textTrackIndex = textTrack;

			// debugTextView is set only when debugMode is on in onActivityCreated, so the helper
			// exists only in that case.
			if (debugTextView != null) {
				debugHelper = new DebugTextViewHelper(player.getPlayer(), debugTextView);
				debugHelper.start();
			}
		}

		// Set surfaceView (render target) and start the playback
		player.setVideoSurface(surfaceView.getHolder().getSurface());
		// Runs for new and reused players alike, so each call restarts output on the current
		// surface and tells the page that playback started.
		player.setPlayWhenReady(true);
		bridge.videoPlayer.notifyPlay();
		// The clock may tick before the player is playing; onTick reports only while it plays.
		playbackClock.start();

		// Report analytics event
		if (app.isPrivacyOptedIn()) {
			// Sent only when app.isPrivacyOptedIn() returns true.
			Answers.getInstance().logCustom(new CustomEvent("Player").putCustomAttribute("Play", "Local"));
		}
	}

	private String playerName;
	private String screenName;

	// Other player elements
	private TextView debugTextView = null;
	private TextView stateTextView = null;

	private String model;
	private String serial;
	private String versionNum;
	// Playback state

	private QosReporter analytics;
	/**
	 * Set by stopPlayback; while set, BUFFERING is not reported as rebuffering.
	 */
	private boolean stopped = false;

	private boolean rebuffering = false;
	/**
	 * True until the first READY is reported, so the initial BUFFERING is not counted as
	 * rebuffering; a later BUFFERING sets rebuffering, and the next READY reports status 907.
	 */
	private boolean firstReady = true;

	/**
	 * One final instance, so onDestroy removes exactly the listener that onActivityCreated added.
	 */
	private final BridgeCallbacks bridgeCallbacks = new BridgeCallbacks();
	private JavascriptBridge bridge = null;

	// Player state overlay
	private LinearLayout stateLayout = null;

	/**
	 * true enters immersive full screen, keeps the screen on and hides the system bars; false
	 * clears both window flags and shows the bars again.
	 */
	private void setControlsVisible(boolean visible) {
		if (visible) {
			controlsVisible = true;

			// Go full screen, keep the screen on and hide the system bars
			WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
			// Flags are OR-ed into the existing attributes, so other window flags such as
			// FLAG_SECURE from onActivityCreated remain.
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			// setAttributes applies the changed flags to the window.
			getActivity().getWindow().setAttributes(attrs);

			decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			controlsVisible = false;

			// Leave full screen, stop keeping the screen on and restore the system bars
			WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
			// Masking clears only these two flags and leaves the rest in place.
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getActivity().getWindow().setAttributes(attrs);

			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	// Report the real screen size to the analytics reporter
	private void reportScreenSize() {
		WindowManager wm = getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();

		Point screenSize = new Point();
		display.getRealSize(screenSize);

		// getRealSize includes the system bar areas; a 1920 by 1080 panel gives "1920x1080".
		final String info = String.format("%dx%d", screenSize.x, screenSize.y);

		if (!analyticsDisabled) {
			analytics.setVideoCodec(info);
		}
	}


	/**
	 * Registered for connectivity broadcasts only when analytics are enabled.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onNetworkChanged();
		}
	};

	/**
	 * Every use of analytics and of networkReceiver in this class sits inside a check of this
	 * flag.
	 */
	private boolean analyticsDisabled = true;

	private void checkPendingUrl() {
		if (this.streamUrl != null && this.streamUrl.isEmpty()) {
		}
	}

	/**
	 * Called from onResume and from the connectivity receiver; while analytics are disabled it
	 * does nothing.
	 */
	private void onNetworkChanged() {
		if (!analyticsDisabled) {
			synchronized (this) {
				// Fetch the active network info
				ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				// Refreshed under the fragment's lock, so concurrent callers see a single update
				// to networkInfo and the reporter.
				networkInfo = manager.getActiveNetworkInfo();

				// Pass mobile network changes to analytics reporter
				if (analytics != null) {
					analytics.updateNetworkType(networkInfo);
				}

				// See if it is active/available
				boolean isMobileNetwork = false;
				if (networkInfo != null) {
					// Any network that is connected, connecting or available sets the flag, and
					// stopPlayback then pauses the player.
					if (networkInfo.isConnectedOrConnecting() || networkInfo.isAvailable()) {
						isMobileNetwork = true;
					}
				}

				// Pause video playback for mobile network
				if (isMobileNetwork) {
					Log.w(TAG, "Showing stream over mobile network warning during playback.");
					isPlaying();
					stopPlayback();
				}
			}
		}
	}


	private String preferredLanguage = "";

	private int defaultHeight = -720;

	/**
	 * Only creates the clock and its listener; neither is registered or started until
	 * preparePlayer runs.
	 */
	private void setupPlaybackClock() {
		playbackClock = new PeriodicNotifier("PlaybackClock", 1000);
		clockListener = new PeriodicNotifier.PeriodicListener() {
			@Override
			public void onTick(String name) {
				// isAdded guards getActivity after the fragment detaches, and runOnUiThread moves
				// the player work onto the UI thread.
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread because the player can be released
							// between the tick and this run.
							if ((player != null) && player.isPlaying()) {
								reportPlaybackProgress();
							}
						}
					});
				}
			}
		};
	}

	private void reportPlaybackProgress() {
		// C.TIME_UNSET is reported as 0; milliseconds are sent as whole seconds, e.g. 65432 ms
		// gives 65.
		long currentPos = (player.getCurrentPosition() == C.TIME_UNSET) ? 0 : (int) player.getCurrentPosition();
		long totalDuration = (player.getCurrentPosition() == C.TIME_UNSET) ? 0 : (int) player.getDuration();

		// Only position and duration carry data; the other heartbeat fields are sent blank, zero
		// or null.
		bridge.videoPlayer.notifyHeartbeat((int) currentPos / 1000, (int) totalDuration / 1000, "", 0, "", 0, null, 0, null);
	}

	// Track stopping and logging
	private void releaseTrackers() {
		// Null checks make repeated calls harmless, e.g. from both releasePlayer and onDestroy.
		if (debugHelper != null) {
			debugHelper.stop();
			debugHelper = null;
		}

		if (eventLogger != null) {
			eventLogger.end();
			eventLogger = null;
		}
	}

	// Dispose of all resources/state of the player
	private void releasePlayer() {
		// Saves the position, unhooks the clock listener so ticks stop touching this player, then
		// releases and nulls it; with no player only the trackers are released.
		if (player != null) {
			resumePosition = player.getCurrentPosition();
			playbackClock.removeListener(clockListener);
			player.release();
			player = null;
		}
		releaseTrackers();
	}

	private void toggleControls() {
		if (!controlsVisible) {
			setControlsVisible(true);
		} else {
			hideControls();
		}
	}

	private void hideControls() {
		setControlsVisible(false);
	}

	private void updateAudioTrack() {
		// Dereferences player without a check; callers reach it only from the READY state or from
		// onSetAudio after a null check.
		int trackCount = player.getTrackCount(C.TRACK_TYPE_AUDIO);

		if (trackCount != 0) {

			// Use at least stereo as the maximum channel count
			int maxChannels = preferredAudioChannels > 2 ? preferredAudioChannels : 2;

			// select the new track and channel mix for audio and text
			int[] selectedTracks = AudioTrackUtils
					.selectTrackIndices(audioTrackIndex,
							textTrackIndex,
							maxChannels,
							player.getTrackFormats(C.TRACK_TYPE_AUDIO),
							player.getTrackFormats(C.TRACK_TYPE_TEXT),
							preferredLanguage,
							AudioTrackUtils.getCaptionLanguage(getActivity()));

			// update the selected track indexes
			audioTrackIndex = selectedTracks[0];
			textTrackIndex = selectedTracks[1];

			// validate the indexes against the current track indexes
			audioTrackIndex = Math.max(-1, audioTrackIndex);
			audioTrackIndex = Math.min(trackCount - 1, audioTrackIndex);

			// switch audio if necessary
			int index = player.getSelectedTrackIndex(C.TRACK_TYPE_AUDIO);
			// -1 leaves the current audio track in place; a track is switched only when it differs
			// from the current one.
			if (audioTrackIndex >= 0 && index != audioTrackIndex) {
				player.selectTrack(C.TRACK_TYPE_AUDIO, audioTrackIndex);
			}

			// log the new track state
			Log.i(TAG, "updateAudioTrackState() audio track: " + audioTrackIndex + " text track: " + textTrackIndex);
		}
	}

	private void updateTextTrack() {
		// Null-checked because the caption listener can call this when no player exists.
		if (player != null) {
			int trackCount = player.getTrackCount(C.TRACK_TYPE_TEXT);

			if (trackCount != 0) {

				// select the new track for captions
				textTrackIndex = TrackUtils
						.findCaptionTrackIndex(textTrackIndex,
								captionsEnabled,
								player.getTrackFormats(C.TRACK_TYPE_TEXT),
								preferredLanguage,
								TrackUtils.getCaptionLanguage(getActivity()));

				// validate the indexes against the current track indexes
				textTrackIndex = Math.max(-1, textTrackIndex);
				// Same clamp as audio, e.g. 4 with 2 text tracks becomes 1.
				textTrackIndex = Math.min(trackCount - 1, textTrackIndex);

				// switch text track if necessary
				int index = player.getSelectedTrackIndex(C.TRACK_TYPE_TEXT);
				// Unlike the audio path, a result of -1 is also passed to selectTrack when it
				// differs from the current selection.
				if (textTrackIndex != index) {
					player.selectTrack(C.TRACK_TYPE_TEXT, textTrackIndex);
				}

				// log the new track state
				Log.i(TAG, "updateTextTrackState() text track: " + textTrackIndex);
			}
		}
	}

	/**
	 * Once onPlayUrl sets it for an MP4 URL, it stays true for later streams in this fragment.
	 */
	private Boolean forceWidescreen = false;

	// General handler to report playback progress ticks
	private final Runnable progressTicker = new Runnable() {
		// Last duration value at which the pending URL check ran, so that check runs once for each
		// matching value.
		private long lastTick = 0;

		@Override
		public void run() {
			if (player != null) {
				// Duration in whole seconds.
				long duration = player.getDuration()  / 1000;

				if (!analyticsDisabled) {
					QosData stats = analytics.updateProgress(duration, player.getCurrentPosition() / 1000);
					if (stats != null) {
						analytics.sendEvent(stats);
					}
				} else {
					// Time to refresh the pending stream URL?
					if (duration != lastTick && (duration % 120) == 0) {
						lastTick = duration;
						checkPendingUrl();
					}
				}

				if (handler != null) {
					// Reschedules itself every 1000 ms while a player exists; stopPlayback removes
					// any pending run.
					handler.postDelayed(this, 1000);
				}
			}
		}
	};

	private void setupCaptions() {

		float textSize = computeCaptionTextSize();
		// Below API 19 the default style is used and the font scale stays 1.0.
		CaptionStyleCompat captionStyleCompat = (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) ? getCaptionStyle() : CaptionStyleCompat.DEFAULT;
		float fontScale = 1.0f;
		if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			fontScale = getCaptionFontScale();
			textSize *= fontScale;
		}
		subtitleView.setStyle(captionStyleCompat);
		final float TEXT_SIZE_FRACTION = 0.0533f;
		// The size is a fraction of the view's height, e.g. a system font scale of 1.5 gives
		// 0.0533 × 1.5 ≈ 0.08.
		subtitleView.setFractionalTextSize(fontScale * TEXT_SIZE_FRACTION);

		CaptioningManager captioningManager = (CaptioningManager)
				getActivity().getSystemService(Context.CAPTIONING_SERVICE);
		Locale optionsLocale = null;
		if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) { // CaptioningManager.getLocale() is not available until API 19
			optionsLocale = captioningManager.getLocale();
		}
		if (Util.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Each resume sets the captions up again, so the previous listener is taken off first.
			if (captioningListener != null) {
				captioningManager.removeCaptioningChangeListener(captioningListener);
			}
			captioningListener = new CaptioningManager.CaptioningChangeListener() {
				@Override
				public void onEnabledChanged(boolean enabled) {
					super.onEnabledChanged(enabled);
					// Turning captions off only clears the stored index; turning them on with no
					// stored track enables captions and picks a text track.
					if (!enabled) {
						textTrackIndex = -1;
					} else if (textTrackIndex == -1) {
						captionsEnabled = true;
						updateTextTrack();
					}
				}
				@Override
				public void onFontScaleChanged(float fontScale) {
					super.onFontScaleChanged(fontScale);
					// Uses the same fraction as setup, so a changed system scale resizes the text
					// at once.
					subtitleView.setFractionalTextSize(TEXT_SIZE_FRACTION * fontScale);
				}
				@Override
				public void onLocaleChanged(Locale locale) {
					super.onLocaleChanged(locale);
				}
				@Override
				public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
					super.onUserStyleChanged(userStyle);
					// A new system caption style replaces the one applied during setup.
					CaptionStyleCompat captionStyleCompat = CaptionStyleCompat.createFromCaptionStyle(userStyle);
					subtitleView.setStyle(captionStyleCompat);
				}
			};
			captioningManager.addCaptioningChangeListener(captioningListener);
		}
	}

	// Caption text size as 5.33% of the smaller screen dimension
	private float computeCaptionTextSize() {
		final float TEXT_SIZE_FRACTION = 0.0533f;
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		int size = screenSize.x;
		// Takes the smaller side, e.g. 1920 by 1080 gives 0.0533 × 1080 ≈ 57.6.
		if (size > screenSize.y) {
			size = screenSize.y;
		}

		float textSize = TEXT_SIZE_FRACTION * size;
		if (textSize < 0) textSize = 0;

		return textSize;
	}

	/**
	 * Callers check for API 19 before calling this.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private float getCaptionFontScale() {
		CaptioningManager captioningManager = (CaptioningManager)
				getActivity().getSystemService(Context.CAPTIONING_SERVICE);
		return captioningManager.getFontScale();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private CaptionStyleCompat getCaptionStyle() {
		CaptioningManager captioningManager = (CaptioningManager)
			getActivity().getSystemService(Context.CAPTIONING_SERVICE);

		CaptioningManager.CaptionStyle userStyle = captioningManager.getUserStyle();
		return CaptionStyleCompat.createFromCaptionStyle(userStyle);
	}

	public ViewGroup createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		AppLog.info(TAG,"onCreateView");
		// The view is not attached to container here, because the fragment system adds the
		// returned view.
		rootView = (ViewGroup) inflater.inflate(R.layout.activity_player, container, false);
		return rootView;
	}

	// VideoListener implementation
	@Override
	public void onVideoSizeChanged(int width, int height, float pixelWidthAspectRatio) {
		if (forceWidescreen) {
			// Forces a 16:9 ratio whatever size the stream reports.
			aspectRatio = 1.777778f;
		} else {
			// Uses the pixel aspect, e.g. 1440 by 1080 with a pixel ratio of 4/3 gives 1920 / 1080
			// ≈ 1.78; a height of 0 falls back to 1.
			aspectRatio = height == 0 ? 1 : (width * pixelWidthAspectRatio) / height;
		}

		// Re-applies the current fill mode, so a pinch choice survives a change in video size.
		videoFrame.setAspectRatio(aspectRatio, fillScreen);
		Log.i(TAG, String.format("onVideoSizeChanged() pixelWidthAspectRatio %f aspect ratio %f",
				pixelWidthAspectRatio,
				aspectRatio));
	}

	@Override
	public void onLoadError(int trackType, IOException e) {

	}

	@Override
	public void onRenderedFirstFrame(Surface surface) {
		// The shutter covers the surface until the first frame is drawn.
		shutter.setVisibility(View.GONE);
	}


	@Override
	public void onPlayerError(Exception e) {

		// Maps the exception type to an analytics error, notifies the page and marks the player
		// for preparing again; the player is not released here.
		String msg = "onError() ------------- " + e.getMessage();
		Log.e(TAG, msg, e);

		// Report play failure to logger

		if (e instanceof PlayerException) {
			// Handle any Drm worker failures
			if (!analyticsDisabled) {
				analytics.setError(1231, "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)");
			}

		} else if (!analyticsDisabled) {

			// Good chance this is format issue
			if (e instanceof ExoPlaybackException) {
				analytics.setError(1231, "ERR_VIDEO_BASE:ERR_VIDEO_NOTSUPPORTED(4)");
			} else {
				analytics.setError(1231, "ERR_GENERAL_BASE:ERR_UNKNOWN(101)");
			}
		}

		// Report the error state to the analytics reporter
		if (!analyticsDisabled) {
			analytics.reportState(811);
		}

		// The page receives MEDIA_ERR_NETWORK whatever the exception type was.
		bridge.videoPlayer.notifyError(VideoPlayerBridge.MediaError.MEDIA_ERR_NETWORK, "Player Error");

		captionsEnabled = false;
		needsPrepare = true;
		hideControls();
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		String text = "playWhenReady=" + playWhenReady + ", playbackState=";

		switch (playbackState) {
			case ExoPlayer.STATE_BUFFERING:
				text += "buffering";

				// Detect buffering dev condition
				if ((player.getRebufferCount() > 3) && (player.getDroppedFrameCount() > 6)) {
					text += " NotEnoughBandwidth";
				}

				// Playhead currently beyond known media duration (ie. 10m7s beyond 10m0s)?
				long trackPosition = player.getCurrentPosition();
				long trackDuration = player.getDuration();
				// Allows 999 ms of slack, e.g. a position of 607000 with a duration of 600000
				// seeks to 0, while 600500 does not.
				if ((C.TIME_UNSET != trackPosition) && (C.TIME_UNSET != trackDuration)
						&& trackPosition > (trackDuration + 999)) {
					resumePosition = 0;
					player.seekTo(this.resumePosition);
					Log.w(TAG, "Playback resume position of " + resumePosition + " beyond end! resetting to beginning");
				}

				// Report media rebuffering
				if (!analyticsDisabled) {
					// A BUFFERING before the first READY, or after stopPlayback, is not counted as
					// rebuffering.
					if (!firstReady && !stopped) {
						rebuffering = true;
						analytics.setEventCount(player.getRebufferCount());
						analytics.reportState(806);
					}
				}

				bridge.videoPlayer.notifyBuffer();

				break;
			case ExoPlayer.STATE_ENDED:
				text += "ended";

				hideControls();

				// Report end of media
				if (!analyticsDisabled) {
					analytics.setStatusCode(901);
				}

				bridge.videoPlayer.notifyStreamEnded();

				break;
			case ExoPlayer.STATE_IDLE:
				text += "idle";
				break;
			case ExoPlayer.STATE_READY:
				text += "ready";

				// Text goes first; updateAudioTrack then stores its own text choice in
				// textTrackIndex without switching the text track.
				updateTextTrack();
				updateAudioTrack();

				// Report readiness to play
				if (!analyticsDisabled) {
					// Reported once for the first READY and once after each rebuffer; 907 marks
					// recovery from a rebuffer.
					if (firstReady || rebuffering) {
						if (rebuffering) {
							analytics.setStatusCode(907);
						}
						firstReady = false;
						rebuffering = false;
						analytics.reportState(815);
					}
				}

				// The page gets notifyPlay while the player plays and notifyComplete otherwise.
				if (isPlaying()) {
					bridge.videoPlayer.notifyPlay();
				} else {
					bridge.videoPlayer.notifyComplete();
				}
				break;
			default:
				text += "unknown";
				break;
		}

		// Set only in debug mode.
		if (null != stateTextView) {
			stateTextView.setText(text);
		}
	}

	public boolean isReady() {
		return true;
	}

	@Override
	public void onDrmSessionError(Exception e) {
	}

	public boolean isPlaying() {
		return (player == null) ? false : player.isPlaying();
	}

	/**
	 * Pauses without releasing, so onResume from the bridge can continue with the same player.
	 */
	public void stopPlayback() {
		if (player != null) {
			player.setPlayWhenReady(false);
		}

		if (handler != null) {
			handler.removeCallbacks(progressTicker);
		}

		if (!analyticsDisabled) {
			// Stopping before the end of the media, report user abort
			if (player != null) {
				long fudge = 1000;
				// Reports 802 only when the position exceeds the duration by more than 1000 ms.
				if ((player.getDuration() + fudge) < player.getCurrentPosition()) {
					analytics.reportState(802);
				}
			}
		}

		// Blocks later BUFFERING states from being reported as rebuffering.
		stopped = true;
		rebuffering = false;
	}

	private String streamUrl;

	public void toggleAspectRatio() {
		fillScreen = !fillScreen;
		videoFrame.setAspectRatio(aspectRatio, fillScreen);
	}

	public boolean isZoomEnabled() {
		// Zooming is offered only when the video's ratio differs from the frame's.
		return videoFrame.isRatioMismatch();
	}

	public void initBridge() {
		this.bridge = JavascriptBridge.getInstance();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Hands a recreated surface to a live player; without a player, preparePlayer sets the
		// surface later.
		if (player != null) {
			player.setVideoSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Without a surface the player is stopped and released; unlike releasePlayer, this saves
		// no resumePosition and leaves the trackers running.
		if (player != null) {
			playbackClock.removeListener(clockListener);
			player.stop();
			player.release();
			player = null;
		}
	}

	/** Toggles the system UI on a single tap. */
	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Switches between immersive full screen and visible system bars.
			toggleControls();
			return true;
		}
	}

	/**
	 * Switches between fitting and filling the screen on pinch gestures.
	 */
	private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float scaleFactor = detector.getScaleFactor();
			if (!isZoomEnabled()) {
				return false;
			}

			// The gesture must pass 5% either way, e.g. 1.1 fills, 0.9 fits and 1.02 changes
			// nothing; toggling only when needed stops repeats during one pinch.
			if (scaleFactor > 1.05) {
				if (!fillScreen) {
					toggleAspectRatio();
				}
			} else if (scaleFactor < .95) {
				if (fillScreen) {
					toggleAspectRatio();
				}
			}

			return true;
		}
	}

	/** Handles actions sent from the PlayerChromeless page JS. */
	private final class BridgeCallbacks implements VideoPlayerBridge.VideoPlayerListener {

		@Override
		public void onPreparing() {
			AppLog.info(TAG,"preparing() from bridge");
		}

		@Override
		public void onSetPlayRate(float rate) {}

		@Override
		public void onSeekBy(int seconds) {
			if (player != null) {
				// Moves by seconds from the current position, e.g. 30 at 10000 ms seeks to 40000 ms.
				player.seekTo(player.getCurrentPosition() + seconds * 1000L);
			}
		}

		@Override
		public void onPlayUrl(String url, String freewheelSessionUrl, String broadcastSource, Integer entitlementId, VideoPlayerBridge.VideoType videoType, String programStartDate, String programEndDate, VideoPlayerBridge.DaiMethod daiMethod, String airingId, String airingDuration, String accountUuid, String ageGroup, String gender, String zip, Long startPosition, Integer textTrack, Integer audioTrack) {
			AppLog.info(TAG, "playUrl=" + url);
			// Releasing first means every call starts a new player through preparePlayer.
			PlayerFragment.this.releasePlayer();

			// Chosen by substring: "mpd" gives 101, "MP4" or "mp4" gives 3 and forces 16:9, and
			// anything else gives 9; "mpd" is tested first, so it wins when both appear.
			int type = 9;
			if (url.contains("mpd")) {
				type = 101;
			} else if (url.contains("MP4") || url.contains("mp4")) {
				type = 3;
				forceWidescreen = true;
			}

			String serializedDrmData = "";
			// The query string is split off and passed as DRM data, e.g. "a?x=1" plays "a" with
			// "x=1"; with a second "?" only the text between the two is kept.
			if (url.contains("?")) {
				String[] urlParts = url.split("\\?");
				url = urlParts[0];
				serializedDrmData = urlParts[1];
			}

			// Any environment other than PROD or PROD_FT uses the staging license endpoint; the
			// DRM data becomes that endpoint's query string.
			String drmLicenseUrl = (ServerConfig.DEFAULT_ENVIRONMENT != ServerConfig.Environment.PROD
									&& ServerConfig.DEFAULT_ENVIRONMENT != ServerConfig.Environment.PROD_FT)
					? "https://drm-staging.example/ws/services/widevine/license?" + serializedDrmData
					: "https://drm.example/ws/services/widevine/license?" + serializedDrmData;

			// startPosition, textTrack and audioTrack must not be null, since they are unboxed
			// into primitive parameters.
			PlayerFragment.this.preparePlayer(type, Uri.parse(url), "", drmLicenseUrl,
					serializedDrmData, startPosition, textTrack, audioTrack);
		}

		@Override
		public void onPause() {
			// With no player, nothing changes and the page gets no pause notice.
			if (PlayerFragment.this.player != null) {
				PlayerFragment.this.player.setPlayWhenReady(false);
				bridge.videoPlayer.notifyPause();
			}
		}

		@Override
		public void onSetClosedCaptions(int index) {
			AppLog.info(TAG, "setClosedCaptions: " + index);

			// Without a player only the index is kept. The index goes to selectTrack as given,
			// without the clamping that updateTextTrack applies.
			if (player != null) {
				player.selectTrack(C.TRACK_TYPE_TEXT, index);
			}
			textTrackIndex = index;
		}

		@Override
		public void onResume() {
			if (PlayerFragment.this.player != null) {
				PlayerFragment.this.player.setPlayWhenReady(true);
				bridge.videoPlayer.notifyPlay();
			}
		}

		@Override
		public void onSetAudio(int index) {
			AppLog.info(TAG, "setAudio: " + index);

			audioTrackIndex = index;
			// Without a player only the index is kept.
			if (player == null) {
				return;
			}
			// Selection and clamping in updateAudioTrack can change the requested index before it
			// is applied.
			updateAudioTrack();

			// place the new audio format into the session state
			Format format = player.getTrackFormat(C.TRACK_TYPE_AUDIO, audioTrackIndex);
			if (audioTrackIndex >= 0 && format != null) {
				preferredAudioChannels = format.channelCount;
			}
		}

		@Override
		public void onSeekToBeginning() {
			if (player != null) {
				// Rewinds to the start when the page asks for it.
				player.seekTo(0);
			}
		}

		@Override
		public void onSeekToEnd() {
			AppLog.info(TAG, "seekToEnd");
			if (player != null) {
				player.seekTo(player.getDuration());
			}
		}

		@Override
		public void onStop() {
			if (player != null) {
				// Releases without saving resumePosition or ending the trackers, unlike
				// releasePlayer.
				playbackClock.removeListener(clockListener);
				player.release();
				player = null;
				surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
				surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
			}

			// The clock is stopped even when there was no player; the next preparePlayer call
			// starts it again.
			playbackClock.stop();
		}
	};

}
