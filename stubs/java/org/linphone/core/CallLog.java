// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** The record of one call: id, parties, direction, start, duration and how it ended. */
public class CallLog {
    private final String callId;
    private final String from;
    private final String to;
    private final Call.Dir dir;
    private final long startDate = System.currentTimeMillis();
    private long connectedAt;
    private long endedAt;
    private String status = "InProgress";

    CallLog(String callId, String from, String to, Call.Dir dir) {
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.dir = dir;
    }

    void markConnected() {
        connectedAt = System.currentTimeMillis();
    }

    void markEnded(String status) {
        endedAt = System.currentTimeMillis();
        this.status = status;
    }

    public String getCallId() {
        return callId;
    }

    public String toStr() {
        long duration = (connectedAt > 0 && endedAt >= connectedAt) ? (endedAt - connectedAt) / 1000 : 0;
        return "id: " + callId + "\nfrom: " + from + "\nto: " + to + "\ndirection: " + dir.name().toLowerCase()
                + "\nstart: " + new java.util.Date(startDate) + "\nduration: " + duration + " s\nstatus: " + status;
    }
}
