/*
 * Builds the plan-purchase screen: a two-column grid of featured products, buttons for credit, a
 * number and ad removal, and a country search field with prefix autocomplete. onCreate registers
 * two local broadcast receivers, which onDestroy unregisters. setupViews wires every view, clears
 * the search field and loads the plan catalog; it runs on each resume, on network-state broadcasts
 * and on tablet configuration changes. Typing posts updateSuggestions 300 ms later on the shared
 * handler, and each new keystroke cancels the pending run. A scroll-to-bottom broadcast that
 * arrives before plans load sets scrollPending, so the scroll is repeated once loading finishes.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.AggressivePlanAdapter;
import com.ba.mobile.android.primo.adapter.DialingPrefixAdapter;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects onCreateView to have stored rootView before onResume, because every later setupViews
 * call reads that field.
 */
public class BuyPlansFragment extends BaseFragment {

    /**
     * Passed to AdManager as the current screen each time the fragment becomes visible.
     */
    public static final String SCREEN_NAME = "a";
    private final List<Country> allCountries = new ArrayList<>();
    /**
     * Rebuilt in place by updateSuggestions and handed to the suggestion adapter, so a dropdown
     * position is also an index into this list. That is why the item click listener can read
     * matchingCountries.get(position) directly.
     */
    private final List<Country> matchingCountries = new ArrayList<>();
    /**
     * Shared by scheduleSearch and the item click listener, which both cancel updateRunnable on
     * it; one handler keeps at most one search pending.
     */
    private Handler handler = new Handler();
    /**
     * Gates the text watcher. A suggestion pick sets it to false so that writing the country name
     * into the field starts no new search; clicking the field or the search button sets it back to
     * true.
     */
    private boolean searchEnabled = false;
    /**
     * Set by the scroll-to-bottom broadcast and cleared only in the plan-load callback, which
     * repeats the scroll after the grid is filled.
     */
    private boolean scrollPending = false;
    private AutoCompleteTextView searchView;
    /**
     * Last text seen by the watcher, read by updateSuggestions when the delayed run fires.
     */
    private String query;
    private ProgressBar progressBar;
    /**
     * Can fire after the fragment has been detached, so it checks isAdded first; then it hands the
     * work to the UI thread through the activity.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSuggestions();
                    }
                });
            }
        }
    };

    private CountrySelectionReceiver countryReceiver;
    /**
     * Receiver for listening to the network state of the device
     */
    private NetworkStateReceiver networkReceiver;
    private RecyclerView recyclerView;
    private NestedScrollView scrollView;
    private TextView titleView;
    /**
     * Captured once in onCreate, so startPurchase callbacks can still reach it after the fragment
     * detaches.
     */
    private Activity activity;
    private View rootView;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static BuyPlansFragment newInstance() {
        BuyPlansFragment fragment = new BuyPlansFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the receiver to process country selection
        countryReceiver = new CountrySelectionReceiver();
        // One receiver serves two actions, and CountrySelectionReceiver branches on the action
        // string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onCountrySelected");
        intentFilter.addAction("com.primo.mobile.android.app.ScrollToBottom");
        // Registered with the application context and removed only in onDestroy, so broadcasts
        // keep arriving while the fragment is paused.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(countryReceiver, intentFilter);

        //initialize the receiver for network listening
        networkReceiver = new NetworkStateReceiver();
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, networkIntentFilter);

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept in a field because setupViews is called again later from resume, network and
        // configuration events.
        rootView = inflater.inflate(R.layout.fragment_buy_plans, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds all listeners and reloads the catalog on every resume. Focus then moves to the
        // title, so the search field does not keep it.
        setupViews(rootView);
        titleView.requestFocus();
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        AdManager.getInstance().setCurrentScreen(SCREEN_NAME);
        // Null until the first setupViews, which runs only on resume, so visibility can be
        // reported before the views exist.
        if (searchView != null) {
            searchView.setText("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing the field yields an empty query, so the text watcher schedules no search here.
        if (searchView != null) {
            searchView.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        searchView.clearFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only while getActivity still returns an activity.
        if (countryReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(countryReceiver);
        }
        if (networkReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }
        // The plan load shows the loading indicator, so it is hidden here to keep it from outliving
        // the fragment.
        LoadingIndicator.hide();
    }

    /**
     * Looks up every view again and attaches fresh listeners on each call, then resets the search
     * field and calls loadCountries. Running it twice replaces the earlier listeners on the same
     * views.
     */
    protected void setupViews(View rootView) {
        // retrieve the font types
        Typeface regularFont = PrimoApplication.getInstance().getRegularTypeface();
        Typeface semiboldFont = PrimoApplication.getInstance().getSemiboldTypeface();
        Typeface boldFont = PrimoApplication.getInstance().getBoldTypeface();

        // customize the title
        titleView = (TextView) rootView.findViewById(R.id.plan_title);
        titleView.setTypeface(semiboldFont);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_popular_destinations);
        // Vertical scrolling is turned off in the grid, so the page is scrolled as a whole by the
        // enclosing NestedScrollView.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity().getApplicationContext(),2){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);


        final ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.img_search_destination);
        Button buyCreditButton = (Button) rootView.findViewById(R.id.btn_buy_credit);
        buyCreditButton.setTypeface(boldFont);
        buyCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance(getActivity()).showBuyCredits();
                AnalyticsTracker.getInstance().trackEvent("Tapped Primo Credit - Buy Primo Credit");
                EventTracker.getInstance().trackEvent("Tapped Primo Credit - Buy Primo Credit");
            }
        });

        Button buyDidButton = (Button) rootView.findViewById(R.id.btn_buy_did);
        buyDidButton.setTypeface(boldFont);
        buyDidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance(getActivity()).showBuyDid(false);
                AnalyticsTracker.getInstance().trackEvent("Tapped Primo US Number");
                EventTracker.getInstance().trackEvent("Tapped Primo US Number");

            }
        });

        Button buyNoAdsButton = (Button) rootView.findViewById(R.id.btn_buy_no_ads);
        buyNoAdsButton.setTypeface(boldFont);
        buyNoAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startPurchase does nothing when the catalog returns no ad-free product or one
                // with an empty id.
                startPurchase(PlanCatalog.getInstance().getNoAdsProduct());
                AnalyticsTracker.getInstance().trackEvent("Tapped Primo No Ads");
                EventTracker.getInstance().trackEvent("Tapped Primo No Ads");
            }
        });

        // Hidden only when the user is paying and no ad-free info exists. A paying user whose
        // ad-free info is non-null still sees the button, as does any non-paying user.
        if (UserPreferences.getInstance().isPayingUser() && AccountManager2.getInstance().getNoAdsInfo2() == null) {
            buyNoAdsButton.setVisibility(View.GONE);
        } else {
            buyNoAdsButton.setVisibility(View.VISIBLE);
        }

        // scroll view and progress view
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_plans);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scroll_view);

        /**
         * search destination edittext
         */
        searchView = (AutoCompleteTextView) rootView.findViewById(R.id.editText_search_destination);
        searchView.setTypeface(regularFont);
        // Suggestions may appear from the first typed character.
        searchView.setThreshold(1);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEnabled = true;
                // Re-runs the search for text already in the field; an empty field schedules
                // nothing.
                if (searchView.getText().toString().length() > 0) {
                    scheduleSearch();
                }
            }
        });
        // Re-enabled on every setup, so a fresh screen searches as the user types.
        searchEnabled = true;

        // schedule a search whenever the query changes
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // query is stored even while searching is disabled or a completion is in progress;
                // only scheduling depends on those checks.
                query = s.toString();
                if (!searchView.isPerformingCompletion() && searchEnabled) {
                    // An empty query schedules nothing, so clearing the field never opens the
                    // list.
                    if (!query.isEmpty()) {
                        scheduleSearch();
                    }
                }
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before setText below, so the name written into the field does not trigger
                // another search.
                searchEnabled = false;
                // show the plans of the selected country
                Country country = matchingCountries.get(position);
                if (country.isSupported()) {
                    NavigationManager.getInstance(getActivity()).showBuyPlanCountry(country, false);
                } else {
                    NavigationManager.getInstance(getActivity()).showPlanNotSupported();
                }
                // Any pending search is cancelled and the list is closed before the field is
                // overwritten with the country name.
                handler.removeCallbacks(updateRunnable);
                searchView.dismissDropDown();
                hideKeyboard(view);
                searchView.setText(country.getName());
                AnalyticsTracker.getInstance().onTripleStringEvent("Tapped Searched Country", country.getCode(), null);
                EventTracker.getInstance().trackSearchCountry("Tapped Searched Country", country.getCode());
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEnabled = true;
                if (searchView.getText().toString().length() > 0) {
                    scheduleSearch();
                }
            }
        });

        //Reset search view to empty field
        searchView.setText("");
        // load the list of countries
        loadCountries();
    }

    /**
     * Debounces searches: typing "f", "r" and "a" within 300 ms cancels the first two posts, so
     * one search runs for "fra".
     */
    private void scheduleSearch() {
        if (handler != null && updateRunnable != null) {
            // remove pending update tasks
            handler.removeCallbacks(updateRunnable);

            // schedule a new one
            handler.postDelayed(updateRunnable, 300);
        }
    }

    /**
     * Update the list of suggestion based on the current query
     */
    private void updateSuggestions() {
        // dismiss any list that is currently open
        if (searchView != null)
            searchView.dismissDropDown();

        // The list is cleared and refilled while holding its own lock, with the same object then
        // passed to the adapter.
        synchronized (matchingCountries) {
            matchingCountries.clear();
            ArrayList<Country> countries = PlanCatalog.getInstance().getCountryGroups();
            if (countries != null) {
                for (Country country : countries) {
                    final String name = country.getName();
                    // The length check keeps substring in range. For query "ind", "India" and
                    // "Indonesia" match without regard to case, while a name shorter than three
                    // characters is skipped.
                    if (name.length() >= query.length()) {
                        final String prefix = name.substring(0, query.length());

                        // if prefix match, create a new suggestion
                        if (prefix.equalsIgnoreCase(query)) {
                            matchingCountries.add(country);
                        }
                    }
                }

                // set the suggestions as the adapter to the auto completion
                // TextView
                if (isAdded()) {
                    // A new adapter is built on the shared list on every run and only while
                    // attached; a detached fragment keeps its previous adapter.
                    DialingPrefixAdapter adapter = new DialingPrefixAdapter(getActivity(), matchingCountries, true);
                    searchView.setAdapter(adapter);
                }

                // manually trigger a dropdown of suggestions
                searchView.showDropDown();
            }
        }
    }

    /**
     * Load the plans and populate the country list adapter
     */
    private void loadCountries() {
        // show the plans directly if they are already loaded
        if (PlanCatalog.getInstance().getCountryPlans() != null) {
            showCountryAdapter();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            LoadingIndicator.show();
            // Both callbacks hide the loading indicator, and both touch views only while attached.
            // Only the primary one fills the grid and applies a pending scroll.
            PlanCatalog.getInstance().runWhenRatePlansReady(new ActionPairListener() {
                @Override
                public void onPrimary() {
                    LoadingIndicator.hide();
                    if (isAdded()) {
                        showCountryAdapter();
                        progressBar.setVisibility(View.INVISIBLE);
                        // A scroll requested while loading ran against a short page, so it is
                        // posted again now that the grid has content.
                        if (scrollPending) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                            scrollPending = false;
                        }
                    }
                }

                @Override
                public void onSecondary() {
                    LoadingIndicator.hide();
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

    }

    /**
     * Show the country adapter for viewing
     */
    private void showCountryAdapter() {
        if (isAdded()) {
            // The grid shows the catalog's featured products, not the country list.
            AggressivePlanAdapter adapter = new AggressivePlanAdapter(getActivity(), PlanCatalog.getInstance().getFeaturedProducts());
            recyclerView.setAdapter(adapter);
        }
    }


    private void startPurchase(final Product product) {
        // The purchase starts only when the product and its product id are present and the id is
        // not empty.
        if (product != null && product.getProduct() != null && !product.getProduct().isEmpty()) {
            final ProgressDialog dialog = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
            // The dialog cannot be dismissed by the user; each API callback dismisses it instead.
            dialog.setCancelable(false);
            dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            dialog.show();

            // Calls the AccountManager2 in the api.account package, not the one imported at the
            // top, passing the product id and code.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().checkProductAvailability(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Dismissed only while the captured activity is alive and not finishing.
                    if (activity != null && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                    AvailabilityResponse r = (AvailabilityResponse) response;
                    // An unavailable product shows the limit message in a custom dialog. An
                    // available one opens payment options with the server's warning message.
                    if (!r.isAvailable()) {
                        NavigationManager.getInstance(activity).showCustomDialog(null, null, r.getLimit_message(), null, null);
                    } else {
                        NavigationManager.getInstance(activity).showPaymentOptionsDialog(product, r.getWarning_message());
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The error path only closes the progress dialog and shows nothing to the
                    // user.
                    if (activity != null && !activity.isFinishing()) {
                        dialog.dismiss();
                    }
                }
            }, product.getProduct(), product.getCode());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // tablets only
        if (!getResources().getBoolean(R.bool.isPhone)) {
            setupViews(rootView);
        }
    }

    /**
     * Receiver class for listening to broadcasts after selection has been made
     */
    private class CountrySelectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onCountrySelected")) {
                if (isAdded()) {
                    // The search field is cleared before navigating to the plans of the country
                    // carried in the intent's "country" extra.
                    searchView.setText("");
                    final Country country = intent.getParcelableExtra("country");
                    NavigationManager.getInstance(getActivity()).showBuyPlanCountry(country, false);
                }
            } else if (intent.getAction().equals("com.primo.mobile.android.app.ScrollToBottom")) {
                if (isAdded()) {
                    // Scrolls now and also sets scrollPending, so that loadCountries scrolls again
                    // if the plans are still loading.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    scrollPending = true;
                }
            }
        }
    }

    /**
     * Receiver for listening for the state of the network *
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each network-state broadcast re-runs setupViews, which calls loadCountries again and
            // so retries the plan load.
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                setupViews(rootView);
            }
        }
    }
}
