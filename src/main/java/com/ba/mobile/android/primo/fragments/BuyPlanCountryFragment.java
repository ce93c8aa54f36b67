/*
 * Shows one country's products split into regular plans, credits and SMS bundles, with a search
 * field for switching countries. The country can come from the fragment arguments, an
 * onCountrySelected broadcast or a chosen search suggestion, and every route goes through
 * showCountryPlans. Country names for search are loaded from PlanCatalog into allCountries. Typing
 * is debounced by 300 ms and then prefix-filtered into matchingCountries, which backs the
 * dropdown, so suggestion positions index into that list. A network-state broadcast rebinds the
 * views and reloads the countries.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.CreditAdapter;
import com.ba.mobile.android.primo.adapter.DialingPrefixAdapter;
import com.ba.mobile.android.primo.adapter.PlanAdapter;
import com.ba.mobile.android.primo.adapter.SmsPlanAdapter;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.ProductGroup;
import com.ba.mobile.android.primo.helpers.FragmentTracker;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the plans, credits and SMS bundles of a country.
 */

public class BuyPlanCountryFragment extends BaseFragment {

    public static final String TAG = "i";

    private RecyclerView plansList;
    private TextView planTitle;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * The country currently shown, replaced on each showCountryPlans call. onCreateView passes the
     * argument value straight through, and showCountryPlans reads it without a null check, so the
     * arguments must carry a "country" parcelable.
     */
    private Country country;
    private NestedScrollView scrollView;
    private LinearLayout orLayout;
    private RecyclerView creditsList;

    /**
     * Filled by loadCountries under its own lock; it is only cleared when a new plans group
     * arrives.
     */
    private final List<Country> allCountries = new ArrayList<>();
    /**
     * Countries whose names start with the search text, in allCountries order. The dropdown
     * adapter is built over this list, so item click positions refer to it.
     */
    private final List<Country> matchingCountries = new ArrayList<>();

    private AutoCompleteTextView searchField;

    private Handler handler = new Handler();
    /**
     * Turned off just before a chosen suggestion's name is written into the field, so that write
     * does not start a new search. Clicking the field or the search button turns it back on.
     */
    private boolean searchEnabled = false;
    /**
     * From the arguments: after plans are shown the page scrolls to the end, and a country with no
     * SMS products triggers a dialog broadcast.
     */
    private boolean scrollToBottom = false;

    private CountrySelectedReceiver countryReceiver;
    private NetworkStateReceiver networkReceiver;
    /**
     * Keeps the unsupported-plan screen to one showing. Only picking a suggestion resets it; a
     * country from a broadcast does not.
     */
    private boolean unsupportedWarningShown;
    private LinearLayout orSmsLayout;
    private RecyclerView smsList;
    private LinearLayout smsEmptyLayout;
    /**
     * Last text seen by the watcher; filterCountries matches against it.
     */
    private String searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countryReceiver = new CountrySelectedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onCountrySelected");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(countryReceiver, filter);

        networkReceiver = new NetworkStateReceiver();
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, networkFilter);

        Bundle bundle = getArguments();
        if (bundle != null) {
            country = bundle.getParcelable("country");
            scrollToBottom = bundle.getBoolean("scrollToBottom", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buy_plan_country, container, false);

        bindViews(rootView);
        setActionBarTitle(getString(R.string.title_plans));
        showCountryPlans(country);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the title, away from the search field, each time the fragment resumes.
        planTitle.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchField != null) {
            // Clearing the text fires the watcher, but empty text never schedules a search.
            searchField.setText("");
            searchField.clearFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (countryReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(countryReceiver);
        }

        if (networkReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }

        FragmentTracker.onFragmentDestroyed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchField != null) {
            searchField.setText("");
        }
    }

    /**
     * Looks up views, sets up three two-column grids that never scroll by themselves, wires the
     * search listeners, then starts loadCountries. It is rerun on network changes and on non-phone
     * configuration changes against the same root view.
     */
    protected void bindViews(View v) {
        planTitle = (TextView) v.findViewById(R.id.plan_title);
        planTitle.setTypeface(mediumTypeface);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_country_plans);
        scrollView = (NestedScrollView) v.findViewById(R.id.scroll_view);
        orLayout = (LinearLayout) v.findViewById(R.id.or_layout);
        orSmsLayout = (LinearLayout) v.findViewById(R.id.or_layout_sms);
        smsEmptyLayout = (LinearLayout) v.findViewById(R.id.layout_sms_empty);

        ImageButton searchButton = (ImageButton) v.findViewById(R.id.img_search_destination);

        plansList = (RecyclerView) v.findViewById(R.id.recycler_view_plans);
        plansList.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        plansList.setHasFixedSize(false);

        creditsList = (RecyclerView) v.findViewById(R.id.recycler_view_credits);
        creditsList.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        creditsList.setHasFixedSize(false);

        smsList = (RecyclerView) v.findViewById(R.id.recycler_view_sms);
        smsList.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        smsList.setHasFixedSize(false);

        searchField = (AutoCompleteTextView) v.findViewById(R.id.editText_search_destination);
        searchField.setTypeface(primaryTypeface);
        // Allows suggestions from the first typed character.
        searchField.setThreshold(1);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchEnabled = true;

                if (searchField.getText().toString().length() > 0) {
                    scheduleSearch();
                }
            }
        });

        searchEnabled = true;

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                searchText = s.toString();

                // isPerformingCompletion is true while the field is being filled from a dropdown
                // choice, so that change does not filter again.
                if (!searchField.isPerformingCompletion() && searchEnabled && !searchText.isEmpty()) {
                    scheduleSearch();
                }
            }
        });

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Cleared before setText below so the watcher ignores the name being written.
                searchEnabled = false;

                Country c = matchingCountries.get(position);

                // Reset so that choosing another unsupported country shows the warning again.
                unsupportedWarningShown = false;

                showCountryPlans(c);

                hideKeyboard(view);

                searchField.setText(c.getName());
            }
        });

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchEnabled = true;

                if (searchField.getText().toString().length() > 0) {
                    scheduleSearch();
                }
            }
        });

        searchField.setText("");

        loadCountries();
    }

    /**
     * Drops any pending filter run and posts a new one 300 ms out. Typing "fra" quickly therefore
     * filters once, 300 ms after the last key.
     */
    private void scheduleSearch() {

        if (handler != null && searchRunnable != null) {

            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 300);
        }
    }

    /**
     * Runs on the handler's thread and hands the filter to the UI thread. The isAdded check makes
     * sure getActivity is non-null first.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {

            if (isAdded()) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        filterCountries();
                    }
                });
            }
        }
    };

    /**
     * Case-insensitive prefix match: "ge" matches "Germany" and "Georgia" but not "Algeria". Names
     * shorter than the search text are skipped, so substring never runs past the name. A new
     * adapter is built on each run and the dropdown is reopened.
     */
    private void filterCountries() {

        if (searchField != null) {
            searchField.dismissDropDown();
        }

        synchronized (matchingCountries) {

            matchingCountries.clear();

            for (Country c : allCountries) {

                String cName = c.getName();

                if (cName.length() >= searchText.length()
                        && cName.substring(0, searchText.length()).equalsIgnoreCase(searchText)) {
                    matchingCountries.add(c);
                }
            }

            if (isAdded()) {

                DialingPrefixAdapter prefixAdapter = new DialingPrefixAdapter(
                        getActivity(), matchingCountries, true);

                searchField.setAdapter(prefixAdapter);
                searchField.showDropDown();
            }
        }
    }

    /**
     * Splits the products by type, ignoring case: "CREDIT" goes to credits, "SMS" to SMS, and any
     * other type, including null, to regular plans. Each list's visibility is then set, and the
     * credits adapter is set even when empty.
     */
    private void showCountryPlans(Country country) {

        this.country = country;

        // Shows the not-supported screen at most once until the flag is reset, but the country's
        // products are still listed.
        if (!country.isSupported() && !unsupportedWarningShown) {

            NavigationManager
                    .getInstance(getActivity())
                    .showPlanNotSupported();

            unsupportedWarningShown = true;
        }

        ArrayList<Product> regularPlans = new ArrayList<>();
        ArrayList<Product> creditPlans = new ArrayList<>();
        ArrayList<Product> smsPlans = new ArrayList<>();

        // A null or empty product list leaves all three lists empty: plans hidden, SMS empty
        // layout shown and an empty credits adapter.
        if (country.getProducts() != null && country.getProducts().size() > 0) {

            for (Product p : country.getProducts()) {

                if ("CREDIT".equalsIgnoreCase(p.getType())) {
                    creditPlans.add(p);
                } else if ("SMS".equalsIgnoreCase(p.getType())) {
                    smsPlans.add(p);
                } else {
                    regularPlans.add(p);
                }
            }
        }

        if (regularPlans.size() > 0) {

            orLayout.setVisibility(View.VISIBLE);
            plansList.setVisibility(View.VISIBLE);

            PlanAdapter adapter = new PlanAdapter(getActivity(), regularPlans, country);
            plansList.setAdapter(adapter);

        } else {

            orLayout.setVisibility(View.GONE);
            // INVISIBLE keeps the list's space in the layout, while the divider above it is
            // removed with GONE.
            plansList.setVisibility(View.INVISIBLE);
        }

        if (smsPlans.size() > 0) {

            orSmsLayout.setVisibility(View.VISIBLE);
            smsEmptyLayout.setVisibility(View.GONE);
            smsList.setVisibility(View.VISIBLE);

            SmsPlanAdapter smsPlanAdapter = new SmsPlanAdapter(getActivity(), smsPlans, false);
            smsList.setAdapter(smsPlanAdapter);
        } else {

            if (scrollToBottom) {
                // Only when opened with scrollToBottom: a dialog message naming the country is
                // broadcast, because the section the user was sent to has nothing to show.
                LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                        .sendBroadcast(new Intent("com.primo.mobile.android.app.onShowDialogMsg").putExtra("customTxt1",
                                PrimoApplication.getInstance().getApplicationContext().getString(R.string.no_bolton_sms_dialog_txt, country.getName())));
            }

            smsEmptyLayout.setVisibility(View.VISIBLE);
            orSmsLayout.setVisibility(View.INVISIBLE);
            smsList.setVisibility(View.INVISIBLE);
        }

        CreditAdapter creditAdapter = new CreditAdapter(getActivity(), creditPlans, true, country);
        creditsList.setAdapter(creditAdapter);

        showRecommendedTitle(country.getName());

        if (scrollToBottom) {
            // Posted so the scroll runs after the new adapters are laid out; otherwise the bottom
            // would be measured before the lists grow.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    private void showRecommendedTitle(String countryName) {

        planTitle.setText(getString(R.string.purchase_plan_recommended, countryName));
    }

    /**
     * Shows the progress bar above other views while waiting for rate plans. onPrimary copies the
     * group's countries, and onSecondary only hides progress. A null group leaves the previous
     * country list in place.
     */
    private void loadCountries() {

        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        PlanCatalog.getInstance().runWhenRatePlansReady(new ActionPairListener() {
            @Override
            public void onPrimary() {
                if (isAdded()) {

                    ProductGroup group = PlanCatalog.getInstance().getAllPlansGroup();

                    if (group != null) {
                        synchronized (allCountries) {
                            allCountries.clear();
                            allCountries.addAll(group.getCountries());
                        }
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onSecondary() {
                if (isAdded()) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only non-phone layouts rebind on a configuration change, which reloads the country list.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            bindViews(rootView);
        }
    }

    /**
     * Replaces the shown country with the one in the intent, without resetting the
     * unsupported-warning flag.
     */
    private class CountrySelectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onCountrySelected") && isAdded()) {

                final Country selectedCountry = intent.getParcelableExtra("country");
                showCountryPlans(selectedCountry);
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinding reloads the countries for search and sets new layout managers. The plan
            // lists keep their current adapters because showCountryPlans is not called again.
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                //update page
                bindViews(rootView);
            }
        }
    }
}
