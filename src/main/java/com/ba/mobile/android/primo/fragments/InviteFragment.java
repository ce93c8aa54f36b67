/*
 * Shows a referral invite screen that states what reward the user and a friend get, and starts a
 * referral when the invite button is tapped. onCreateView reads the cached reward type and value
 * from the account manager. If the type is missing, it fetches the reward triggers, and when they
 * arrive setupViews runs again on the same root view. sendInvite either requests a referral token
 * and hands it to the invite helper for sharing, or shows a tracking-permission dialog when user
 * properties are not allowed. A local broadcast receiver, registered in onStart and removed in
 * onStop, keeps the invite button enabled state in step with connectivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amplitude.api.Amplitude;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.ActionBarHelper;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.primo.mobile.android.app.R;

public class InviteFragment extends BaseFragment {

    private LinearLayout inviteTextLayout;
    private TextView inviteTitle;
    private TextView inviteYouMessage;
    private TextView skipText;
    private Button inviteButton;
    /**
     * Built in onCreate from the host activity; it reads the launch intent's link parameters and
     * later shares the invite once a referral token is known.
     */
    private com.ba.mobile.android.primo.util2.InviteHelper referralManager;
    /**
     * A null type means the reward is not known yet; it decides whether the reward message is
     * visible and whether onCreateView starts a fetch.
     */
    private String rewardType = null;
    private int rewardValue;

    private NetworkStateReceiver networkReceiver;
    private ProgressBar progressBar;


    public static InviteFragment newInstance() {
        InviteFragment fragment = new InviteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the host activity, so it runs in onCreate; handleBranchParams is given the
        // activity's current launch intent.
        referralManager = new com.ba.mobile.android.primo.util2.InviteHelper(getActivity());
        referralManager.handleBranchParams(getActivity().getIntent());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_invite, container, false);

        // The cached values are read before setupViews so that the first binding already reflects
        // a known reward; the fetch below runs only when no type is cached.
        rewardType = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getReferralRewardType();
        rewardValue = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getReferralRewardValue();

        if (rewardType==null) {
            loadRewardTriggers(root);
        }

        setupViews(root);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // register for connection state change
        networkReceiver = new NetworkStateReceiver();
        // A new receiver is made on every start and removed in onStop, so button updates only
        // arrive while the fragment is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister for connection state change
        if (networkReceiver != null) {
            // The null check covers a stop with no earlier start; this pairs with the registration
            // in onStart.
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden only while this screen is resumed; onPause shows it again for
        // the next screen.
        ActionBarHelper.getInstance(getActivity()).hideActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBarHelper.getInstance(getActivity()).showActionBar();
    }

    public void sendInvite() {
        // The spinner is shown before the branch; the denied branch hides it at once, and the
        // referral callbacks hide it when the request ends.
        setProgressVisibility(View.VISIBLE);

        if (AccountManager2.getInstance().isUserPropertiesAllowed()) {

            // Copies the current permission into the analytics SDK opt-out flag before the
            // referral request is made.
            Amplitude.getInstance().setOptOut(!AccountManager2.getInstance().isUserPropertiesAllowed());

            // The referral token in the response is what gets shared; the reward value and type
            // are the fields already set when the callback runs.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().initiateReferral(new com.ba.mobile.android.primo.api.account.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The success response is cast directly to a referral response; a different
                    // type would throw here.
                    com.ba.mobile.android.primo.api.account3.ReferralResponse referralResponse = (com.ba.mobile.android.primo.api.account3.ReferralResponse) response;

                    referralManager.shareInvite(referralResponse.getReferral_token(), rewardValue, rewardType);

                    AnalyticsTracker.getInstance().trackEvent("Contact - Invite to Primo");
                    EventTracker.getInstance().trackEvent("Contact - Invite to Primo");
                    AnalyticsTracker.getInstance().onIntEvent("Number of Friends Invite Initiated", 1);

                    // The callback can arrive after the fragment is detached; getString,
                    // getActivity and navigation need a host, so those steps run only while it is
                    // added.
                    if (isAdded()) {

                        setProgressVisibility(View.GONE);

                        // The dialog text formats the reward, for example value 20 and type
                        // "minutes" from the fallback in loadRewardTriggers.
                        NavigationManager.getInstance(getActivity()).showCustomDialog(null, getString(R.string.invite_dlg_title), getString(R.string.invite_dlg_txt, rewardValue, rewardType), null, null);

                        navigateBack();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (isAdded()) {
                        setProgressVisibility(View.GONE);
                    }
                    showToast(message);
                }
            });
        } else {
            //Hide progress
            setProgressVisibility(View.GONE);

            // This is the same opt-out sync as the allowed branch, done here after the spinner has
            // been hidden.
            Amplitude.getInstance().setOptOut(!AccountManager2.getInstance().isUserPropertiesAllowed());

            if (isAdded()) {
                // Only the first action closes the dialog. The second and cancel do nothing
                // here.
                NavigationManager.getInstance(getActivity()).showCustomDialog(new TripleActionListener() {
                    @Override
                    public void onStart() {
                        NavigationManager.getInstance(getActivity()).setDialogVisible(false);
                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }, getString(R.string.dialog_txt_user_tracking_disable), getString(R.string.dialog_txt_disable_tracking_required), getString(R.string.dialog_btn_review_txt), getString(R.string.cancel));
            }
        }
    }

    public void setupViews(View root) {
        //Progress Bar
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        // The progress bar is first found here, so earlier calls to setProgressVisibility do
        // nothing.
        setProgressVisibility(View.GONE);

        inviteTextLayout = (LinearLayout) root.findViewById(R.id.invite_text_layout);
        inviteTextLayout.setVisibility(View.VISIBLE);
        ImageView inviteImage = (ImageView) root.findViewById(R.id.invite);

        inviteTitle = (TextView) root.findViewById(R.id.invite_title);
        inviteTitle.setTypeface(boldTypeface);

        TextView inviteYouLabel = (TextView) root.findViewById(R.id.invite_you_label);
        inviteYouLabel.setTypeface(boldTypeface);
        inviteYouMessage = (TextView) root.findViewById(R.id.invite_you_message);
        inviteYouMessage.setTypeface(primaryTypeface);

        // INVISIBLE keeps the message's layout space, so the screen does not shift when a fetched
        // reward later makes it visible.
        if (rewardType==null) {
            inviteYouMessage.setVisibility(View.INVISIBLE);
        } else {
            inviteYouMessage.setVisibility(View.VISIBLE);
        }
        // The text is set whether or not the message is visible; for example, with value 20 and
        // type "minutes", both are formatted into the template after the receive label.
        inviteYouMessage.setText(getString(R.string.invite_fragment_receive) + " " + getString(R.string.invite_txt_you_message, rewardValue, rewardType));

        TextView inviteFootNote = (TextView) root.findViewById(R.id.invite_footnote);
        inviteFootNote.setTypeface(primaryTypeface);

        TextView inviteFootNote2 = (TextView) root.findViewById(R.id.invite_footnote2);
        inviteFootNote2.setTypeface(primaryTypeface);

        inviteButton = (Button) root.findViewById(R.id.invite_button);
        inviteButton.setTypeface(mediumTypeface);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });

        skipText = (TextView) root.findViewById(R.id.skip_txt);
        skipText.setTypeface(mediumTypeface);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    navigateBack();
                }
            }
        });

        // The starting state comes from a direct connectivity check; later changes come only
        // through NetworkStateReceiver.
        setInviteButtonEnabled(NetworkUtils.isNetworkConnected());
    }

    private void setInviteButtonEnabled(boolean isEnabled) {
        if (inviteButton != null) {
            inviteButton.setEnabled(isEnabled);
            if (isEnabled) {
                inviteButton.setAlpha(1.0f);
            } else {
                // A disabled button is dimmed to 40% opacity and restored to full when enabled
                // again.
                inviteButton.setAlpha(0.4f);
            }
        }
    }

    /**
     * Fetches reward triggers and, when they arrive, picks the referral reward and rebinds the
     * given root view so the message shows the new values.
     */
    public void loadRewardTriggers(final View view) {

        // When this is called from onCreateView the views are not bound yet, so this and the
        // spinner call do nothing; on a later call they hide the old message while loading.
        if (inviteYouMessage != null) {
            inviteYouMessage.setVisibility(View.INVISIBLE);
        }

        setProgressVisibility(View.VISIBLE);

        //load the rewards
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getRewardTriggers(new com.ba.mobile.android.primo.api.account.ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {

                com.ba.mobile.android.primo.api.account3.RewardResponse rewardResponse = (com.ba.mobile.android.primo.api.account3.RewardResponse) response;
                // The whole response is cached in the account manager before any check, so the
                // early return below still keeps it.
                com.ba.mobile.android.primo.account.AccountManager2.getInstance().setRewards(rewardResponse);

                // With no incomplete-trigger list, the method returns without defaults or a
                // rebind, so rewardType stays null and the message stays invisible.
                if (rewardResponse.getReward_triggers().getIncomplete() == null) {
                    return;
                }

                // These are fallbacks used when the list has no referral entry, for example an
                // incomplete list holding only unrelated rewards gives 20 "minutes".
                rewardType = "minutes";
                rewardValue = 20;

                for (com.ba.mobile.android.primo.api.account2.Reward reward : rewardResponse.getReward_triggers().getIncomplete()) {
                    String name = reward.getRewardName();

                    // The first entry named as either referral side wins, matched without regard
                    // to case; for example, [OTHER, REFERRAL_REFERRED credit 5] gives type
                    // "credit" and value 5.
                    if (name.equalsIgnoreCase("REFERRAL_REFERRER") || name.equalsIgnoreCase("REFERRAL_REFERRED")) {
                        rewardType = reward.getRewardType();
                        rewardValue = reward.getRewardValue();
                        break;
                    }
                }

                if (isAdded()) {
                    // This rebinds the same root view, so its fields, typefaces and listeners are
                    // set again, and with a non-null type the message becomes visible.
                    setupViews(view);
                }
            }

            @Override
            public void onError(int code, String message) {
                // A failed fetch uses the same 20 "minutes" fallback and still rebinds, so the
                // message is shown with the default reward.
                rewardType = "minutes";
                rewardValue = 20;

                if (isAdded()) {
                    setupViews(view);
                }
            }
        });
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                // If the state extra is missing, it defaults to true, which enables the button.
                setInviteButtonEnabled(intent.getBooleanExtra("com.primo.mobile.android.app.networkState", true));
            }
        }
    }

    private void setProgressVisibility(int visibility) {
        // Stays null until setupViews finds the bar, which makes early calls from
        // loadRewardTriggers and sendInvite do nothing.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }
}
