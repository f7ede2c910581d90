/*
 * Builds outgoing MESSAGE JSON with chained setters, e.g. setPath(videoplayer).setMessage(onPlay)
 * gives {type:MESSAGE,path:videoplayer,payload:{message:onPlay}}.
 */
package com.ralverio.video.atv.bridge;

import com.ralverio.video.atv.log.JsonUtils;

import org.json.JSONObject;

class MessageBuilder {
    private final JSONObject json;

    public MessageBuilder() {
        this.json = new JSONObject();
        JsonUtils.putValue(json, "type", "MESSAGE");
    }

    public MessageBuilder setPath(String path) {
        JsonUtils.putValue(json, "path", path);
        return this;
    }

    public MessageBuilder setMessage(String message) {
        this.putPayload("message", message);
        return this;
    }

    /**
     * Creates payload on first use and reuses it after, so setMessage and later keys share one
     * object.
     */
    public MessageBuilder putPayload(String key, Object value) {
        JSONObject payload = JsonUtils.getJsonObject(this.json, "payload");
        if (payload == null) {
            payload = new JSONObject();
            JsonUtils.putValue(this.json, "payload", payload);
        }
        JsonUtils.putValue(payload, key, value);
        return this;
    }

    /**
     * Returns the builder's own object, so later builder calls still change it.
     */
    public JSONObject build() {
        return this.json;
    }
}
