// Stand-in for Linphone mediastreamer2 (org.linphone.mediastream), which no registry serves.
package org.linphone.mediastream.video.capture.hwconf;

/** Device-specific quirks. No device here is known to carry a built-in echo canceller. */
public final class Hacks {
    private Hacks() {
    }

    /**
     * Always false here; mediastreamer2 checks the device model.
     */
    public static boolean hasBuiltInEchoCanceller() {
        return false;
    }
}
