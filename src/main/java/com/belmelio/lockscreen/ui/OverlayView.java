/*
 * Adds and removes one full-screen overlay window that holds a subclass's content, and does all
 * window work on the main thread. show and hide each post a task to the main-looper handler. The
 * view field is touched only inside those tasks and records whether the overlay is attached, so a
 * repeated show or hide does nothing. The context comes from the SDK core singleton on each call.
 */
package com.belmelio.lockscreen.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.belmelio.sdk.core.SdkCore;
import com.belmelio.sdk.core.log.Logger;

/**
 * A full-screen view shown over other apps through the window manager; the lock view and the ad
 * wall are both one of these.
 */
abstract class OverlayView {

    /**
     * Main-looper handler: the tasks run on the main thread in the order they were posted, so a
     * hide posted after a show always sees the view that show added.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View view;

    /** Builds the content shown in the overlay. */
    abstract View createView(Context context);

    void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Already attached: a second show neither adds a second window nor calls
                // createView again.
                if (view != null) {
                    return;
                }
                Context context = SdkCore.getInstance().getContext();
                // From API 26 the window type is TYPE_APPLICATION_OVERLAY and earlier versions use
                // TYPE_SYSTEM_ERROR; the flags let the window appear over the keyguard and lay out
                // across the whole screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                View content = createView(context);
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(content, params);
                    // Set only after addView succeeds, so a failed add leaves view null and the
                    // next show builds fresh content and tries again.
                    view = content;
                } catch (RuntimeException e) {
                    Logger.warn("lockapp", "Can't show overlay: " + e.getMessage());
                }
            }
        });
    }

    void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                Context context = SdkCore.getInstance().getContext();
                try {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
                } catch (RuntimeException e) {
                    Logger.warn("lockapp", "Can't remove overlay: " + e.getMessage());
                }
                // Cleared even when removeView throws, so the next show adds a new window instead
                // of returning early.
                view = null;
            }
        });
    }
}
