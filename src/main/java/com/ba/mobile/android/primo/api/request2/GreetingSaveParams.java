/*
 * Wraps a VoiceData greeting as a JSON object under the greeting key, holding its name and
 * audioData. A null name or audioData is left out by JSONObject.put, and a null greeting makes
 * getParameters throw NullPointerException.
 */
package com.ba.mobile.android.primo.api.request2;

import com.ba.mobile.android.primo.api.model.VoiceData;

import org.json.JSONException;
import org.json.JSONObject;

public class GreetingSaveParams {
    private VoiceData greeting;

    public GreetingSaveParams(VoiceData greeting) {
        this.greeting = greeting;
    }

    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();

        data.put("name", greeting.getName());
        data.put("audioData", greeting.getAudioData());
        params.put("greeting", data);

        return params;
    }
}
