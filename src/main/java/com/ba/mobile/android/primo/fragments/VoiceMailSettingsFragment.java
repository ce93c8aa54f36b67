/*
 * Shows voicemail settings: a row that opens the greetings screen, and a switch that turns
 * forwarding of voicemail to email on or off. Turning the switch on when the loaded account user
 * has a null or empty email opens a confirm dialog that offers the email editor. Otherwise each
 * toggle sends the new state through updatePinlessAccountForwardToEmail and shows any error
 * message as a toast. Both rows are enabled and fully opaque only while NetworkUtils reports
 * connectivity. This is checked after the views are built, on onStart, and on each network-state
 * broadcast received between onStart and onStop.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.Locale;

public class VoiceMailSettingsFragment extends BaseFragment implements MarkerListener {
    /**
     * Both rows are kept as fields so refreshEnabledState can enable or dim them later.
     */
    private LinearLayout greetingsLayout;
    private LinearLayout forwardToEmailLayout;
    /**
     * Recreated on each onStart and unregistered in onStop.
     */
    private BroadcastReceiver networkReceiver;

    /**
     * Sets an empty arguments bundle; nothing in this class reads arguments.
     */
    public static VoiceMailSettingsFragment newInstance() {
        VoiceMailSettingsFragment fragment = new VoiceMailSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VoiceMailSettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_voice_mail_settings, container, false);
        initViews(rootView);
        setHasOptionsMenu(true);
        // setActionBarTitle passes the title to ActionBarHelper together with the DismissListener
        // captured in BaseFragment.onCreate.
        setActionBarTitle(getString(R.string.title_vm_settings));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        networkReceiver = new VoiceMailNetworkReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        networkFilter.addAction("com.primo.mobile.android.app.onUserDataReload");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, networkFilter);
        // Connectivity is checked again on each start, because broadcasts sent while the fragment
        // was stopped were not received.
        refreshEnabledState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (networkReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Does nothing for a null root. Each of the six views is used without a null check, so all
     * must exist in the layout.
     */
    protected void initViews(View rootView) {
        if (rootView != null) {

            greetingsLayout = (LinearLayout) rootView.findViewById(R.id.greetings_layout);
            forwardToEmailLayout = (LinearLayout) rootView.findViewById(R.id.forward_to_email_layout);
            TextView greetingsTextView = (TextView) rootView.findViewById(R.id.greetings_title_txt);

            TextView forwardTextView = (TextView) rootView.findViewById(R.id.forward_title_txt);
            ImageView imgGreetingsNav = (ImageView) rootView.findViewById(R.id.img_gree_nav);
            Switch switchForward = (Switch) rootView.findViewById(R.id.switch_forward);
            // In right-to-left locales the navigation arrow is turned 180 degrees.
            if (RtlLocales.isRtl(Locale.getDefault())) {
                imgGreetingsNav.setRotation(180);
            }
            greetingsTextView.setTypeface(primaryTypeface);
            forwardTextView.setTypeface(primaryTypeface);
            greetingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationManager.getInstance(getActivity()).showVoiceMailGreetings();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Voicemail Greetings");
                }
            });

            forwardToEmailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //DO NOTHING SWITCH IS DOING
                }
            });

            // The switch starts from cached voicemail info when it is loaded, and otherwise keeps
            // its layout default. This runs before the listener is attached, so setting it here
            // sends no server update.
            if (AccountManager2.getInstance().getVoiceMailInfo2() != null) {
                switchForward.setChecked(AccountManager2.getInstance().getVoiceMailInfo2().isVm_email_fwd());
            }
            switchForward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Every toggle is tracked, including ones that end at the email prompt.
                    AnalyticsTracker.getInstance().trackVoiceMailForward(b);
                    if (b) {

                        // The prompt appears only when the response and its user both exist and
                        // the email is null or empty; a missing response or user goes straight to
                        // the server update.
                        if (AccountManager2.getInstance().getResponse() != null &&
                                AccountManager2.getInstance().getResponse().getUser() != null &&
                                (AccountManager2.getInstance().getResponse().getUser().getEmail() == null || AccountManager2.getInstance().getResponse().getUser().getEmail().isEmpty())) {

                            // The dialog's onStart action opens the email editor and the other two
                            // actions do nothing; in every case the switch stays checked and no
                            // update is sent.
                            NavigationManager.getInstance(getActivity()).showConfirmDialog(new TripleActionListener() {
                                @Override
                                public void onStart() {
                                    NavigationManager.getInstance(getActivity()).showEditEmail();
                                    AnalyticsTracker.getInstance().trackEvent("Voicemail Deleted");
                                }

                                @Override
                                public void onStop() {
                                    /* DO NOTHING */
                                }

                                @Override
                                public void onCancel() {
                                    /* DO NOTHING */
                                }
                            }, PrimoApplication.getInstance().getResources().getString(R.string.voice_mail_email_needed_title),
                                    PrimoApplication.getInstance().getResources().getString(R.string.voice_mail_email_question),
                                    PrimoApplication.getInstance().getResources().getString(R.string.voice_mail_email_set_email),
                                    PrimoApplication.getInstance().getResources().getString(R.string.cancel));
                        } else {
                            // Sends true to turn forwarding on; a successful call leaves the UI as
                            // it is.
                            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountForwardToEmail(new ApiCallback() {
                                @Override
                                public void onSuccess(ApiResponse object) {
                                    /*DO NOTHING*/
                                }

                                @Override
                                public void onError(int errorCode, final String errorMessage) {
                                    // The callback can come after the fragment was detached, so
                                    // isAdded is checked before the activity is used. The toast is
                                    // posted to the UI thread.
                                    if (isAdded()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Null or empty messages are skipped instead of
                                                // showing a blank toast.
                                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            }, true);
                        }
                    } else {
                        // Turning the switch off always sends false without any email check, and
                        // an error leaves the switch where the user put it.
                        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountForwardToEmail(new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse object) {
                                /*DO NOTHING*/
                            }

                            @Override
                            public void onError(int errorCode, final String errorMessage) {
                                if (isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }, false);
                    }
                }
            });

            refreshEnabledState();
        }
    }

    /**
     * Does nothing when detached. Example: when checkConnectivity reports offline, both rows are
     * disabled and drawn at alpha 0.4; online, both are enabled at 1.0.
     */
    private void refreshEnabledState() {
        if (!isAdded()) {
            return;
        }
        boolean isConnected = NetworkUtils.checkConnectivity("VoiceMailSettingsFragment");
        greetingsLayout.setEnabled(isConnected);
        forwardToEmailLayout.setEnabled(isConnected);
        if (isConnected) {
            greetingsLayout.setAlpha(1.0F);
            forwardToEmailLayout.setAlpha(1.0F);
        } else {
            greetingsLayout.setAlpha(0.4F);
            forwardToEmailLayout.setAlpha(0.4F);
        }

    }

    /**
     * Acts only on the network-state action; any other received action is ignored.
     */
    private class VoiceMailNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                refreshEnabledState();
            }
        }
    }
}
