/*
 * Backs the lock screen setting with a single switch whose state is saved to user preferences.
 * Turning it on or off writes the lock screen, banner and user-set flags together and records an
 * analytics flag event. A local broadcast receiver, active from onCreate to onDestroy, turns the
 * option off and unchecks the switch when a draw-over-other-apps permission result says it was not
 * granted.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

/* Represents the lock screen settings screen */
public class LockScreenSettingsFragment extends BaseFragment {

    private Switch lockScreenSwitch;
    /**
     * Registered in onCreate and removed in onDestroy, so it outlives each view; this is why the
     * switch is null-checked before use.
     */
    private OverlayPermissionReceiver overlayReceiver;

    public static LockScreenSettingsFragment newInstance() {
        LockScreenSettingsFragment fragment = new LockScreenSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lock_screen_settings, container, false);

        // set up the lock screen switch
        setupSwitch(rootView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayReceiver = new OverlayPermissionReceiver();

        // register to receive the result of requesting permission to draw over other apps
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onPermissionDrawOverlaysGrandted");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(overlayReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (overlayReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(overlayReceiver);
        }
    }

    // sets up the lock screen switch and sets its current state
    // from the saved user preference
    private void setupSwitch(View root) {

        setActionBarTitle(getString(R.string.title_lock_screen_setting));

        lockScreenSwitch = (Switch) root.findViewById(R.id.switch_lock_screen);
        // The checked state is set before the listener is attached, so restoring the saved value
        // does not write preferences or send an event.
        lockScreenSwitch.setChecked(UserPreferences.getInstance().isLockScreenEnabled());
        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // All three preferences follow the switch together; the user-set flag records that
                // the value came from the user.
                UserPreferences.getInstance().setLockScreenOption(isChecked);
                UserPreferences.getInstance().setBannerOption(isChecked);
                UserPreferences.getInstance().setLockScreenUserSetValue(isChecked);

                //event tracking
                AnalyticsTracker.getInstance().trackFlagEvent("Set \"Enable lock screen\"", "Show ads on lock screen to earn free credits", isChecked);
            }
        });
    }

    private class OverlayPermissionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.primo.mobile.android.app.onPermissionDrawOverlaysGrandted")) {

                // A missing extra counts as not granted; a granted result does nothing.
                if (!intent.getBooleanExtra("com.primo.mobile.android.app.keyPermissionDrawOverlaysGrandted", false)) {
                    // The preference is cleared even when the fragment is not added, so a denied
                    // permission always turns the option off.
                    UserPreferences.getInstance().setLockScreenOption(false);

                    if (isAdded()) {
                        // Posts the UI change to the main thread; getActivity is used only after
                        // the isAdded check.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(lockScreenSwitch != null) {
                                    // If the switch was on, unchecking it fires the change
                                    // listener, which also writes the banner and user-set flags as
                                    // false and tracks the event.
                                    lockScreenSwitch.setChecked(false);
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
