/*
 * Collects quality figures for one call: codec, media encryption and an error code set from
 * outside, and running means of sender and receiver loss rate, jitter and upload and download
 * bandwidth. CallSession owns one instance per call, fills the text fields from call parameters
 * and passes each linphone CallStats sample to updateFromStats. Each sample is folded into the
 * means weighted by count, the number of samples seen so far. Late packets are not averaged; the
 * latest cumulative figure is kept.
 */
package com.ba.mobile.android.primo.call;

import com.ba.mobile.android.primo.account.LogManager;

import org.linphone.core.CallStats;

/**
 * Holds codec, encryption and error code for one call, plus running averages of loss rate, jitter
 * and bandwidth.
 */
public class CallQualityStats {
    private static final  String logTag = "d";
    private String mediaEncryption ;
    private String audioCodec ;
    /**
     * True only while updateFromStats runs; volatile so a thread other than the updating one reads
     * the current value.
     */
    private volatile boolean updating = false ;
    private float quality = 0.0f ;
    private float senderLossRate = 0.0f ;
    private float receiverLossRate = 0.0f ;
    private long latePackets = 0;
    private String errorCode;
    private float receiverJitter = 0.0f ;
    private float senderJitter = 0.0f ;
    private float uploadBandwidth = 0.0f ;
    private float downloadBandwidth = 0.0f ;
    
    /**
     * Number of samples already folded into the means; it is the weight the old mean gets when the
     * next sample arrives.
     */
    private int count = 0 ;

    public CallQualityStats() {
    }

    public void setAudioCodec(String _audioCodec) {
        this.audioCodec = _audioCodec ;
    }

    public void setMediaEncryption(String _mediaEncryption) {
        this.mediaEncryption = _mediaEncryption ;
    }

    /**
     * Package-private; CallSession.setErrorCode turns its int into this string.
     */
    void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public float getQuality() {
        return quality;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMediaEncryption() {
        return mediaEncryption;
    }

    public float getSenderLossRate() {
        return senderLossRate;
    }

    public float getReceiverLossRate() {
        return receiverLossRate;
    }

    public long getLatePackets() {
        return latePackets;
    }

    public float getReceiverJitter() {
        return receiverJitter;
    }

    public float getSenderJitter() {
        return senderJitter;
    }

    public float getUploadBandwidth() {
        return uploadBandwidth;
    }

    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }

    void updateFromStats(CallStats stats) {
        this.updating = true ;
        // Each mean becomes (old mean × count + sample) / newCount: with mean 0.1 over 2 samples
        // and a new 0.4, it is (0.2 + 0.4) / 3 = 0.2. On the first sample count is 0, so the field
        // takes the sample's value as is.
        int newCount = count + 1 ;
        // just a running average for every incoming value
        this.senderLossRate = (senderLossRate * count + stats.getSenderLossRate()) / newCount ;
        this.receiverLossRate = (receiverLossRate * count + stats.getReceiverLossRate()) / newCount ;
        this.receiverJitter = (receiverJitter * count + stats.getReceiverInterarrivalJitter()) / newCount ;
        this.senderJitter = (senderJitter * count + stats.getSenderInterarrivalJitter()) / newCount ;
        this.uploadBandwidth = (uploadBandwidth * count + stats.getUploadBandwidth()) / newCount ;
        this.downloadBandwidth = (downloadBandwidth * count + stats.getDownloadBandwidth()) / newCount ;
        // The stats value is already cumulative, so the newest one replaces the old instead of
        // being averaged.
        this.latePackets = stats.getLatePacketsCumulativeNumber();

        // The increment comes after every mean has used the old count; moving it above them would
        // weight the old mean with the new count.
        count++;
        // log the number of entries
        LogManager.getInstance().logEntry(3, -6, logTag, "Count = " + count);
        notifyUpdated() ;
        this.updating = false ;
    }

    private void notifyUpdated() {
    }

}
