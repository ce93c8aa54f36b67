/*
 * Displays one fixed tutorial page explaining how rewards work. After inflating its layout, it
 * styles six text views with typefaces from the application singleton. The banner title and the
 * sign-up, invite and unlimited-credit labels are bold, and the description and body text are
 * regular. It keeps no state.
 */
package com.ba.mobile.android.primo.fragments.tutorial;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.primo.mobile.android.app.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class HowPrimoRewardsWorkTutorialFragment extends Fragment {


    private static final String TAG = "a";

    /**
     * Creates the page with an empty argument bundle set before it is attached, so re-creation
     * restores no values.
     */
    public static HowPrimoRewardsWorkTutorialFragment newInstance(int pageNo) {
        HowPrimoRewardsWorkTutorialFragment fragment = new HowPrimoRewardsWorkTutorialFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework rebuilds the fragment through this public no-argument constructor after a
     * configuration change or process restart.
     */
    public HowPrimoRewardsWorkTutorialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_how_primo_rewards_work, container, false);
        bindViews(view);

        return view;
    }

    /**
     * Each of the six ids must be present in the inflated layout. A missing one returns null from
     * findViewById and makes setTypeface throw.
     */
    private void bindViews(View view) {
        Typeface regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        Typeface boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
        PrimoApplication.getInstance().getItalicTypeface();

        TextView bannerTitle = (TextView) view.findViewById(R.id.make_reward_title);
        bannerTitle.setTypeface(boldTypeface);
        TextView desc = (TextView) view.findViewById(R.id.make_reward_desc);
        desc.setTypeface(regularTypeface);
        TextView text = (TextView) view.findViewById(R.id.make_reward_text);
        text.setTypeface(regularTypeface);
        TextView signUp = (TextView) view.findViewById(R.id.sign_up);
        signUp.setTypeface(boldTypeface);
        TextView invite = (TextView) view.findViewById(R.id.invite);
        invite.setTypeface(boldTypeface);
        TextView unlimited = (TextView) view.findViewById(R.id.unlimited_credit);
        unlimited.setTypeface(boldTypeface);

    }
}
