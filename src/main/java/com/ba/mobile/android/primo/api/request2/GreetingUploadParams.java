/*
 * Builds the same greeting JSON as the save parameters: name and audioData nested under greeting.
 * The no-argument constructor leaves greeting null, so getParameters then throws
 * NullPointerException unless a greeting was supplied.
 */
package com.ba.mobile.android.primo.api.request2;

import com.ba.mobile.android.primo.api.model.VoiceData;

import org.json.JSONException;
import org.json.JSONObject;

public class GreetingUploadParams {
    private VoiceData greeting;

    public GreetingUploadParams(VoiceData greeting) {
        this.greeting = greeting;
    }

    public GreetingUploadParams() {}

    public JSONObject getParameters() throws JSONException {
        JSONObject params = new JSONObject();
        JSONObject data = new JSONObject();

        data.put("name", greeting.getName());
        data.put("audioData", greeting.getAudioData());
        params.put("greeting", data);

        return params;
    }
}
