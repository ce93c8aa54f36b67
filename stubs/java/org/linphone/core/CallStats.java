// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/**
 * Media statistics of one stream. The in-process core carries no RTP, so its reports show no
 * traffic: no loss, no jitter, no bandwidth.
 */
public class CallStats {
    private final StreamType type;
    private final float senderLossRate;
    private final float receiverLossRate;
    private final float senderInterarrivalJitter;
    private final float receiverInterarrivalJitter;
    private final float uploadBandwidth;
    private final float downloadBandwidth;
    private final long latePacketsCumulativeNumber;

    CallStats(StreamType type, float senderLossRate, float receiverLossRate, float senderInterarrivalJitter,
              float receiverInterarrivalJitter, float uploadBandwidth, float downloadBandwidth,
              long latePacketsCumulativeNumber) {
        this.type = type;
        this.senderLossRate = senderLossRate;
        this.receiverLossRate = receiverLossRate;
        this.senderInterarrivalJitter = senderInterarrivalJitter;
        this.receiverInterarrivalJitter = receiverInterarrivalJitter;
        this.uploadBandwidth = uploadBandwidth;
        this.downloadBandwidth = downloadBandwidth;
        this.latePacketsCumulativeNumber = latePacketsCumulativeNumber;
    }

    public StreamType getType() {
        return type;
    }

    public float getSenderLossRate() {
        return senderLossRate;
    }

    public float getReceiverLossRate() {
        return receiverLossRate;
    }

    public float getSenderInterarrivalJitter() {
        return senderInterarrivalJitter;
    }

    public float getReceiverInterarrivalJitter() {
        return receiverInterarrivalJitter;
    }

    public float getUploadBandwidth() {
        return uploadBandwidth;
    }

    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }

    public long getLatePacketsCumulativeNumber() {
        return latePacketsCumulativeNumber;
    }

    @Override
    public String toString() {
        return type + " stats: loss " + senderLossRate + "/" + receiverLossRate + ", jitter "
                + senderInterarrivalJitter + "/" + receiverInterarrivalJitter + ", bandwidth "
                + uploadBandwidth + "/" + downloadBandwidth + ", late " + latePacketsCumulativeNumber;
    }
}
