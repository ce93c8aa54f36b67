/*
 * Shows a fixed notice that plans cannot be bought, with text styled by the base fragment's
 * typefaces and an invite button that opens the invite-reward screen through the navigation
 * manager. onCreateView inflates the layout and runs initViews. On tablets initViews runs again on
 * each configuration change against the stored root view.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.primo.mobile.android.app.R;

public class BuyPlanNotSupportedFragment extends BaseFragment {
    public static final String TAG = "k";
    private Button inviteButton;
    /**
     * Kept so onConfigurationChanged can run initViews again on the same view tree.
     */
    private View rootView;


    /**
     * Attaches an empty arguments bundle, so getArguments returns a bundle rather than null.
     */
    public static BuyPlanNotSupportedFragment newInstance() {
        BuyPlanNotSupportedFragment fragment = new BuyPlanNotSupportedFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buy_plan_not_supported, container, false);
        initViews(rootView);

        setActionBarTitle(getString(R.string.title_plans));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes sure no loading indicator stays over the screen.
        LoadingIndicator.hide();
    }

    protected void initViews(View rootView) {

        ((TextView) rootView.findViewById(R.id.rate_buy_plans_title)).setTypeface(mediumTypeface);
        ((TextView) rootView.findViewById(R.id.rate_buy_plans_description)).setTypeface(primaryTypeface);
        ((TextView) rootView.findViewById(R.id.rate_buy_plans_description2)).setTypeface(primaryTypeface);

        inviteButton = (Button) rootView.findViewById(R.id.invite_button);
        inviteButton.setTypeface(boldTypeface);

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read at click time, so the navigation manager is tied to the
                // current host activity.
                NavigationManager.getInstance(getActivity()).showInviteReward();
            }
        });

        // This screen loads nothing, so no loading indicator is kept over it.
        LoadingIndicator.hide();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // on tablets the views are set up again for the new configuration
        if (!getResources().getBoolean(R.bool.isPhone)) {
            initViews(rootView);
        }
    }
}
