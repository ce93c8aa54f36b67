/*
 * Shows the user's linked social sign-in providers as three switches and lets Facebook and Google
 * be linked or unlinked by toggling them. refreshSwitches rebuilds the switch states from the
 * account's social login types. While it does so, ignoreChanges is false, so its own setChecked
 * calls do not start a login or an unlink. A user toggle then disables that switch and hands off
 * to the inherited Facebook login, Google sign-in and unlink flows. A local broadcast receiver,
 * registered in onStart and removed in onStop, reruns refreshSwitches on network-state and
 * user-data reload events, and the resetLoginState override does the same.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.SocialProvider;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.facebook.login.LoginManager;
import com.primo.mobile.android.app.R;

import java.util.Arrays;

public class SocialNetworksFragment extends SocialLoginFragment {

    /**
     * Gate for the switch listeners: they act only while this is true, and refreshSwitches sets it
     * false while it changes checked states itself.
     */
    private boolean ignoreChanges = true;

    private LinearLayout facebookLayout, googleLayout, twitterLayout;
    private Switch facebookSwitch, googleSwitch, twitterSwitch;

    /**
     * Created anew in each onStart; onStop unregisters the current instance so events stop
     * arriving while the fragment is not started.
     */
    private ReloadReceiver reloadReceiver;

    public static SocialNetworksFragment newInstance() {
        SocialNetworksFragment f = new SocialNetworksFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * Sets the inherited linkingAccount flag to true for every instance, before any login can
     * start.
     */
    public SocialNetworksFragment() {
        linkingAccount = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_social_networks, container, false);

        initViews(v);

        setHasOptionsMenu(true);

        setActionBarTitle(getString(R.string.my_account_social_txt));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        reloadReceiver = new ReloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both actions end in refreshSwitches, so a connectivity change updates the row dimming
        // and reloaded user data updates the switch states.
        intentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        intentFilter.addAction("com.primo.mobile.android.app.onUserDataReload");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(reloadReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Guards the case where onStop runs with no receiver created.
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(reloadReceiver);
        }
    }

    protected void initViews(View v) {
        if (v != null) {
            facebookLayout = (LinearLayout) v.findViewById(R.id.facebook_layout);
            googleLayout = (LinearLayout) v.findViewById(R.id.google_layout);
            twitterLayout = (LinearLayout) v.findViewById(R.id.twitter_layout);

            facebookSwitch = (Switch) v.findViewById(R.id.facebook_switch);
            googleSwitch = (Switch) v.findViewById(R.id.google_switch);
            twitterSwitch = (Switch) v.findViewById(R.id.twitter_switch);

            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

            // The switch is disabled at once so a second toggle cannot start another flow; it
            // stays disabled until refreshSwitches runs again, from resetLoginState or a reload
            // broadcast.
            facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (ignoreChanges) {
                        facebookSwitch.setEnabled(false);
                        if (isChecked) {
                            startFacebookLogin();
                        } else {
                            logoutFacebook();
                        }
                    }
                }
            });
            googleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (ignoreChanges) {
                        googleSwitch.setEnabled(false);
                        if (isChecked) {
                            startGoogleLogin();
                        } else {
                            logoutGoogle();
                        }
                    }
                }
            });

            // Runs after the listeners are attached, so without the ignoreChanges gate its initial
            // setChecked calls would start logins.
            refreshSwitches();
        }
    }

    /**
     * Signs out of the Facebook SDK session locally, then asks the parent to unlink Facebook from
     * the account.
     */
    private void logoutFacebook() {
        LoginManager.getInstance().logOut();
        unlinkFacebook();
    }

    private void startFacebookLogin() {
        // Requests only the public profile and email read permissions, with this fragment
        // receiving the login result.
        LoginManager.getInstance().logInWithReadPermissions(SocialNetworksFragment.this, Arrays.asList("public_profile", "email"));
    }

    private void logoutGoogle() {
        unlinkGoogle();
    }

    private void startGoogleLogin() {
        // 4387 identifies the Google sign-in result
        startActivityForResult(googleSignInClient.getSignInIntent(), 4387);
    }

    /**
     * Rebuilds the switch states from account data. Example: social login types [google] leaves
     * Facebook and Twitter off and Google on; an empty list leaves all three off, and a repeated
     * entry just sets the same switch again.
     */
    private void refreshSwitches() {
        facebookSwitch.setEnabled(false);
        googleSwitch.setEnabled(false);
        twitterSwitch.setEnabled(false);

        // Set false so the setChecked calls below do not make the listeners start logins or
        // unlinks.
        ignoreChanges = false;

        // All switches are cleared first because the loop below only turns switches on.
        facebookSwitch.setChecked(false);
        googleSwitch.setChecked(false);
        twitterSwitch.setChecked(false);

        // Requires the account response and its user to be loaded; a null anywhere in this chain
        // throws.
        for (SocialProvider s : AccountManager2.getInstance().getResponse().getUser().getSocialLoginTypes()) {
            switch (s) {
                case facebook:
                    facebookSwitch.setChecked(true);
                    break;
                case google:
                    googleSwitch.setChecked(true);
                    break;
                case twitter:
                    twitterSwitch.setChecked(true);
                    break;
            }
        }

        facebookSwitch.setEnabled(true);
        googleSwitch.setEnabled(true);
        twitterSwitch.setEnabled(true);

        // Restored only after every programmatic change, so later user toggles reach the listeners
        // again.
        ignoreChanges = true;

        updateLayoutsEnabled();
    }

    private void updateLayoutsEnabled() {
        // Skips the update when the fragment is not attached to an activity.
        if (!isAdded())
            return;

        boolean enabled = NetworkUtils.checkConnectivity("SocialNetworksFragment");

        facebookLayout.setEnabled(enabled);
        googleLayout.setEnabled(enabled);
        twitterLayout.setEnabled(enabled);

        // Offline, the rows are disabled and drawn at 40% opacity; online they are fully opaque.
        if (enabled) {
            facebookLayout.setAlpha(1f);
            googleLayout.setAlpha(1f);
            twitterLayout.setAlpha(1f);
        } else {
            facebookLayout.setAlpha(0.4f);
            googleLayout.setAlpha(0.4f);
            twitterLayout.setAlpha(0.4f);
        }
    }

    @Override
    protected void resetLoginState() {
        refreshSwitches();
    }

    private class ReloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                refreshSwitches();
            } else if (intent.getAction().equals("com.primo.mobile.android.app.onUserDataReload")) {
                refreshSwitches();
            }
        }
    }
}
