/*
 * Serves both directions: the two-argument constructor builds a greeting for upload from a name
 * and base64 audio, while the server fields are filled from outside, since only id has a setter.
 */
package com.ba.mobile.android.primo.api.model;

/**
 * A voicemail greeting: id, name, the base64 audio sent on upload, the URL its audio is played
 * from, its duration in milliseconds and the time it was last updated (epoch milliseconds).
 */
public class VoiceData {

    private long id;
    private String name;
    private String audioData;
    private String dataUrl;
    private long duration;
    private long lastUpdateTime;

    public VoiceData() {
    }

    /**
     * id, dataUrl, duration and lastUpdateTime stay 0 or null here until something else sets them.
     */
    public VoiceData(String name, String audioData) {
        this.name = name;
        this.audioData = audioData;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAudioData() {
        return audioData;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}
