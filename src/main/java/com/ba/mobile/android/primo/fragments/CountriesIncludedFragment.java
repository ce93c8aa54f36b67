/*
 * Lists the countries included in rate plans in a RecyclerView below a bold header row. setupViews
 * binds the header and list, then calls loadCountries. loadCountries shows the spinner and asks
 * PlanCatalog to call back once rate plans are ready. onPrimary fills the list from
 * getCountryPlans, and onSecondary only hides the spinner. On a configuration change where the
 * isPhone resource is false, setupViews runs again on the stored root view, which reloads the
 * list.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.adapter.CountryIncludeAdapter;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.primo.mobile.android.app.R;

public class CountriesIncludedFragment extends BaseFragment {
    public static final String TAG = "r";
    private RecyclerView countriesList;
    private ProgressBar progressBar;
    /**
     * Kept so onConfigurationChanged can bind the views again without inflating the layout a
     * second time.
     */
    private View rootView;

    public static CountriesIncludedFragment newInstance() {
        CountriesIncludedFragment fragment = new CountriesIncludedFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_countries_included,
                container, false);
        setupViews(rootView);

        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_countries_included));
        return rootView;
    }

    public void setupViews(View contentView) {
        TextView countryTextView = (TextView)contentView.findViewById(R.id.country_included_country_text_view);
        TextView landlineTextView = (TextView)contentView.findViewById(R.id.country_included_landline_text_view);
        TextView mobileTextView = (TextView)contentView.findViewById(R.id.country_included_mobile_text_view);
        TextView internetTextView = (TextView)contentView.findViewById(R.id.country_included_sms_text_view);
        countriesList = (RecyclerView)contentView.findViewById(R.id.countries_included_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        countriesList.setLayoutManager(llm);

        countryTextView.setTypeface(boldTypeface);
        landlineTextView.setTypeface(boldTypeface);
        mobileTextView.setTypeface(boldTypeface);
        internetTextView.setTypeface(boldTypeface);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        loadCountries();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The value depends only on the isPhone bool resource, not on the actual orientation.
        boolean onTabletLandscape = !getResources().getBoolean(R.bool.isPhone);
        if (onTabletLandscape)
        {
            // Re-running setupViews resets the layout manager and starts another loadCountries, so
            // the spinner shows again until plans are ready.
            setupViews(rootView);
        }
    }

    private void loadCountries()
    {
        progressBar.setVisibility(View.VISIBLE);
        PlanCatalog planCatalog = PlanCatalog.getInstance();
        planCatalog.runWhenRatePlansReady(new ActionPairListener()
        {
            @Override
            public void onPrimary()
            {
                // The callback may fire after detach; isAdded keeps getActivity and the views from
                // being used then.
                if (isAdded())
                {
                    CountryIncludeAdapter adapter = new CountryIncludeAdapter(getActivity(), PlanCatalog.getInstance().getCountryPlans());
                    countriesList.setAdapter(adapter);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSecondary()
            {
                // On this path the list keeps whatever adapter it had, or stays empty, and only
                // the spinner is hidden.
                if (isAdded())
                {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
