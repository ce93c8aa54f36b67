package com.belmelio.datarewards.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import com.belmelio.datarewards.AppResources;
import com.belmelio.datarewards.AuthMode;
import com.belmelio.datarewards.DataRewardsModule;
import com.belmelio.datarewards.SdkEventMessage;
import com.belmelio.datarewards.util.AppUtil;
import com.belmelio.datarewards.util.SessionUtil;
import com.belmelio.sdk.core.log.Logger;
import com.belmelio.zero.ZeroManager;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import simplifii.framework.activity.BaseActivity;
import simplifii.framework.util.Preferences;

/**
 * Initial Activity that appears when a user opens the associated app.
 *
 */
public class SplashActivity extends BaseActivity {


    /**
     * Static, so a successful check runs once per process. A failed check leaves it false, and the
     * next creation checks again.
     */
    private static boolean themeVerified;

    /**
     * Restarts the SplashActivity in a new task and finishes the calling activity.
     *
     * @param activity The activity that starts the SplashActivity.
     * @param data     Optional data to be passed.
     */
    public static void start(final Activity activity, final Bundle data) {
        final Intent intent = new Intent(activity, SplashActivity.class);
        // Clearing the task removes the calling screens, so Back does not return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A given bundle is changed in place; EXTRA_RESTART is added to the caller's own object.
        final Bundle bundle = data == null ? new Bundle() : data;
        // onCreate reads this flag to skip the "start" event on restarts.
        bundle.putBoolean("EXTRA_RESTART", true);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Finds a styleable integer array by its name.
     *
     * @param name The name to use for the lookup.
     * @return The array.
     */
    private int[] findIntArray(final String name) {
        // Looks up a field of the styleable class by name through reflection. If no field matches,
        // the result is null.
        for (final Field f: AppResources.styleable.class.getDeclaredFields()) {
            if (name.equals(f.getName())) {
                try {
                    return (int[])f.get(AppResources.styleable.class);
                }
                catch (IllegalAccessException e) {
                    // Should not happen, do nothing
                }
            }
        }
        return null;
    }

    /**
     * Verifies if the theme is properly applied.
     */
    private void verifyTheme() {
        if (!themeVerified) {
            final Resources.Theme theme = getTheme();
            final Resources resources = getResources();
            final TypedValue typedValue = new TypedValue();
            // Every attribute in the "DataRewards" styleable must resolve in the current theme.
            // The first one that does not shows an error and finishes the activity.
            for (int attr: findIntArray("DataRewards")) {
                final String name = resources.getResourceEntryName(attr);
                if (!theme.resolveAttribute(attr, typedValue, true)) {
                    showThemeError(name);
                    return;
                }
            }
            themeVerified = true;
        }
    }

    /**
     * Shows an error when the theme could not be verified.
     *
     * @param name The missing attribute name.
     */
    private void showThemeError(final String name) {
        // The toast is wrapped so that finish() below still runs if showing it throws.
        try {
            Toast.makeText(this, "Attribute undefined: \"" + name + "\". Did you apply the correct theme?", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            // Do nothing
        }

        finish();
    }

    /**
     * Shows a dialog indicating that the SDK initialization has failed.
     */
    private void showInitError() {
        AppUtil.createDialog(this, getString(AppResources.string.error_msg_initialization, "MDN not found."), getString(AppResources.string.app_name), false, getString(android.R.string.ok),
                null, new AppUtil.DialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int whichButton) {
                        finish(); // Finish the activity
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int whichButton) {
                        finish(); // Finish the activity
                    }
                }).show();
    }
    /**
     * Loads the first real activity.
     */
    protected void routeNext() {
        // hasSdkFailed shows the init dialog itself when it returns true. The order is: the login
        // screen if login is required, then Home if initialized, then the failure path.
        if (!hasSdkFailed()) {
            boolean isLoggedIn = Preferences.isUserLoggedIn();
            if(AuthMode.isLoginRequired() && !isLoggedIn){
                startNextActivity(LoginActivity.class);
                finish();
            }else if(DataRewardsModule.isInitialized()){
                Bundle bundle = new Bundle();
                if (getIntent().getExtras() != null)
                    bundle.putBoolean("isFirstLogin",getIntent().getExtras().getBoolean("isFirstLogin", false));
                startNextActivity(bundle,HomeActivity.class);
                finish();
            }else {
                handleInitFailure("Initialization failed");
            }

        }
    }

    /**
     * Handles the failure of the SDK initialization.
     *
     * @param message The error message to show.
     */
    protected void handleInitFailure(final String message) {


        if (!hasSdkFailed()) {

            // When login is required, a message containing "token" sends the user back to login
            // instead of showing a dialog.
            if(AuthMode.isLoginRequired() && message.contains("token"))
            {
                startNextActivity(LoginActivity.class);
                finish();
            }else {
                AppUtil.createDialog(SplashActivity.this, getString(AppResources.string.error_msg_initialization, message), getString(AppResources.string.app_name), false, getString(android.R.string.ok),

                        null, new AppUtil.DialogListener()
                        {
                            @Override
                            public void onPositiveClick(DialogInterface dialog, int whichButton) {
                                finish(); // Finish the activity
                            }

                            @Override
                            public void onNegativeClick(DialogInterface dialog, int whichButton) {
                                finish(); // Finish the activity
                            }}).show();
            }
        }


    }

    /**
     * Indicates whether the SDK has failed to launch.
     *
     * @return True if it has failed, otherwise, false.
     */
    protected boolean hasSdkFailed() {
        // Make sure we cannot proceed if the SDK has failed to run
        if (AuthMode.getMode() == AuthMode.FAILURE.ordinal()) {
            // The mode is stored as an enum ordinal. Every call in failure mode opens another
            // dialog.
            showInitError();
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifyTheme();
        setContentView(AppResources.layout.activity_splash);
        Bundle bundle = getIntent().getExtras();
        // A start counts as fresh when there are no extras or the EXTRA_RESTART flag is missing.
        boolean isFreshStart = bundle == null || !bundle.getBoolean("EXTRA_RESTART", false);
        if (isFreshStart) {
            // Only log a start event when the activity was not restarted through start()
            DataRewardsModule.saveEvent("start", "");
            Logger.debug("rewards_sdk", "App is starting --> create start event");
        }
    }

    /**
     * Handles an incoming {@link SdkEventMessage}.
     *
     * @param message The SdkEventMessage.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final SdkEventMessage message) {
        // Remove the sticky event so that it is not delivered again
        EventBus.getDefault().removeStickyEvent(message);
        // This closes the progress dialog opened in onStart.
        hideProgressDialog();
        if (message.isError()) {
            // Error code 1006 goes to SessionUtil; all other errors take the init-failure path.
            if (message.getErrorCode() == 1006) {
                SessionUtil.handleError(this);
            }
            else {
                handleInitFailure(message.getMessage());
            }
        }
        else {
            routeNext();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before init(true) means a sticky result posted earlier or during init is
        // still delivered to onEvent.
        EventBus.getDefault().register(this);

        // A null result means the module is not set up. The app is relaunched through its launcher
        // intent instead of continuing.
        if (DataRewardsModule.init(true) == null) {
            // It has been detected that DataRewardsModule has not been properly initialized
            Logger.warn("rewards_sdk", this.getClass().getSimpleName() + " was called without the SDK being properly initialized -> terminating and re-launching the app");
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        }
        else {
            ZeroManager.start();
            // The dialog stays open until onEvent or onStop hides it.
            showProgressDialog();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so events reach only a started activity.
        EventBus.getDefault().unregister(this);
        hideProgressDialog();
    }




}
