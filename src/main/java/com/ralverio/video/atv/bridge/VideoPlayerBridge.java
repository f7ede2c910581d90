/*
 * Connects the page's video player commands to native listeners and sends player events back to
 * the page. Incoming MESSAGE JSON reaches onMessage through JavascriptBridge on the main looper;
 * the payload's message value picks a PlayerCommand, its arguments are read from the payload, and
 * a broadcast method calls the matching VideoPlayerListener method on a snapshot of the listener
 * set. Outgoing events start in the notify methods, which build a MESSAGE on the videoplayer path
 * with MessageBuilder and hand it to JavascriptBridge.sendMessage. Requests on this path get no
 * data back.
 */
package com.ralverio.video.atv.bridge;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.ralverio.util.DebugLog;
import com.ralverio.video.atv.log.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPlayerBridge implements MessageHandler {
    /**
     * Path stamped on every outgoing message; it equals the key under which JavascriptBridge
     * registers this object.
     */
    private final String channelName;
    private JavascriptBridge javascriptBridge;
    /**
     * HashSet: a listener registered twice is held once, and broadcast order is unspecified.
     */
    private final Set<VideoPlayerListener> listeners = new HashSet<>();

    /**
     * Broadcasts iterate this copy so a listener may add or remove listeners, itself included,
     * during a callback without a ConcurrentModificationException; such changes apply from the
     * next broadcast.
     */
    private Collection<VideoPlayerListener> listenersCopy() {
        return new HashSet<>(this.listeners);
    }

    /**
     * Package-private: built by the JavascriptBridge constructor, which passes itself as the
     * destination for notify messages.
     */
    VideoPlayerBridge(JavascriptBridge javascriptBridge) {
        this.javascriptBridge = javascriptBridge;
        this.channelName = "videoplayer";
    }

    //region TYPE ENUMS
    public enum MediaError {
        /**
         * Each constant's code is what notifyError sends under errorCode.
         */
        MEDIA_ERR_ABORTED(10001),
        MEDIA_ERR_NETWORK(10002),
        MEDIA_ERR_DECODE(10003),
        MEDIA_ERR_SRC_NOT_SUPPORTED(10004),
        MEDIA_ERR_INTERNAL(10005);

        final int code;

        private MediaError(int code) {
            this.code = code;
        }
    }

    /**
     * Mapped from freewheelParams.DAI_METHOD in onMessage.
     */
    public enum DaiMethod {
        None("none"),
        Freewheel("freewheel"),
        Mlb("mlbam");

        private final String value;

        private DaiMethod(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive; null or an unrecognised value falls back to None rather than null, so
         * onPlayUrl always gets a constant. E.g. MLBAM gives Mlb.
         */
        public static DaiMethod fromValue(String value) {
            for (DaiMethod dm : DaiMethod.values()) {
                if (dm.value.equalsIgnoreCase(value)) {
                    return dm;
                }
            }
            return None;
        }
    }

    /**
     * Mapped from the payload's videoType in onMessage.
     */
    public enum VideoType {
        LIVE("LIVE"),
        VOD("VOD"),
        DVR("DVR"),
        CATCHUP("CATCHUP"),
        UNKNOWN("UNKNOWN");

        private final String value;

        private VideoType(String value) {
            this.value = value;
        }

        /**
         * Same fallback rule: vod gives VOD, and a missing videoType gives UNKNOWN.
         */
        public static VideoType fromValue(String value) {
            for (VideoType dm : VideoType.values()) {
                if (dm.value.equalsIgnoreCase(value)) {
                    return dm;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Values the page puts in payload.message to drive the player.
     */
    private enum PlayerCommand {
        Preparing("preparing"),
        PlayUrl("playUrl"),
        Pause("pause"),
        Resume("resume"),
        SeekBy("seekBy"),
        SeekToBeginning("seekToBeginning"),
        SeekToEnd("seekToEnd"),
        SetClosedCaptions("setClosedCaptions"),
        SetAudio("setAudio"),
        Stop("stop"),
        SetPlayRate("setPlayRate");

        private final String value;

        PlayerCommand(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match, unlike the two fromValue methods above: playurl or PlayURL
         * yields null, and onMessage then drops the message.
         */
        static PlayerCommand fromValue(String value) {
            for (PlayerCommand pc : PlayerCommand.values()) {
                if (pc.value.equals(value)) {
                    return pc;
                }
            }
            return null;
        }
    }
    //endregion

    //region INTERFACES
    public interface VideoPlayerListener {
        /**
         * One callback per PlayerCommand; when reached through JavascriptBridge.receive they run
         * on the main thread, inside its posted task.
         */
        void onPreparing();

        /**
         * daiMethod and broadcastVideoType always hold a constant; the other arguments are passed
         * exactly as looked up, and only url is checked, for being non-empty.
         */
        void onPlayUrl(String url, String freewheelSessionUrl, String broadcastSource, Integer entitlementId, VideoType broadcastVideoType, String programStartDate, String programEndDate, DaiMethod daiMethod, String airingId, String airingDuration, String accountUuid, String ageGroup, String gender, String zip, Long seekToPosition, Integer subTitleId, Integer audioTrackId);

        void onPause();

        void onSeekBy(int seconds);

        void onSetClosedCaptions(int index);

        void onSetAudio(int index);

        void onSetPlayRate(float rate);

        void onStop();

        void onSeekToBeginning();

        void onResume();

        void onSeekToEnd();
    }
    //endregion

    //region BROADCASTS
    private void broadcastPreparing() {
        // Each broadcast method calls one callback on every listener in a fresh snapshot; a
        // listener that throws ends the loop, so listeners after it miss that event.
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onPreparing();
        }
    }

    private void broadcastPlayUrl(String url, String freewheelSessionUrl, String broadcastSource, Integer entitlementId, VideoType broadcastVideoType, String programStartDate, String programEndDate, DaiMethod daiMethod, String airingId, String airingDuration, String accountUuid, String ageGroup, String gender, String zip, Long seekToPosition, Integer subTitleId, Integer audioTrackId) {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onPlayUrl(url, freewheelSessionUrl, broadcastSource, entitlementId, broadcastVideoType, programStartDate, programEndDate, daiMethod, airingId, airingDuration, accountUuid, ageGroup, gender, zip, seekToPosition, subTitleId, audioTrackId);
        }
    }

    private void broadcastPause() {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onPause();
        }
    }

    private void broadcastResume() {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onResume();
        }
    }

    private void broadcastSeekBy(int seconds) {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSeekBy(seconds);
        }
    }

    private void broadcastSeekToBeginning() {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSeekToBeginning();
        }
    }

    private void broadcastSeekToEnd() {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSeekToEnd();
        }
    }

    private void broadcastStop() {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onStop();
        }
    }

    private void broadcastSetClosedCaptions(int index) {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSetClosedCaptions(index);
        }
    }

    private void broadcastSetAudio(int index) {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSetAudio(index);
        }
    }

    private void broadcastSetPlayRate(float playRate) {
        for (VideoPlayerListener l : this.listenersCopy()) {
            l.onSetPlayRate(playRate);
        }
    }
    //endregion

    private static void logFormatted(String format, Object... args) {
        DebugLog.info("VideoPlayerBridge", String.format(format, args));
    }

    //region PUBLIC VIDEOPLAYER METHODS
    public void notifyPlay() {
        // Each notify method sends {type:MESSAGE,path:videoplayer,payload:{message:<name>}}
        // through sendMessage; if no UrlLoader is set yet the event is only logged.
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onPlay")
                        .build()
        );
    }

    public void notifyPause() {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onPause")
                        .build()
        );
    }

    public void notifyBuffer() {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onBuffer")
                        .build()
        );
    }

    public void notifyStreamEnded() {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onStreamEnded")
                        .build()
        );
    }

    public void notifyComplete() {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onComplete")
                        .build()
        );
    }

    /**
     * Every putPayload call adds to the payload object that setMessage created, so the heartbeat
     * goes out as one payload holding message plus the playback figures.
     */
    public void notifyHeartbeat(int position, int duration, String presentationStartTime, long bufferSizes, String droppedFramesBufferSize, long downloadBitRate, JSONArray availableBitRates, float playRate, JSONArray availablePlayRates) {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onHeartbeat")
                        .putPayload("position", position)
                        .putPayload("bitRate", bufferSizes)
                        .putPayload("duration", duration)
                        .putPayload("presentationStartTime", presentationStartTime)
                        .putPayload("downloadBitRate", downloadBitRate)
                        .putPayload("availableBitRates", availableBitRates)
                        .putPayload("availablePlayRates", availablePlayRates)
                        .putPayload("playRate", playRate)
                        .build()

        );
    }

    /**
     * mediaError must be non-null since its code is read; e.g. MEDIA_ERR_NETWORK puts 10002 under
     * errorCode beside rawError.
     */
    public void notifyError(MediaError mediaError, String rawError) {
        this.forwardToBridge(
                new MessageBuilder()
                        .setPath(this.channelName)
                        .setMessage("onError")
                        .putPayload("errorCode", mediaError.code)
                        .putPayload("rawError", rawError)
                        .build()
        );
    }

    /**
     * All outgoing events pass here; sendMessage throws only for null or type-less JSON, and
     * MessageBuilder's constructor always sets type.
     */
    private void forwardToBridge(JSONObject json) {
        this.javascriptBridge.sendMessage(json);
    }
    //endregion

    @Override
    public void onMessage(JSONObject json) {
        // The command name and all arguments come from the payload object, not the top level; an
        // unknown or missing message value is logged and the whole message dropped.
        JSONObject payload = JsonUtils.getJsonObject(json, "payload");
        PlayerCommand command = PlayerCommand.fromValue(JsonUtils.getString(payload, "message"));

        if (command == null) {
            logFormatted("handleMessage :: no detected message for json %s", json.toString());
            return;
        }

        switch (command) {
            case Preparing:
                logFormatted("onJsonReceived :: Preparing found in payload of json %s", json.toString());
                this.broadcastPreparing();
                break;
            case PlayUrl:
                // Only url is required: if it is empty the other fields are still read but nothing
                // is broadcast.
                String url = JsonUtils.getString(payload, "url");
                String freewheelSessionUrl = JsonUtils.getString(payload, "freewheelSessionUrl");
                String broadcastSource = JsonUtils.getString(payload, "reqPayload");
                Integer entitlementId = JsonUtils.getInteger(payload, "offset");
                VideoType broadcastVideoType = VideoType.fromValue(JsonUtils.getString(payload, "videoType"));
                String programStartDate = JsonUtils.getString(payload, "programStartDate");
                String programEndDate = JsonUtils.getString(payload,"programEndDate");
                Long seekToPosition = JsonUtils.getLong(payload, "position");
                Integer audioTrackId = JsonUtils.getInteger(payload, "audio");
                Integer subTitleId = JsonUtils.getInteger(payload, "text");
                // Airing, account, age, gender, zip and DAI values come from a nested
                // freewheelParams object inside the payload, not from the payload itself.
                JSONObject freewheelParams = JsonUtils.getJsonObject(payload, "freewheelParams");
                String appClientId = JsonUtils.getString(freewheelParams, "APP_CLIENT_ID");
                String networkId = JsonUtils.getString(freewheelParams, "FW_NETWORK_ID");
                String playerProfile = JsonUtils.getString(freewheelParams, "PLAYER_PROFILE");
                String flags = JsonUtils.getString(freewheelParams, "FLAGS");
                String csid = JsonUtils.getString(freewheelParams, "CSID");
                String deviceCode = JsonUtils.getString(freewheelParams, "DEVICE_CODE");
                String airingId = JsonUtils.getString(freewheelParams, "AIRING_ID");
                String clientId = JsonUtils.getString(freewheelParams, "CLIENT_ID");
                String airingDuration = JsonUtils.getString(freewheelParams, "AIRING_DURATION_SEC");
                String pageViewRandomNum = JsonUtils.getString(freewheelParams, "PAGE_VIEW_RANDOM_NUM");
                String vpRandomNum = JsonUtils.getString(freewheelParams, "VP_RANDOM_NUM");
                String ageGroup = JsonUtils.getString(freewheelParams, "AGE_CODE");
                String gender = JsonUtils.getString(freewheelParams, "GENDER_CODE");
                String zip = JsonUtils.getString(freewheelParams, "ZIP_CODE");
                DaiMethod daiMethod = DaiMethod.fromValue(JsonUtils.getString(freewheelParams, "DAI_METHOD"));
                String accountUuid = JsonUtils.getString(freewheelParams, "ACCOUNT_UUID");

                if (!JsonUtils.isEmpty(url)) {
                    logFormatted("onJsonReceived :: PlayUrl found in payload of json %s", json.toString());
                    this.broadcastPlayUrl(url, freewheelSessionUrl, broadcastSource, entitlementId, broadcastVideoType, programStartDate, programEndDate, daiMethod, airingId, airingDuration, accountUuid, ageGroup, gender, zip, seekToPosition, subTitleId, audioTrackId);
                } else {
                    logFormatted("receiveMessage :: no url found in payload of json %s", json.toString());
                }

                break;
            case Pause:
                this.broadcastPause();
                break;
            case Resume:
                this.broadcastResume();
                break;
            case SeekBy:
                // delta keeps its sign, so -10 gives onSeekBy(-10); a missing delta is logged and
                // nothing is broadcast.
                Integer delta = JsonUtils.getInteger(payload, "delta");
                if (delta != null) {
                    this.broadcastSeekBy(delta);
                } else {
                    logFormatted("receiveMessage :: no delta received");
                }
                break;
            case SeekToBeginning:
                this.broadcastSeekToBeginning();
                break;
            case SeekToEnd:
                this.broadcastSeekToEnd();
                break;
            case SetClosedCaptions:
                // Closed captions and audio both read the key index; e.g.
                // {message:setAudio,index:2} calls onSetAudio(2).
                Integer index = JsonUtils.getInteger(payload, "index");
                if (index != null) {
                    this.broadcastSetClosedCaptions(index);
                } else {
                    logFormatted("receiveMessage :: error parsing closed captions from json %s", payload);
                }
                break;
            case SetAudio:
                Integer audioIndex = JsonUtils.getInteger(payload, "index");
                if (audioIndex != null) {
                    this.broadcastSetAudio(audioIndex);
                } else {
                    logFormatted("receiveMessage :: error parsing closed captions from json %s", payload);
                }
                break;
            case Stop:
                this.broadcastStop();
                break;
            case SetPlayRate:
                // rate is read as a Float and unboxed for the listeners, so 1.5 reaches
                // onSetPlayRate as 1.5f; a missing rate is only logged.
                Float playRate = JsonUtils.getFloat(payload, "rate");
                if (playRate != null) {
                    this.broadcastSetPlayRate(playRate);
                } else {
                    logFormatted("receiveMessage :: no rate received");
                }
                break;
        }
    }

    /**
     * Returning null makes dispatchRequest reply with an empty object carrying only type RESPONSE,
     * id and path.
     */
    @Override
    public JSONObject onRequest(JSONObject json) {
        // do nothing
        return null;
    }

    /**
     * Adding an equal listener again has no effect, and removing one that is not registered is a
     * no-op.
     */
    public void addListener(VideoPlayerListener vpl) {
        this.listeners.add(vpl);
    }

    public void removeListener(VideoPlayerListener vpl) {
        this.listeners.remove(vpl);
    }
}
