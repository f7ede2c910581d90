/*
 * Carries JSON messages both ways between Java code and a WebView page. The page calls receive,
 * which parses the text and posts it to the main looper, where REQUEST messages go to
 * dispatchRequest and MESSAGE ones to dispatchMessage. Both dispatchers pick a MessageHandler from
 * the receivers map by the message's path. Outgoing JSON goes through sendMessage, which wraps it
 * in a javascript:receive(...) URL for the UrlLoader, so nothing reaches the page until
 * setUrlLoader has been called.
 */
package com.ralverio.video.atv.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.ralverio.util.DebugLog;
import com.ralverio.video.atv.StoreActivity;
import com.ralverio.video.atv.log.JsonUtils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance; the constructor registers videoPlayer under the path videoplayer,
 * the same path VideoPlayerBridge stamps on its outgoing messages.
 */
public class JavascriptBridge {
    private final int fieldWidth = 10;
    private final int randomSize = 16;
    private final String platformCode = "0007";
    private final String appCode = "0050";
    /**
     * Handlers keyed by the path value of incoming JSON; a second registration under one path
     * replaces the first.
     */
    private final Map<String, MessageHandler> receivers;
    private final Handler mainHandler;
    private static JavascriptBridge instance = null;
    private String duid;
    private UrlLoader urlLoader;
    private StoreActivity storeActivity;
    public final VideoPlayerBridge videoPlayer;

    private JavascriptBridge() {
        mainHandler = new Handler(Looper.getMainLooper());
        duid = "";
        // Captured once here; createDuid and getDuid take their Context from this activity's base
        // context.
        storeActivity = StoreActivity.getInstance();
        receivers = new HashMap<>();
        videoPlayer = new VideoPlayerBridge(this);
        registerReceiver("videoplayer", videoPlayer);
    }

    public static JavascriptBridge getInstance() {
        if (instance == null) {
            instance = new JavascriptBridge();
        }
        return instance;
    }

    // ~~ SECTION: ENUMS
    private enum MessageType {
        Request("REQUEST"),
        Response("RESPONSE"),
        Message("MESSAGE");

        private final String value;

        private MessageType(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match; an unknown or missing type yields null, which receive logs
         * and drops.
         */
        public static MessageType fromValue(String value) {
            for (MessageType mt : MessageType.values()) {
                if (mt.value.equals(value)) {
                    return mt;
                }
            }
            return null;
        }
    }

    // ~~ SECTION: PRIVATE METHODS
    private String toHex(byte[] a) {
        final StringBuilder sb = new StringBuilder(2 * a.length);

        // Masking with 0xff turns a negative byte into 0 to 255 so each byte gives two digits,
        // e.g. -1 becomes ff and 10 becomes 0a.
        for (byte b : a) sb.append(String.format("%02x", b & 0xff));

        return sb.toString();
    }

    private void registerReceiver(String path, MessageHandler receiver) {
        receivers.put(path, receiver);
    }

    private static void logFormatted(String format, Object... args) {
        DebugLog.debug("JavascriptBridge", String.format(format, args));
    }

    /**
     * A message whose path has no receiver is dropped without a log entry, and no reply is sent.
     */
    private void dispatchMessage(JSONObject json) {
        String path = JsonUtils.getString(json, "path");
        MessageHandler receiver = receivers.get(path);
        if (receiver != null) {
            receiver.onMessage(json);
        }
    }

    /**
     * Always answers the page, even with no receiver or a null handler result: the reply is the
     * handler's object, or an empty one, stamped with type RESPONSE and the request's id and path.
     * E.g. {type:REQUEST,id:7,path:videoplayer} gets back {type:RESPONSE,id:7,path:videoplayer},
     * because VideoPlayerBridge.onRequest returns null.
     */
    private void dispatchRequest(JSONObject json) {
        MessageHandler receiver;
        Integer id;
        JSONObject response = null;
        String path = JsonUtils.getString(json, "path");

        receiver = receivers.get(path);
        if (receiver != null) {
            response = receiver.onRequest(json);
        } else {
            logFormatted("no message receiver for json = %s", json);
        }

        if (response == null) {
            logFormatted("no response was specified");
            response = new JSONObject();
        }

        if (JsonUtils.getJsonObject(response, "payload") == null) {
            logFormatted("no payload was specified");
        }

        JsonUtils.putValue(response, "type", MessageType.Response.value);
        id = JsonUtils.getInteger(json, "id");
        JsonUtils.putValue(response, "id", id);
        JsonUtils.putValue(response, "path", path);
        sendMessage(response);
    }

    // ~~ SECTION: PROTECTED METHODS
    protected String createDuid(boolean randomize) {
        // With randomize false the random part is 16 zero bytes, so the same device gives the
        // same value on every call; true gives a new value each call.
        Context context = storeActivity.getBaseContext();
        // Last 30 characters of the zero-padded Android ID
        String result = "000000000000000000000000" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With a 16-character Android ID the padded string has 40 characters, so offset is 10 and
        // the kept part is 14 zeros followed by the ID.
        int offset = result.length() - 30;
        String androidId = result.substring(offset, offset + 30);

        // %10s pads on the left and substring keeps the first 10 characters, so Acme becomes six
        // spaces plus Acme and a longer name is cut to its first 10.
        String manufacturer = String.format("%10s", android.os.Build.MANUFACTURER).substring(0, fieldWidth);
        String model = String.format("%10s", Build.MODEL).substring(0, fieldWidth);

        String modelString = String.format(":%s:%s", manufacturer, model);
        // For ASCII names this is 22 bytes (two colons and two 10-character fields), so with the
        // 16 random bytes the buffer holds 38 bytes, or 76 hex digits.
        byte[] modelBytes = modelString.getBytes();
        byte[] randomBytes = new byte[randomSize];
        if (randomize) {
            SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(randomBytes);
        } else {
            Arrays.fill(randomBytes, (byte) 0);
        }

        ByteBuffer buffer = ByteBuffer.allocate(modelBytes.length + randomBytes.length);
        buffer.put(modelBytes);
        buffer.put(randomBytes);

        String hexString = toHex(buffer.array());

        // Four fixed 4-character groups, the 30-character ID and the hex digits; with ASCII names
        // the result is 122 characters.
        duid = String.format("0000%s%s01a8%s%s", platformCode, appCode, androidId, hexString);

        // Store Bluefin DUID
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("bluefin_duid", duid);
        editor.apply();

        DebugLog.debug("JavascriptBridge", "Creating fresh DUID: " + duid);

        return duid;
    }

    // ~~ SECTION: PUBLIC METHODS
    public void setUrlLoader(UrlLoader urlLoader) {
        this.urlLoader = urlLoader;
    }

    /**
     * Null or type-less JSON throws IllegalArgumentException; with no UrlLoader the message is
     * logged and lost, not queued.
     */
    public void sendMessage(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("cannot send a null json object");
        }

        if (JsonUtils.isEmpty(JsonUtils.getString(json, "type"))) {
            throw new IllegalArgumentException("must provide a type " + json.toString());
        }

        String url = "javascript:receive(" + json.toString() + ")";

        if (urlLoader != null) {
            urlLoader.loadUrl(url);
        } else {
            logFormatted("send :: url loader in javascriptbridge. will not load url %s", url);
        }
    }

    /**
     * The first call builds the non-random DUID; later calls return the cached field, which
     * changes only if createDuid runs again.
     */
    @JavascriptInterface
    public String getDuid() {
        Context context = storeActivity.getBaseContext();

        PreferenceManager.getDefaultSharedPreferences(context);

        if (duid.length() < 1) {
            duid = this.createDuid(false);
        }

        DebugLog.debug("JavascriptBridge", "createDuid " + duid);
        
        return duid;
    }

    /**
     * WebView calls JavascriptInterface methods off the main thread, so only parsing happens here
     * and dispatch runs later on the main looper. Malformed JSON is logged and dropped; RESPONSE
     * messages match no case and are ignored.
     */
    @JavascriptInterface
    public void receive(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MessageType messageType = MessageType.fromValue(JsonUtils.getString(json, "type"));
                    if (messageType != null) {
                        switch (messageType) {
                            case Request:
                                dispatchRequest(json);
                                break;
                            case Message:
                                dispatchMessage(json);
                                break;
                        }

                    } else {
                        logFormatted("receive :: no bridge found for json = %s, bridgeType = %s", data, messageType);
                    }
                }
            });

        } catch (JSONException e) {
            logFormatted("receive :: json parse exception %s", e);
        }
    }
}
