/*
 * Keeps the raw message text for toJsonString and copies every top-level field of the parsed
 * object into a map, so callers such as the socket client can look up keys like socket_id without
 * catching JSONException.
 */
package com.pelvitia.webviewframework.websocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One JSON message from the websocket server; text that is no JSON object has no fields.
 */
public class WebsocketEvent {

    private final String json;
    private final Map<String, Object> data = new HashMap<>();

    public WebsocketEvent(String json) {
        this.json = json;
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Nested values stay as org.json returns them, for example a JSONObject.
                data.put(key, object.get(key));
            }
        } catch (JSONException ignored) {
        }
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String toJsonString() {
        return json;
    }
}
