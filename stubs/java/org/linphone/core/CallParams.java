// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parameters of a call: video, bandwidth, custom SIP headers and, once connected, the chosen codec. */
public class CallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidthLimit;
    private final Map<String, String> customHeaders = new LinkedHashMap<>();
    private PayloadType usedAudioPayloadType;
    private MediaEncryption mediaEncryption;

    CallParams(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    CallParams copy() {
        CallParams p = new CallParams(mediaEncryption);
        p.videoEnabled = videoEnabled;
        p.lowBandwidth = lowBandwidth;
        p.audioBandwidthLimit = audioBandwidthLimit;
        p.customHeaders.putAll(customHeaders);
        p.usedAudioPayloadType = usedAudioPayloadType;
        return p;
    }

    void setUsedAudioPayloadType(PayloadType payloadType) {
        this.usedAudioPayloadType = payloadType;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    public void enableVideo(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enabled) {
        // Low-bandwidth mode and the audio limit are only stored here and shown by toString; in
        // liblinphone they lower the bitrate the call's audio uses.
        this.lowBandwidth = enabled;
    }

    public void setAudioBandwidthLimit(int kbits) {
        this.audioBandwidthLimit = kbits;
    }

    public void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    public PayloadType getUsedAudioPayloadType() {
        return usedAudioPayloadType;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    @Override
    public String toString() {
        return "video=" + videoEnabled + " lowBandwidth=" + lowBandwidth + " audioLimit=" + audioBandwidthLimit
                + " headers=" + customHeaders.keySet() + " codec=" + usedAudioPayloadType;
    }
}
