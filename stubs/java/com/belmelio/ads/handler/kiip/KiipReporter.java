// Stand-in for the belmelio ads SDK's Kiip status reporter: records each moment's status as an SDK event.
package com.belmelio.ads.handler.kiip;

import android.os.RemoteException;

import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.util.Clock;
import com.belmelio.sdk.core.util.Logger;

public final class KiipReporter {

    public enum Status {
        SHOWING, DISMISSED, ERROR
    }

    private KiipReporter() {
    }

    public static void report(String uniqueId, Status status) {
        report(uniqueId, status, "");
    }

    public static void report(String uniqueId, Status status, String message) {
        Logger.info("brightlane", "Kiip moment " + uniqueId + ": " + status + " " + message);
        try {
            SdkCore.getInstance().saveEvent("", "kiip", status.name().toLowerCase(), uniqueId, message, 0, Clock.now());
        } catch (RemoteException | IllegalStateException e) {
            Logger.warn("brightlane", "Can't report Kiip status: " + e.getMessage());
        }
    }
}
