/*
 * Receiver contract: one-way messages, and requests whose returned object becomes the reply.
 */
package com.ralverio.video.atv.bridge;

import org.json.JSONObject;

public interface MessageHandler {
    void onMessage(JSONObject obj);
    JSONObject onRequest(JSONObject obj);
}
