// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** Whether video is accepted and offered by itself. */
public class VideoActivationPolicy {
    /**
     * Setters only; liblinphone also offers the matching getters.
     */
    boolean automaticallyAccept;
    boolean automaticallyInitiate;

    public void setAutomaticallyAccept(boolean enable) {
        this.automaticallyAccept = enable;
    }

    public void setAutomaticallyInitiate(boolean enable) {
        this.automaticallyInitiate = enable;
    }
}
