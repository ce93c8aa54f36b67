/*
 * Gives the app's activities a support action bar by routing content views, menus, the title and
 * lifecycle calls through an AppCompatDelegate. onCreate registers a receiver on the
 * application-wide LocalBroadcastManager, and onDestroy unregisters it. Its two maintenance
 * actions turn the application's logging-out flag on or off and create or dismiss a maintenance
 * dialog. Each onPause drops the dialog while that flag is set, and the next onResume rebuilds it.
 * Helpers measure the action and status bars, switch window flags for full-screen use, tint the
 * status bar during calls and log memory figures.
 */
package com.ba.mobile.android.primo.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.dialogs.MaintenanceDialog;
import com.ba.mobile.android.primo.util2.DeviceUtils;
import com.ba.mobile.android.primo.util2.ScreenManager;
import com.crashlytics.android.Crashlytics;
import com.primo.mobile.android.app.R;

public abstract class BaseActivity extends Activity implements TaskStackBuilder.SupportParentable, ActionBarDrawerToggle.DelegateProvider, AppCompatCallback {
    private static final String TAG = "a";
    // Delegate for action bar compatibility
    private AppCompatDelegate delegate;
    /**
     * Captured once in onCreate, so it is null before then. A later setSupportActionBar2 call
     * changes the delegate's bar but not this field.
     */
    protected ActionBar actionBar;
    /**
     * Registered in onCreate and unregistered in onDestroy, both on the application context's
     * LocalBroadcastManager, so both calls reach the same manager.
     */
    private MaintenanceReceiver maintenanceReceiver;
    private ViewGroup contentContainer = null;
    /**
     * onDestroy removes keyboardListener from contentContainer's tree observer only when this is
     * true, and keyboardListener does nothing while contentContainer is null.
     */
    private boolean listenerAttached = false;

    @Override
    public MenuInflater getMenuInflater() {
        // The inflater comes from the delegate, so menus are built with the same AppCompat support
        // as the rest of the screen.
        return getDelegate().getMenuInflater();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory must be installed before super.onCreate, or views inflated
        // afterwards would not get AppCompat widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar2();
        ScreenManager.applyLockedOrientation(this);

        maintenanceReceiver = new MaintenanceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onApiMaintanceMode");
        intentFilter.addAction("com.primo.mobile.android.app.onApiMaintanceModeEnd");
        // The filter holds only the two maintenance actions, and MaintenanceReceiver tells them
        // apart by action string.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(maintenanceReceiver, intentFilter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation lock is reapplied on every configuration change, before the base and
        // delegate handlers see the new configuration.
        ScreenManager.applyLockedOrientation(this);
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // elapsedRealtime counts from boot and ignores wall-clock changes, so the stored last-used
        // time stays comparable after the user edits the clock.
        PrimoApplication.getInstance().updateLastUsed(SystemClock.elapsedRealtime());
    }

    @Override
    protected void onResume() {
        // A RuntimeException thrown while resuming is reported to Crashlytics, and the activity is
        // finished instead of being left partly resumed.
        try {
            super.onResume();
            getDelegate().onPostResume();
            // The logging-out flag lives on the application. An activity resumed after another one
            // received the maintenance broadcast therefore still raises its own dialog.
            if (PrimoApplication.getInstance().isLoggingOut()) {
                setMaintenanceMode(true);
            }
        } catch (RuntimeException runtimeException) {
            Crashlytics.logException(runtimeException);
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and cleared on pause, so setMaintenanceMode(true) in the next
        // onResume finds it null and creates a new one.
        if (PrimoApplication.getInstance().isLoggingOut()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }


    /**
     * On Lollipop and later the height is read from the theme's actionBarSize attribute. Otherwise
     * the app's action_bar_height dimension is used, with fixed overrides for two density ranges.
     */
    protected int getActionBarHeight() {
        int actionBarHeight = 0;
        if (DeviceUtils.isLollipopOrHigher()) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        } else {
            actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // For example, density 1.5 falls in (1.3, 1.5] and gives 84, density exactly 2 gives
            // 112, and density 3 keeps the dimension value.
            if (displayMetrics.density > 1.3 && displayMetrics.density <= 1.5) {
                actionBarHeight = 84;
            }
            if (displayMetrics.density == 2) {
                actionBarHeight = 112;
            }

        }
        return actionBarHeight;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every content call goes through the delegate, which places the content inside its own
        // decor so the support action bar sits above it.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The title is forwarded so the delegate's support action bar shows it, not only the
        // platform title.
        getDelegate().setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
        if (listenerAttached) {
            contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        // A maintenance dialog that is still showing is dismissed so it does not outlive this
        // window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (maintenanceReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(maintenanceReceiver);
        }
    }

    /**
     * Support library specific Activity methods
     */

    public AppCompatDelegate getDelegate() {
        // Created lazily on first use, with this activity acting as both host and
        // AppCompatCallback. Every override here reaches it through this getter, so whichever
        // lifecycle or menu call comes first creates it.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    /**
     * Lets a subclass hand a Toolbar to the delegate to serve as its action bar.
     */
    public void setSupportActionBar2(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return getDelegate().getDrawerToggleDelegate();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // NavUtils builds the intent from the activity's declared parent and returns null when
        // none is declared.
        return NavUtils.getParentActivityIntent(this);
    }

    public ActionBar getSupportActionBar2() {
        return getDelegate().getSupportActionBar();
    }

    // GET STATUS BAR HEIGTH IN PIXELS///////////////////////////////////////////////////////
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, so the result is then 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /*
	 * ================================================================================================================================================================================
	 * CALLBACKS
	 * ================================================================================================================================================================================
	 */

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null lets the delegate start the action mode itself.
        return null;
    }

    /*................................................................................................................................................................................
     *                                                              UTILS
     * ................................................................................................................................................................................
     */

    protected void setFullScreenFlags() {
        // Keeps the screen on, turns it on and shows the window over the lock screen, dismissing
        // the keyguard. FLAG_FORCE_NOT_FULLSCREEN is cleared before FLAG_FULLSCREEN is added
        // because the force flag would override it.
        final Window window = BaseActivity.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clear full screen flags and restore the status bar color
     */
    protected void clearFullScreenFlags() {
        final Window window = BaseActivity.this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // FLAG_FORCE_NOT_FULLSCREEN is set after FLAG_FULLSCREEN is cleared so the status bar
        // returns, then its color is restored with the call color allowed.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        updateStatusBarColor(null, true);
    }

    public void updateStatusBarColor(Window window, boolean useCallColor) {
        // Does nothing below Lollipop, where Window.setStatusBarColor does not exist. A null
        // window means this activity's own window.
        if (DeviceUtils.isLollipopOrHigher()) {
            if (window == null) {
                window = getWindow();
            }
            // The call color is used only when a call is active and the caller allows it. Drawing
            // system bar backgrounds must be on, and translucent status off, for setStatusBarColor
            // to take effect.
            if (PrimoApplication.getInstance().isCallActive() && useCallColor) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.call_in_progress_red));
            } else {
                // Otherwise the bar takes the action bar background color, and the window flags
                // are left as they are.
                window.setStatusBarColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.actionbar_bgd));
            }
        }
    }

    protected void logMemoryTrim(String rating, long availableMegs, String screenType) {
        // Logged at debug level with code -1 under the caller's screen type. For example, rating
        // "moderate" and 120 give "onTrimMemory: moderate- availableMegs = 120".
        LogManager.getInstance().logEntry(Log.DEBUG, -1, screenType, "onTrimMemory: " + rating + "- availableMegs = " + availableMegs);
    }

    protected long getAvailableMemory() {
        long availableMemory = -1;

        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Dividing by 1048576 (2^20) turns bytes into mebibytes, so 524288000 bytes gives 500.
            // On any failure the error is logged and -1 is returned.
            availableMemory = mi.availMem / 1048576L;
        } catch (Exception e) {
            LogManager.getInstance().logWithCodeError(1, -1, TAG, "getAvailableMemory", e);
        }

        return availableMemory;
    }

    protected void logMemoryUsage() {
        long usedSize = -1;
        long freeSize = 0;
        long totalSize = 0;

        try {
            final Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            // Used memory is the allocated heap minus its free part. If the Runtime calls fail,
            // the log line shows used -1 with total and free 0.
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, "Memory: totalSize  = " + totalSize + " freeSize = " + freeSize + " usedSize = " + usedSize);
    }

    /**
     * MAINTENANCE RECEIVER
     **/

    private MaintenanceDialog loadingDialog;

    /**
     * Turning on sets the application flag and creates the dialog on the UI thread only if none
     * exists, so repeated maintenance broadcasts do not stack dialogs.
     */
    private void setMaintenanceMode(boolean turnOn) {
        if (turnOn) {
            if (!PrimoApplication.getInstance().isLoggingOut()) {
                PrimoApplication.getInstance().setLoggingOut(true);
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (BaseActivity.this.loadingDialog == null) {
                        loadingDialog = new MaintenanceDialog(BaseActivity.this);
                    }
                }
            });

        } else {
            // The flag is cleared, and the saved GCM registration id is set to null, only when the
            // flag was set. A repeated end broadcast therefore only repeats the dialog step.
            if (PrimoApplication.getInstance().isLoggingOut()) {
                PrimoApplication.getInstance().setLoggingOut(false);
                GcmRegistrationManager.getInstance().saveRegistrationId(null);
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });
        }

    }


    private class MaintenanceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent.getAction().equals("com.primo.mobile.android.app.onApiMaintanceMode")) {
                setMaintenanceMode(true);
            } else if (intent.getAction().equals("com.primo.mobile.android.app.onApiMaintanceModeEnd")) {
                setMaintenanceMode(false);
            }
        }
    }

    // keyboard
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (contentContainer != null) {
                // This is the height the root view has beyond the content container and both bars.
                // For example, root 1920, container 1000, action bar 112 and status bar 50 give
                // 758.
                int heightDiff = contentContainer.getRootView().getHeight() - contentContainer.getHeight() - getActionBarHeight() - getStatusBarHeight();
                View view = getWindow().findViewById(android.R.id.content);
                int contentViewTop = view.getTop();

                LocalBroadcastManager.getInstance(BaseActivity.this);

                // If the content view's top is 0, 758 is reported as the keyboard height. Any
                // difference at or below the top counts as no keyboard.
                if (heightDiff <= contentViewTop) {
                    onKeyboardHidden();
                } else {
                    int keyboardHeight = heightDiff - contentViewTop;
                    onKeyboardShown(keyboardHeight);
                }
            }
        }
    };

    /**
     * An empty hook for subclasses that receives the pixel height worked out by keyboardListener.
     * It can fire on every layout pass while the keyboard is up.
     */
    protected void onKeyboardShown(int keyboardHeight) {
    }

    /**
     * An empty hook that runs on every layout pass that finds no keyboard, so subclasses should
     * expect repeated calls.
     */
    protected void onKeyboardHidden() {
    }
}
