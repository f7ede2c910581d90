/*
 * A mutable record of quality-of-service values. QosReporter keeps one live instance, clones it
 * into each event and serializes the clones to JSON.
 */
package com.draratro.video.track.qos;

/**
 * Qos data container
 *
 */
public class QosData implements Cloneable {
    /**
     * Every clone carries this default unless it is changed.
     */
    public int schemaVersion = 752;
    public int eventId;
    public int eventCount;
    public float playbackRate;
    public int progressPercent;
    public float bitrate;
    public float frameRate;
    public float position;
    public float positionLast;
    public float positionSnapshot;
    public int networkType;
    public int statusCode;
    public int errorCode;
    public String errorMessage;
    public String videoCodec;
    public String audioCodec;
    public String textCodec;
    // for sequence order
    public int eventIndex;

    @Override
    public Object clone() {
        Object clone = null;
        try {
            // Object.clone copies field by field, and every field is a primitive or an immutable
            // String, so later setter calls do not alter an earlier snapshot.
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            // ignore
        }
        return clone;
    }
}
