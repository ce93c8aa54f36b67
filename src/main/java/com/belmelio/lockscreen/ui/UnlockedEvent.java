/*
 * Posts an unlock event on the default greenrobot EventBus, creating the single event object on
 * the first post.
 */
package com.belmelio.lockscreen.ui;

import org.greenrobot.eventbus.EventBus;

public class UnlockedEvent {

    // Shared instance reused for every post
    private static UnlockedEvent sInstance;

    public static void post() {
        if (sInstance == null) {
            sInstance = new UnlockedEvent();
        }
        EventBus.getDefault().post(sInstance);
    }
}
