// Stand-in for the belmelio SDK core's timing recorder (named stopwatches).
package com.belmelio.sdk.core.util.recorder;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class Recorder {

    private static Recorder sInstance;

    private final Map<String, Long> started = new HashMap<>();

    static synchronized void init() {
        if (sInstance == null) {
            sInstance = new Recorder();
        }
    }

    public static synchronized Recorder getInstance() {
        init();
        return sInstance;
    }

    public synchronized void start(String name) {
        started.put(name, SystemClock.elapsedRealtime());
    }
}
