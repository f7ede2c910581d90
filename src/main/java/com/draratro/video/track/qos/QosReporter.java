/*
 * Accumulates playback quality values in one QosData, turns them into numbered event snapshots and
 * broadcasts each one as JSON in an Intent. Callers set fields through the setters, then call
 * reportState or updateProgress. createEvent clones the data, stamps the event id and a running
 * index, applies per-event rules, and clears the error and status fields for the next event. After
 * event 803, or event 811 with any error code other than 1232, createEvent returns null and
 * sendEvent only logs a warning, so the reporter produces no further events.
 */
package com.draratro.video.track.qos;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Qos reporter
 *
 */
public class QosReporter {
    private static final String TAG = "PSVideo_" + QosReporter.class.getSimpleName();
    /**
     * The count is checked before it is incremented, so counts 0 to 100 pass and 101 events with
     * id 808 are created in total.
     */
    private static final int MAX_DROPPED_FRAME_EVENTS = 100;
    private Context context;
    private String extraKey;
    private String extraValue;
    private QosData data;
    /**
     * Number of 806 events; the running count is copied into eventCount of each 806 snapshot.
     */
    private int stallCount;
    private int droppedFrameCount;
    /**
     * Increases once per created snapshot, starting at 0; rejected events do not use up a value.
     */
    private int eventIndex;
    private boolean stopped;
    private boolean completed;
    private boolean started;

    /**
     * Each broadcast carries extraKey with extraValue.
     */
    public QosReporter(Context context, String extraKey, String extraValue) {
        this.context = context;
        this.extraKey = extraKey;
        this.extraValue = extraValue;
        this.data = new QosData();
    }

    public QosData updateProgress(float position, float lastPosition) {
        data.position = position;
        data.positionSnapshot = position;
        data.positionLast = position;

        //
        // calculate progress quartiles, with last playable 5%
        //
        int oldProgress = data.progressPercent;
        // Example: position 50 of 200 gives p = 25 and progress 25, while 190 of 200 gives p = 95
        // and progress 100. A lastPosition of 0 gives Infinity (100), or NaN when the position is
        // also 0, which casts to 0.
        float p = (position * 100) / lastPosition;
        int progress;
        if (p >= 95) {
            progress = 100;
        } else {
            progress = (int) Math.floor(p / 25) * 25;
        }
        data.progressPercent = progress;

        QosData res = null;
        // The first call always emits 810, even at 0 percent; later calls emit only when the
        // quartile changes. started is set even when createEvent returns null.
        if (progress != oldProgress || !started) {
            started = true;
            res = createEvent(810);
        }

        return res;
    }

    /**
     * Creates current Qos data snapshot for logging
     * and sending tracking event.
     *
     * @param evt event identifier
     */
    public QosData createEvent(int evt) {
        //
        // do not generate events after playback is interrupted
        //
        if (stopped || completed) {
            return null;
        }

        // This check comes before the clone, so a rejected 808 neither takes an index nor resets
        // data.
        if (evt == 808) {
            //
            // do not generate too many dropped frames events
            //
            if (droppedFrameCount > MAX_DROPPED_FRAME_EVENTS) {
                return null;
            }
            droppedFrameCount++;
        }

        // The snapshot is taken before resetData, so it keeps the error and status values that
        // were set for this event.
        QosData ret = (QosData) data.clone();
        ret.eventId = evt;
        ret.eventIndex = eventIndex++;

        switch (evt) {
            case 803:
                completed = true;
                if (ret.statusCode == 0) {
                    // Event 803 gets status 905 when no status was set beforehand.
                    ret.statusCode = 905;
                }
                break;

            case 806:
                stallCount++;
                ret.eventCount = stallCount;
                break;

            case 811:
                // Any code other than 1232 stops the reporter, including 0 when setError was never
                // called.
                stopped = ret.errorCode != 1232;
                break;
        }

        //
        // reset qos data values after event is reported
        //
        resetData();

        return ret;
    }

    public void resetData() {
        data.statusCode = 0;
        data.errorMessage = null;
        data.errorCode = 0;
        data.playbackRate = 0;
        data.eventId = 0;
        data.eventCount = 0;
    }

    //
    // Qos data setters
    //

    public void setPlaybackRate(float playbackRate) {
        data.playbackRate = playbackRate;
    }

    public void setBitrate(float bitrate) {
        // Zero and negative values are ignored, so the last positive bitrate stays in place.
        if (bitrate > 0) {
            data.bitrate = bitrate;
        }
    }

    public void setVideoCodec(String videoCodec) {
        data.videoCodec = videoCodec;
    }

    public void setAudioCodec(String audioCodec) {
        data.audioCodec = audioCodec;
    }

    public void setEventCount(int eventCount) {
        data.eventCount = eventCount;
    }

    public void setError(int errorCode, String errorMessage) {
        data.errorCode = errorCode;
        data.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return data.statusCode;
    }

    public void setStatusCode(int statusCode) {
        data.statusCode = statusCode;
    }

    public void setFrameRate(float frameRate) {
        if (frameRate > 0) {
            data.frameRate = frameRate;
        }
    }

    public void setTextCodec(String textCodec) {
        data.textCodec = textCodec;
    }

    public void updateNetworkType(NetworkInfo networkInfo) {
        // A null or disconnected network is stored as 1022, the same value used for type -1.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            switch (networkInfo.getType()) {
                // no network type
                case -1:
                    data.networkType = 1022;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    // Mobile subtypes not listed here leave the previous network type unchanged.
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            data.networkType = 1021;
                            break;

                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            data.networkType = 1013;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            data.networkType = 1008;
                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            data.networkType = 1020;
                            break;

                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            data.networkType = 1007;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            data.networkType = 1010;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            data.networkType = 1011;
                            break;

                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            data.networkType = 1006;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            data.networkType = 1014;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            data.networkType = 1017;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            data.networkType = 1015;
                            break;

                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            data.networkType = 1018;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            data.networkType = 1012;
                            break;

                        case TelephonyManager.NETWORK_TYPE_LTE:
                            data.networkType = 1019;
                            break;

                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            data.networkType = 1009;
                            break;

                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            data.networkType = 1016;
                            break;

                        default:
                            break;
                    }
                    break;

                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_VPN:
                    data.networkType = 1002;
                    break;

                case ConnectivityManager.TYPE_WIMAX:
                    data.networkType = 1004;
                    break;

                case ConnectivityManager.TYPE_BLUETOOTH:
                    data.networkType = 1005;
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    data.networkType = 1001;
                    break;

                // Other connection types also keep the previous value.
                default:
                    // do nothing
                    break;
            }
        } else {
            data.networkType = 1022;
        }
    }

    /**
     * Sends an event with supplied data.
     *
     * @param eventData event data
     */
    public void sendEvent(QosData eventData) {
        if (eventData == null) {
            Log.w(TAG, "empty QoS event data!");
            return;
        }

        Gson gson = new Gson();
        // Gson writes every public field of the snapshot, including eventIndex and schemaVersion.
        String reportJson = gson.toJson(eventData);

        // The action is the canonical name of QosData, so renaming or moving that class changes
        // the action that receivers must match.
        String action = QosData.class.getCanonicalName();
        Intent intent = new Intent(action);
        // setPackage limits delivery of the broadcast to receivers in that one package.
        intent.setPackage("com.example.video.atv");
        intent.putExtra(extraKey, extraValue);
        intent.putExtra("event", "QoS");
        intent.putExtra("qosParams", reportJson);
        context.sendBroadcast(intent);
    }

    public void reportState(int eventId) {
        // createEvent may return null, for example after the reporter has stopped; sendEvent then
        // logs a warning and sends nothing.
        sendEvent(createEvent(eventId));
    }
}
