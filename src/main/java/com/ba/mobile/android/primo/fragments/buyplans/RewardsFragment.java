/*
 * Builds the rewards screen, which fills the invite and discount texts with reward values from
 * AccountManager2. When either reward type is not stored yet, the screen shows default invite text
 * or hides the discount row, asks for an account refresh, and updates the view in the success
 * callback. Tapping the lock-screen reward first checks that the user's birthday and gender are
 * set. If one is missing, a dialog opens with this fragment as its BooleanCallback, and onResult
 * carries on with the recorded pending action. Banner ads are requested only for non-paying users
 * when the fragment becomes visible.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.api.account2.Reward;
import com.ba.mobile.android.primo.callback.BooleanCallback;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.facebook.ads.NativeAdsManager;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class RewardsFragment extends BaseFragment implements View.OnClickListener, BooleanCallback {

    private RelativeLayout rewardFreeMinutes, rewardLockScreen, rewardInviteFriends, rewardDiscount;
    private List<Reward> rewards = new ArrayList<Reward>();
    private LinearLayout bannerContainer;
    /**
     * Holds -1 until the lock-screen row is tapped, then 1. onResult opens lock-screen setup only
     * when the value is 1.
     */
    private int pendingAction = -1;

    /**
     * Attaches an empty arguments bundle, so any later getArguments() call returns a bundle and
     * not null.
     */
    public static RewardsFragment newInstance() {
        RewardsFragment fragment = new RewardsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        setHasOptionsMenu(true);
        initViews(view);

        return view;
    }

    public void initViews(View view) {
        // Loaded from the application here rather than taken from the inherited fields, which come
        // from the same getters.
        Typeface regular = PrimoApplication.getInstance().getRegularTypeface();
        Typeface light = PrimoApplication.getInstance().getLightTypeface();


        rewardDiscount = (RelativeLayout) view.findViewById(R.id.reward_discount);
        rewardDiscount.setOnClickListener(this);

        TextView txtEarnTitle = (TextView) view.findViewById(R.id.earn_title);
        txtEarnTitle.setTypeface(regular);

        TextView enableLockTitle = (TextView) view.findViewById(R.id.enable_lock_title);
        enableLockTitle.setTypeface(regular);

        TextView inviteFriendsTitle = (TextView) view.findViewById(R.id.invite_friends_title);
        inviteFriendsTitle.setTypeface(regular);

        TextView txtDiscountTitle = (TextView) view.findViewById(R.id.discount_title);
        txtDiscountTitle.setTypeface(regular);

        TextView txtEarn = (TextView) view.findViewById(R.id.earn_txt);
        txtEarn.setTypeface(light);

        TextView txtEnableLock = (TextView) view.findViewById(R.id.enable_lock_txt);
        txtEnableLock.setTypeface(light);

        final TextView txtInviteFriends = (TextView) view.findViewById(R.id.invite_friends_txt);
        txtInviteFriends.setTypeface(light);

        String type = AccountManager2.getInstance().getReferralRewardType();
        int value = AccountManager2.getInstance().getReferralRewardValue();
        // A null type means the account info has not been loaded. With the defaults,
        // txt_earn_invite is formatted with 20 and "minutes".
        if (type == null) {
            // Show default reward text until the account info has been refreshed
            type = "minutes";
            value = 20;
            // The callback can arrive after the view is gone, so isAdded() guards getString(). On
            // error, or if the refreshed type is still null, the default text stays.
            AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {
                @Override
                public void onSuccess(boolean success) {
                    String typeRefresh = AccountManager2.getInstance().getReferralRewardType();
                    int valueRefresh = AccountManager2.getInstance().getReferralRewardValue();
                    if (typeRefresh != null && isAdded()) {
                        String description = getString(R.string.txt_earn_invite, valueRefresh, typeRefresh);
                        txtInviteFriends.setText(description);
                    }
                }

                @Override
                public void onError(String message) {
                }
            });
        }

        // Formats whichever pair is current, the stored reward or the defaults set above.
        txtInviteFriends.setText(getString(R.string.txt_earn_invite, value, type));

        final TextView txtDiscount10 = (TextView) view.findViewById(R.id.discount_txt);
        txtDiscount10.setTypeface(light);

        // Reuses type for the sub10 discount reward. This check is separate from the invite one,
        // so both can each start their own refresh.
        type = AccountManager2.getInstance().getSub10RewardType();
        final int val = AccountManager2.getInstance().getSub10RewardValue();
        // Unlike the invite text, there is no default here: the row stays hidden until a refreshed
        // type arrives.
        if (type == null) {
            // Hide the discount until the account info has been refreshed
            rewardDiscount.setVisibility(View.GONE);
            AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {

                @Override
                public void onError(String message) {
                }

                @Override
                public void onSuccess(boolean success) {
                    String typeRefresh = AccountManager2.getInstance().getSub10RewardType();
                    int valueRefresh = AccountManager2.getInstance().getSub10RewardValue();
                    if (typeRefresh != null && isAdded()) {
                        // The row reappears only on a successful refresh with a non-null type.
                        // onError leaves it hidden.
                        rewardDiscount.setVisibility(View.VISIBLE);
                        String description = getString(R.string.txt_discount_desc, valueRefresh, typeRefresh);
                        txtDiscount10.setText(description);
                    }
                }
            });
        } else {
            rewardDiscount.setVisibility(View.VISIBLE);
            txtDiscount10.setText(getString(R.string.txt_discount_desc, val, type));
        }

        rewardFreeMinutes = (RelativeLayout) view.findViewById(R.id.reward_free_minutes);
        rewardFreeMinutes.setOnClickListener(this);
        rewardLockScreen = (RelativeLayout) view.findViewById(R.id.reward_lock_screen);
        rewardLockScreen.setOnClickListener(this);
        rewardInviteFriends = (RelativeLayout) view.findViewById(R.id.reward_invite_friends);
        rewardInviteFriends.setOnClickListener(this);

        // Kept hidden here. AdManager is given this container in onFragmentVisible.
        bannerContainer = (LinearLayout) view.findViewById(R.id.banner_container);
        bannerContainer.setVisibility(View.GONE);

    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        // Paying users, or a fragment that is not attached, get no ad request at all.
        if (!UserPreferences.getInstance().isPayingUser() && isAdded()) {
            AdManager.getInstance().setCurrentScreen("RewardsFragment");

            new NativeAdsManager(getActivity(), "FACEBOOK_PLACEMENT_ID", 8);
            AdManager.getInstance().showScreenAd(bannerContainer, "RewardsFragment");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rewards.clear();
    }

    @Override
    public void onClick(View v) {
        // Only the discount, invite and lock-screen rows have cases. A tap on reward_free_minutes
        // reaches no branch and does nothing.
        switch (v.getId()) {
            case R.id.reward_discount:
                openSubscription();
                break;
            case R.id.reward_invite_friends:
                openInvite();
                break;
            case R.id.reward_lock_screen:
                // Recorded before the check, so if a details dialog opens, onResult knows what to
                // resume once it completes.
                pendingAction = 1;
                if(checkUserDetails()){
                    openLockScreenSetup();
                }
                break;
        }
    }


    @Override
    public void onResult(boolean completed) {
        if (!completed || !isAdded())
            return;

        if (!checkUserDetails())
            return;

        if (pendingAction == 1){
            openLockScreenSetup();
        }
    }

    /**
     * Returns true when the birthday is non-empty and the gender is "F" or "M" in any case.
     * Otherwise it shows the dialog for the first missing item, birthday before gender, with this
     * fragment as its callback, and returns false.
     */
    private boolean checkUserDetails() {
        String dob = AccountManager2.getInstance().getResponse().getUser().getBirthday();
        String gender = AccountManager2.getInstance().getResponse().getUser().getGender();
        if (dob == null || dob.isEmpty()) {
            NavigationManager.getInstance(getActivity()).showBirthdayDialog(this);
            AnalyticsTracker.getInstance().trackEvent("Tapped Birthday");
        } else if (gender == null || !(gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("M"))) {
            NavigationManager.getInstance(getActivity()).showGenderSelectDialog(this);
            AnalyticsTracker.getInstance().trackEvent("Tapped Gender");
        }
        else
            return true;

        return false;
    }

    void openLockScreenSetup() {
        NavigationManager.getInstance(getActivity()).showLockScreenSettings();
    }

    private void openInvite() {
        NavigationManager.getInstance(getActivity()).showInviteReward();
    }

    /**
     * Any exception here, for example Uri.parse throwing on a null subscription URL, is logged
     * instead of thrown, so the tap does nothing.
     */
    private void openSubscription() {

        try {
            PrimoApplication.getInstance().startIntent(getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(UserPreferences.getInstance().getUrlSubs10())));
        } catch (Exception ex) {
            LogManager.getInstance().logWithCodeError(1, -1, "RewardsFragment", "openSubscription", ex);
        }
    }
}
