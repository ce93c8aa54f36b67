/*
 * Lists international calling rates with a search box in the action bar and a side column of
 * letters. loadRates waits on PlanCatalog until the rate plans are ready. showRates then fills the
 * list, maps each first letter to a list position in alphabetIndex, and fills sideIndex with one
 * tappable letter per entry. Each letter's height comes from sideIndex's measured height, so the
 * index is rebuilt after layout. Search swaps the adapter between matches and the full list and
 * hides the letters while open. Tapping a letter scrolls the list through onClick.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.InternationalRateAdapter;
import com.ba.mobile.android.primo.api.account2.CountryItem;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InternationalRatesFragment extends BaseFragment implements View.OnClickListener {

    private ListView ratesList;

    private ProgressBar progressBar;
    private LinearLayout sideIndex;

    private MenuItem searchMenuItem;
    /**
     * Current search text, or null when empty. It survives menu re-creation, so
     * onCreateOptionsMenu can re-open the search with it.
     */
    private String searchQuery;

    private InternationalRateAdapter ratesAdapter = null;

    /**
     * Uppercased first letter mapped to a list position, in the order letters first appear in the
     * country list, which sets the order of the side index.
     */
    Map<String, Integer> alphabetIndex;

    public static InternationalRatesFragment newInstance() {
        InternationalRatesFragment f = new InternationalRatesFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only non-phone layouts rebuild the side index after a configuration change.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            if (sideIndex != null) {
                // Captures the height before the new layout. The listener ignores layout passes
                // until the height differs, then removes itself and rebuilds. If the height never
                // changes, the listener stays registered.
                final int initialHeight = sideIndex.getHeight();

                sideIndex.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (sideIndex != null && sideIndex.getHeight() != initialHeight) {
                                    try {
                                        // A failed removal is logged, and the rebuild still
                                        // happens.
                                        sideIndex.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } catch (Exception e) {
                                        LogManager.getInstance().logWithError(1, "InternationalRatesFragment", "onGlobalLayout", e);
                                    }
                                    if (isAdded()) {
                                        buildSideIndex();
                                    }
                                }
                            }
                        }
                );
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_international_rates, container, false);
        initViews(view);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_rates));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the expand listener so the menu item no longer calls back into this fragment.
        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, null);
        }
    }

    protected void initViews(View view) {
        TextView textViewNotice = (TextView) view.findViewById(R.id.textViewNotice);

        ratesList = (ListView) view.findViewById(R.id.international_rates_list);


        // Markup with coloured font tags around two string resources, converted to styled text by
        // HtmlText.toSpanned.
        String htmlText = "<font color=#00BABC> * </font>" +
                "<font color=#00000>" + getString(R.string.international_rates_include) + "</font>" +
                "<font color=#00BABC> " + getString(R.string.primo_world_network_txt) + "</font>";

        Spanned includePrimoWorld = HtmlText.toSpanned(htmlText);
        textViewNotice.setText(includePrimoWorld);
        textViewNotice.setTypeface(primaryTypeface);
        textViewNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    if (searchMenuItem != null) {
                        // Collapses search before leaving, which also runs the collapse handler.
                        // The analytics event is sent even when the fragment is detached.
                        searchMenuItem.collapseActionView();
                    }
                    NavigationManager.getInstance(getActivity()).showCountriesIncluded();
                }
                AnalyticsTracker.getInstance().onTripleStringEvent("Tapped Countries in Rate Plan", null, null);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        sideIndex = (LinearLayout) view.findViewById(R.id.side_index);
        // The side index needs a measured height, since buildSideIndex divides it among the
        // letters. So the first build waits for a layout pass. The listener removes itself after
        // the first callback. If the rates are not loaded by then, buildSideIndex does nothing,
        // and showRates builds it later.
        sideIndex.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (sideIndex != null) {
                            try {
                                sideIndex.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (Exception e) {
                                LogManager.getInstance().logWithError(1, "InternationalRatesFragment", "onGlobalLayout", e);
                            }

                            if (isAdded()) {
                                buildSideIndex();
                            }
                        }
                    }
                }
        );

        // Called last so that progressBar and ratesList are already bound.
        loadRates();
    }

    private void loadRates() {
        // Stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        PlanCatalog.getInstance().runWhenRatePlansReady(new ActionPairListener() {
            @Override
            public void onPrimary() {
                if (isAdded()) {
                    ArrayList<CountryItem> rates = PlanCatalog.getInstance().getCountries();
                    // A null country list leaves the list empty, but the progress bar is still
                    // hidden.
                    if (rates != null) {
                        showRates(rates);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSecondary() {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    void showRates(ArrayList<CountryItem> countryList) {
        if (isAdded()) {
            ratesAdapter = new InternationalRateAdapter(getActivity(), countryList, false);
            ratesList.setAdapter(ratesAdapter);
            // The letter map must be built before buildSideIndex, which returns without change
            // while alphabetIndex is null or empty.
            buildAlphabetIndex(countryList);
            buildSideIndex();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Removes any items already in the menu before the search menu is added.
        menu.clear();

        inflater.inflate(R.menu.search, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView =
                (SearchView) searchMenuItem.getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchQuery != null) {
                    AnalyticsTracker.getInstance().onMessageEvent(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty string becomes null, so "" and null count as the same query. An
                // unchanged query returns without building a new adapter.
                if (TextUtils.isEmpty(newText)) {
                    newText = null;
                }

                if (searchQuery == null && newText == null) {
                    return true;
                }

                if (searchQuery != null && searchQuery.equals(newText)) {
                    return true;
                }

                searchQuery = newText;

                // A non-null query shows PlanCatalog.searchCountries matches with the adapter flag
                // set to true; otherwise the full list is shown with false. alphabetIndex is not
                // rebuilt for the matches.
                if (searchQuery != null && !searchQuery.equals("")) {
                    ArrayList<CountryItem> matches = PlanCatalog.getInstance().searchCountries(searchQuery);
                    ratesAdapter = new InternationalRateAdapter(getActivity(), matches, true);
                    ratesList.setAdapter(ratesAdapter);
                } else {
                    ratesAdapter = new InternationalRateAdapter(getActivity(), PlanCatalog.getInstance().getCountries(), false);
                    ratesList.setAdapter(ratesAdapter);
                }
                return true;
            }
        });

        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The letters are hidden because alphabetIndex positions are computed from the
                // full list, not from the search matches.
                sideIndex.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Logs the last query, restores the full list and letters, then clears the query,
                // so a later expand starts empty.
                if (searchQuery != null) {
                    AnalyticsTracker.getInstance().onMessageEvent(searchQuery);
                }

                showAllRates();
                searchQuery = null;
                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);

        // After menu re-creation, an active query re-expands the search and refills the text
        // without submitting it.
        if (searchQuery != null) {
            final String queryText = searchQuery;
            searchMenuItem.expandActionView();
            searchView.setQuery(queryText, false);
        }
    }

    private void showAllRates() {

        // If the catalog has no countries, the current adapter is kept, but the side index is
        // still shown.
        if (PlanCatalog.getInstance().getCountries() != null) {
            ratesAdapter = new InternationalRateAdapter(getActivity(), PlanCatalog.getInstance().getCountries(), false);
            ratesList.setAdapter(ratesAdapter);
        }

        sideIndex.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Receives clicks from the letter views created in buildSideIndex. Each letter text is a
        // key of alphabetIndex, and the stored position is passed to setSelection.
        TextView clickedLetter = (TextView) view;
        Integer select = alphabetIndex.get(clickedLetter.getText().toString());
        ratesList.setSelection(select);

        AnalyticsTracker.getInstance().onMessageEvent(clickedLetter.getText().toString());
    }

    private void buildAlphabetIndex(ArrayList<CountryItem> countries) {

        if (countries != null) {
            alphabetIndex = new LinkedHashMap<String, Integer>();

            int size = countries.size();
            int removeCount = 0;
            // The stored position is i plus the number of letters already indexed. For example,
            // Albania, Algeria, Brazil, Chile give A→0, B→2+1=3, C→3+2=5. Only the first country
            // for each letter adds an entry.
            for (int i = 0; i < size; i++) {
                String name = countries.get(i).getName();
                name = name.toUpperCase();

                String firstLetter = name.substring(0, 1);

                if (alphabetIndex.get(firstLetter) == null) {
                    alphabetIndex.put(firstLetter, i + removeCount);
                    removeCount++;
                }
            }
        }
    }

    private void buildSideIndex() {
        // Needs a non-empty letter map and the bound layout; otherwise the current side index is
        // left as it is.
        if (alphabetIndex != null && alphabetIndex.size() > 0 && sideIndex != null) {
            sideIndex.setVisibility(View.INVISIBLE);
            sideIndex.removeAllViews();
            List<String> indexList = new ArrayList<String>(alphabetIndex.keySet());
            // Integer division gives each letter an equal share. For example, 530px for 26 letters
            // gives 20px each, and the 10px remainder is left unused. Before layout the height is
            // 0, so every letter gets 0.
            int alphabetSize = sideIndex.getHeight() / indexList.size();
            LogManager.getInstance().logEntry(3, -1, "InternationalRatesFragment", "displayIndex  alphabetSize  = " + alphabetSize);
            int color = ContextCompat.getColor(PrimoApplication.getInstance(), R.color.black);

            for (String letter : indexList) {
                // Each letter uses this fragment as its click listener, which routes taps to
                // onClick.
                TextView textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.side_index_item, null);
                textView.setTypeface(primaryTypeface);
                textView.setText(letter);
                textView.setTextColor(color);
                textView.setOnClickListener(this);
                textView.setGravity(Gravity.CENTER);
                textView.setHeight(alphabetSize);
                sideIndex.addView(textView);
            }
            sideIndex.setVisibility(View.VISIBLE);
        }
    }
}
