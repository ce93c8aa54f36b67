/*
 * Carries the activity the gesture fired on, so a subscriber can act on that screen.
 */
package com.belmelio.datarewards;

import android.app.Activity;

/**
 * Posted when the hidden debug gesture on the home screen's logo fires.
 */
public class DebugModeEvent {

    private final Activity activity;

    public DebugModeEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
