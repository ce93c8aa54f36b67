// Stand-in for the Amplitude Android SDK client (com.amplitude.api.AmplitudeClient): keeps the user and device ids and the opt-out flag, and sends nothing.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

public class AmplitudeClient {

    private Context context;
    private String apiKey;
    private String userId;
    private String deviceId = UUID.randomUUID().toString();
    private boolean optOut;

    public AmplitudeClient initialize(Context context, String apiKey) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.apiKey = apiKey;
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        // Unlike Amplitude's client, this registers no activity lifecycle callbacks.
        return this;
    }

    public AmplitudeClient setOptOut(boolean optOut) {
        this.optOut = optOut;
        return this;
    }

    public AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void regenerateDeviceId() {
        deviceId = UUID.randomUUID().toString();
    }

    public void clearUserProperties() {
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    /**
     * The event and its properties are dropped; Amplitude's client stores the event and uploads
     * it.
     */
    public void logEvent(String eventType, JSONObject eventProperties) {
    }

    public void identify(Identify identify) {
    }

    public void logRevenueV2(Revenue revenue) {
    }
}
