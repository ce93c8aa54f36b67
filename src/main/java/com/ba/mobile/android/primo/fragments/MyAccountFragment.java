/*
 * Builds the account menu screen, where each row opens another screen through NavigationManager
 * and most taps also log an analytics event. Rows that need the network are enabled or dimmed by
 * updateEnabledState, which runs at bind time, in onStart, and on each network-state local
 * broadcast received between onStart and onStop. Presence is handled separately: refreshPresence
 * reads the current SIP status and note on resume and on each presence broadcast received between
 * onResume and onPause. The fragment passes itself to the presence picker, and onPairSelected
 * sends the user's choice back to SipPresenceManager.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.callback.PairSelectionListener;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.Locale;

/**
 * Implements PairSelectionListener so the status row can hand this fragment to the presence picker
 * and receive the selection in onPairSelected.
 */
public class MyAccountFragment extends BaseFragment implements PairSelectionListener, MarkerListener {
    /**
     * Row containers are assigned in bindViews, so they stay null until onCreateView has run;
     * updateEnabledState reads them afterwards.
     */
    private LinearLayout statusLayout;
    private LinearLayout changePasswordLayout;
    private LinearLayout profileLayout;
    private LinearLayout internationalRatesLayout;
    private LinearLayout billingHistoryLayout;
    private LinearLayout callSmsHistoryLayout;
    private LinearLayout helpLayout;
    private LinearLayout privacyLayout;
    private LinearLayout voiceMailSettingsLayout;

    /**
     * Kept as a field, unlike the settings and tutorial rows, because updateEnabledState toggles
     * it.
     */
    private LinearLayout chatBotLayout;

    /**
     * A new instance is created in each onStart and unregistered in onStop, so at most one is
     * registered while the fragment is started.
     */
    private NetworkStateReceiver networkReceiver;

    /**
     * A new instance is created in each onResume and unregistered in onPause, which keeps presence
     * updates limited to the resumed state.
     */
    private PresenceReceiver presenceReceiver;

    private LinearLayout linkedSocialAccountsLayout;

    /**
     * Holds the last status key, taken either from SipPresenceManager in refreshPresence or from
     * the picker in onPairSelected.
     */
    private String presenceMessage;

    /**
     * The note captured by the last refreshPresence call; onPairSelected sends it back as the
     * presence note when the picker returns a null key.
     */
    private String presenceDefault;

    /**
     * Attaches an empty arguments bundle; nothing in this class reads any argument from it.
     */
    public static com.ba.mobile.android.primo.fragments.MyAccountFragment newInstance() {
        com.ba.mobile.android.primo.fragments.MyAccountFragment fragment = new com.ba.mobile.android.primo.fragments.MyAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding happens before the view is returned, so the row fields and click listeners exist
        // before onStart calls updateEnabledState.
        View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        bindViews(rootView);
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_my_account));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration uses the application context's LocalBroadcastManager, and onStop
        // unregisters through the same instance; the two must match for the unregister to take
        // effect.
        networkReceiver = new NetworkStateReceiver();
        LocalBroadcastManager broadcasterNetwork = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        IntentFilter intentFilterNetwork = new IntentFilter();
        intentFilterNetwork.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        broadcasterNetwork.registerReceiver(networkReceiver, intentFilterNetwork);
        // Re-checks connectivity because any network change that happened while the fragment was
        // stopped was missed, since no receiver was registered then.
        updateEnabledState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before the receiver is registered, so the screen starts from the current
        // presence state and later changes come in through the broadcast.
        refreshPresence();
        presenceReceiver = new PresenceReceiver();
        LocalBroadcastManager broadcasterPresence = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
        IntentFilter intentFilterPresence = new IntentFilter();
        intentFilterPresence.addAction("com.primo.mobile.android.app.onMySipPresenceChange");
        broadcasterPresence.registerReceiver(presenceReceiver, intentFilterPresence);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards against a receiver that was never created; after unregistering, the stale
        // reference stays, and onResume replaces it.
        if (presenceReceiver != null) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
            broadcaster.unregisterReceiver(presenceReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same guard as in onPause, paired with the registration in onStart.
        if (networkReceiver != null) {
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
            broadcaster.unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Re-evaluates row enablement whenever the app broadcasts a network-state change.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared against the same string used in the filter in onStart; only
            // that action triggers the re-check.
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                updateEnabledState();
            }
        }
    }
    /**
     * Re-reads the SIP status and note whenever the app broadcasts a change in the user's own
     * presence.
     */
    private class PresenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onMySipPresenceChange")) {
                refreshPresence();
            }
        }
    }


    /**
     * A null view leaves every field unset. Otherwise it looks up the rows, titles and arrow
     * icons, styles them, attaches click handlers, and then applies the initial enabled state.
     */
    protected void bindViews(View view) {
        if (view != null) {
            statusLayout = (LinearLayout) view.findViewById(R.id.status_layout);
            changePasswordLayout = (LinearLayout) view.findViewById(R.id.change_password_layout);
            profileLayout = (LinearLayout) view.findViewById(R.id.profile_layout);
            linkedSocialAccountsLayout = (LinearLayout) view.findViewById(R.id.linked_social_accounts);
            privacyLayout = (LinearLayout) view.findViewById(R.id.privacy_layout);
            internationalRatesLayout = (LinearLayout) view.findViewById(R.id.international_rates_layout);
            billingHistoryLayout = (LinearLayout) view.findViewById(R.id.billing_history_layout);
            callSmsHistoryLayout = (LinearLayout) view.findViewById(R.id.call_sms_history_layout);
            LinearLayout settingsLayout = (LinearLayout) view.findViewById(R.id.settings_layout);
            LinearLayout tutorialLayout = (LinearLayout) view.findViewById(R.id.tutorial_layout);

            chatBotLayout = (LinearLayout) view.findViewById(R.id.chat_bot_layout);

            voiceMailSettingsLayout = (LinearLayout) view.findViewById(R.id.voice_mail_settings_layout);
            // Visibility is decided once, at bind time, from the account's premium voicemail flag;
            // a later change to that flag is shown only after the view is rebuilt.
            if (AccountManager2.getInstance().isPremiumVoiceMail()) {
                voiceMailSettingsLayout.setVisibility(View.VISIBLE);
            } else {
                voiceMailSettingsLayout.setVisibility(View.GONE);
            }
            helpLayout = (LinearLayout) view.findViewById(R.id.help_layout);
            TextView statusTitle = (TextView) view.findViewById(R.id.present_status_title_txt);
            TextView passTitle = (TextView) view.findViewById(R.id.change_password_title_txt);
            TextView rateTitle = (TextView) view.findViewById(R.id.international_rate_title_txt);
            TextView billTitle = (TextView) view.findViewById(R.id.billing_history_title_txt);
            TextView callTitle = (TextView) view.findViewById(R.id.call_sms_title_txt);
            TextView setTitle = (TextView) view.findViewById(R.id.settings_title_txt);
            TextView helpTitle = (TextView) view.findViewById(R.id.help_title_txt);
            TextView profileTitle = (TextView) view.findViewById(R.id.profile_title_txt);
            TextView privacyTitle = (TextView) view.findViewById(R.id.privacy_title_txt);
            TextView vmTitle = (TextView) view.findViewById(R.id.voice_mail_settings_title_txt);
            TextView socialTitle = (TextView) view.findViewById(R.id.social_title_txt);

            ImageView statuseNav = (ImageView) view.findViewById(R.id.img_status_nav);
            ImageView profNav = (ImageView) view.findViewById(R.id.img_prof_nav);
            ImageView passNav = (ImageView) view.findViewById(R.id.img_pass_nav);
            ImageView billNav = (ImageView) view.findViewById(R.id.img_bill_nav);
            ImageView callNav = (ImageView) view.findViewById(R.id.img_call_nav);
            ImageView ratesNav = (ImageView) view.findViewById(R.id.img_rates_nav);
            ImageView settNav = (ImageView) view.findViewById(R.id.img_sett_nav);
            ImageView privNav = (ImageView) view.findViewById(R.id.img_priv_nav);
            ImageView tourNav = (ImageView) view.findViewById(R.id.img_tour_nav);
            ImageView helpNav = (ImageView) view.findViewById(R.id.img_help_nav);
            ImageView vmNav = (ImageView) view.findViewById(R.id.img_vm_nav);
            ImageView socNav = (ImageView) view.findViewById(R.id.img_soc_nav);

            // In right-to-left locales each row's arrow icon is turned 180 degrees so it points in
            // the reading direction.
            if (RtlLocales.isRtl(Locale.getDefault())) {
                statuseNav.setRotation(180);
                profNav.setRotation(180);
                passNav.setRotation(180);
                billNav.setRotation(180);
                callNav.setRotation(180);
                ratesNav.setRotation(180);
                settNav.setRotation(180);
                privNav.setRotation(180);
                tourNav.setRotation(180);
                helpNav.setRotation(180);
                vmNav.setRotation(180);
                socNav.setRotation(180);
            }

            // primaryTypeface is an inherited field; it is applied to every row title.
            statusTitle.setTypeface(primaryTypeface);
            passTitle.setTypeface(primaryTypeface);
            rateTitle.setTypeface(primaryTypeface);
            billTitle.setTypeface(primaryTypeface);
            callTitle.setTypeface(primaryTypeface);
            setTitle.setTypeface(primaryTypeface);
            helpTitle.setTypeface(primaryTypeface);
            profileTitle.setTypeface(primaryTypeface);
            privacyTitle.setTypeface(primaryTypeface);
            vmTitle.setTypeface(primaryTypeface);
            socialTitle.setTypeface(primaryTypeface);

            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only while the messaging service connection is up;
                    // otherwise a long toast is shown. The analytics event below is logged in both
                    // cases.
                    if(SmackConnection.getInstance().isServiceConnected()) {
                        NavigationManager.getInstance(getActivity()).showPresenceStatus((PairSelectionListener) MyAccountFragment.this);
                    } else {
                        Context context = PrimoApplication.getInstance().getApplicationContext();
                        Toast.makeText(context, PrimoApplication.getInstance().getApplicationContext().getText(R.string.service_not_available),
                                Toast.LENGTH_LONG).show();
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped Status");
                }
            });

            profileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationManager.getInstance(getActivity()).showProfile();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Profile");
                }
            });

            linkedSocialAccountsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationManager.getInstance(getActivity()).showSocialNetworks();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Social Networks");
                }
            });

            // Unlike most rows, a tap here while offline does nothing at all, and no analytics
            // event is logged.
            changePasswordLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkConnected()) {
                        NavigationManager.getInstance(getActivity()).showChangePassword(true);
                    }
                }
            });

            privacyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationManager.getInstance(getActivity()).showPrivacy();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Privacy");
                }
            });

            internationalRatesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked again at tap time with isNetworkConnected,
                    // separately from the checkConnectivity result that drives the enabled state.
                    // The event is logged whether or not navigation happens.
                    if (NetworkUtils.isNetworkConnected()) {
                        NavigationManager.getInstance(getActivity()).showInternationalRates();
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped International Rates");
                }
            });
            billingHistoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isNetworkConnected()) {
                        NavigationManager.getInstance(getActivity()).showTransactionHistory();
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped Billing History");
                }
            });
            callSmsHistoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isNetworkConnected()) {
                        NavigationManager.getInstance(getActivity()).showCallingHistory();
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped Call & SMS History");
                }
            });
            // Settings and tutorial are locals and updateEnabledState never touches them, so these
            // two rows stay enabled and fully opaque while offline.
            settingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationManager.getInstance(getActivity()).showSettings();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Settings");
                }
            });
            voiceMailSettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationManager.getInstance(getActivity()).showVoiceMailSettings();
                    AnalyticsTracker.getInstance().trackEvent("Tapped Voicemail Settings");
                }
            });
            tutorialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The isAdded guard prevents broadcasting from a detached fragment. The
                    // tutorial itself is shown by whatever receiver listens for this action with
                    // the showTutorial extra set to true.
                    if (isAdded()) {
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext());
                        broadcaster.sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.showTutorial")
                                .putExtra("showTutorial", true));
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped Quick Tour");
                }
            });
            chatBotLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the chat URL stored in user preferences, or a built-in fallback address
                    // only when the stored value is null. No analytics event is logged for this
                    // row.
                    NavigationManager.getInstance(getActivity()).showWebPageViewer(
                            UserPreferences.getInstance().getUrlChatBot() == null ? "https://chat-support.example/chat/" : UserPreferences.getInstance().getUrlChatBot(),
                            getString(R.string.chat_bot_title), true);
                }
            });
            helpLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Navigation to the help screen happens only when connected, but the event is
                    // logged either way.
                    if (NetworkUtils.isNetworkConnected()) {
                        NavigationManager.getInstance(getActivity()).showZendeskFragment();
                    }
                    AnalyticsTracker.getInstance().trackEvent("Tapped Help");
                }
            });

            // Sets the initial enabled state once the listeners are attached; onStart and network
            // broadcasts update it later.
            updateEnabledState();
        }
    }

    /**
     * Applies one connectivity result to the eleven network-dependent rows, both the enabled flag
     * and the alpha, so disabled rows also look dimmed. It does nothing when the fragment is not
     * attached to an activity.
     */
    private void updateEnabledState() {
        if (!isAdded()) {
            return;
        }

        // The argument is this class's name; the boolean result decides both the enabled flags and
        // the alpha values below.
        boolean networkAvailable = NetworkUtils.checkConnectivity("MyAccountFragment");

        statusLayout.setEnabled(networkAvailable);
        changePasswordLayout.setEnabled(networkAvailable);
        profileLayout.setEnabled(networkAvailable);
        privacyLayout.setEnabled(networkAvailable);
        internationalRatesLayout.setEnabled(networkAvailable);
        billingHistoryLayout.setEnabled(networkAvailable);
        callSmsHistoryLayout.setEnabled(networkAvailable);
        helpLayout.setEnabled(networkAvailable);
        voiceMailSettingsLayout.setEnabled(networkAvailable);
        linkedSocialAccountsLayout.setEnabled(networkAvailable);
        chatBotLayout.setEnabled(networkAvailable);

        // Full opacity when online and 0.4 when offline; this dimming is the only visual signal
        // that a row is unavailable.
        if(networkAvailable) {
            statusLayout.setAlpha(1.0f);
            changePasswordLayout.setAlpha(1.0f);
            profileLayout.setAlpha(1.0f);
            privacyLayout.setAlpha(1.0f);
            internationalRatesLayout.setAlpha(1.0f);
            billingHistoryLayout.setAlpha(1.0f);
            callSmsHistoryLayout.setAlpha(1.0f);
            helpLayout.setAlpha(1.0f);
            voiceMailSettingsLayout.setAlpha(1.0f);
            linkedSocialAccountsLayout.setAlpha(1.0f);
            chatBotLayout.setAlpha(1.0f);
        } else {
            statusLayout.setAlpha(0.4f);
            changePasswordLayout.setAlpha(0.4f);
            profileLayout.setAlpha(0.4f);
            privacyLayout.setAlpha(0.4f);
            internationalRatesLayout.setAlpha(0.4f);
            billingHistoryLayout.setAlpha(0.4f);
            callSmsHistoryLayout.setAlpha(0.4f);
            helpLayout.setAlpha(0.4f);
            voiceMailSettingsLayout.setAlpha(0.4f);
            linkedSocialAccountsLayout.setAlpha(0.4f);
            chatBotLayout.setAlpha(0.4f);
        }
    }

    private void setPresenceMessage(String presenceMessage) {
        this.presenceMessage = presenceMessage;
    }


    @Override
    public void onPairSelected(String pairKey, String pairValue) {
        if (pairKey != null) {
            setPresenceMessage(pairKey);
            SipPresenceManager.getInstance().setPresenceStatus(pairKey);
        } else {
            SipPresenceManager.getInstance().setPresenceNote(presenceDefault);
        }
    }

    /**
     * Reads the current status and note from SipPresenceManager into the fields used by
     * onPairSelected, then asks for fresh account info when no user is cached. It returns early
     * when the fragment is not attached.
     */
    private void refreshPresence() {
        if (!isAdded()) {
            return;
        }
        setPresenceMessage(presenceMessage = SipPresenceManager.getInstance().getSipStatus());
        presenceDefault = SipPresenceManager.getInstance().getSipNote();
        // A null profile and a profile without a user are handled alike: both trigger the refresh
        // below.
        AccountProfile acp = AccountManager2.getInstance().getResponse();
        // no cached user yet, so fetch the account info
        if ((acp != null ? acp.getUser() : null) == null) {
            // The callback is null, so this method is not told when the fetch finishes and does
            // not itself apply the result to the screen.
            AccountManager2.getInstance().refreshAccountInfo((SuccessErrorCallback) null);
        }
    }
}
