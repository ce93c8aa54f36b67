// Stand-in for the Amplitude Android SDK entry point (com.amplitude.api.Amplitude); analytics are not rebuilt here.
package com.amplitude.api;

public class Amplitude {

    private static final AmplitudeClient instance = new AmplitudeClient();

    public static AmplitudeClient getInstance() {
        return instance;
    }
}
