/*
 * Callback with paired no-argument hooks for pausing and resuming.
 */
package com.ba.mobile.android.primo.callback;

public interface PauseResumeListener {
    void onPause();
    void onResume();
}
