// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** A codec the core offers; enabled ones are offered in the order of the core's list. */
public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private final String description;
    private volatile boolean enabled;

    PayloadType(String mimeType, int clockRate, String description, boolean enabled) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.description = description;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return description;
    }

    public void enable(boolean enable) {
        this.enabled = enable;
    }

    public boolean enabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return mimeType + "/" + clockRate;
    }
}
