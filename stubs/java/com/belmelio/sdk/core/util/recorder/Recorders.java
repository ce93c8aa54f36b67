// Stand-in for the belmelio SDK core's recorder set-up.
package com.belmelio.sdk.core.util.recorder;

public final class Recorders {

    private Recorders() {
    }

    public static void init() {
        Recorder.init();
    }
}
