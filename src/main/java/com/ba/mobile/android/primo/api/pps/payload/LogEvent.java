/*
 * Wraps one log entry, with level, category, time, tag and text, as a "debug_message" socket
 * message and serializes it to JSON.
 */
package com.ba.mobile.android.primo.api.pps.payload;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.pps.messages.WebSocketMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent extends WebSocketMessage {
    private static final String TAG = "e";

    private int level; // the log level of the event
    private int category; // the log category
    private long time;
    private String tag; // the log tag
    private String message; // the log message

    public LogEvent(int level, int category, long time, String tag,
            String message) {
        this.type = "debug_message";
        this.level = level;
        this.category = category;
        this.time = time;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public JSONObject makeJsonObject() {
        // Keys come out as type, level, category, time, tag and message; org.json drops a key
        // whose value is null, so a null tag or message is absent from the result.
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.getType());
            json.put("level", level);
            json.put("category", category);
            json.put("time", time);
            json.put("tag", tag);
            json.put("message", message);
        } catch (JSONException ex) {
            LogManager.getInstance().logWithError(3, TAG,
                    "makeJsonObject", ex);
        }
        return json;
    }
}
