package com.ba.mobile.android.primo.account;

import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.CountryItem;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.ProductGroup;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.GetServiceProductsResponse;
import com.ba.mobile.android.primo.callback.ActionPairListener;
import com.ba.mobile.android.primo.callback.OpenCloseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide catalogue of the shop: the product groups from the service products call, loaded
 * once and kept until reset(). The rate plans group carries the countries with their products and
 * minute rates, the bolt-ons group the credit, number and voicemail products, and the no-ads group
 * the no-ads product.
 */
public class PlanCatalog {

    private static final String TAG = "PlanCatalog";

    private static final String GROUP_ALL_PLANS = "all_plans";
    private static final String GROUP_BOLT_ONS = "bolt_ons";
    private static final String GROUP_NO_ADS = "no_ads";

    private static PlanCatalog instance;

    private List<ProductGroup> groups;
    private ArrayList<CountryItem> countries;
    private ArrayList<CountryItem> countryPlans;
    private boolean loading = false;
    private final List<ActionPairListener> pendingListeners = new ArrayList<>();

    private PlanCatalog() {
    }

    public static synchronized PlanCatalog getInstance() {
        if (instance == null) {
            instance = new PlanCatalog();
        }
        return instance;
    }

    /**
     * Drops the catalogue, so the next use loads the groups again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    /**
     * Runs onPrimary once the groups are loaded, at once when they already are. A failed load runs
     * onSecondary, and the next call tries again.
     */
    public void runWhenRatePlansReady(ActionPairListener listener) {
        synchronized (this) {
            if (groups == null) {
                pendingListeners.add(listener);
                if (!loading) {
                    loading = true;
                    load();
                }
                return;
            }
        }
        listener.onPrimary();
    }

    /**
     * Same as runWhenRatePlansReady, reported as onOpen when loaded and onClose when the load
     * failed.
     */
    public void runWhenGroupsReady(final OpenCloseListener listener) {
        runWhenRatePlansReady(new ActionPairListener() {
            @Override
            public void onPrimary() {
                listener.onOpen();
            }

            @Override
            public void onSecondary() {
                listener.onClose();
            }
        });
    }

    private void load() {
        com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getServiceProducts(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                List<ProductGroup> loaded = ((GetServiceProductsResponse) response).getGroups();
                finishLoad(loaded != null ? loaded : new ArrayList<ProductGroup>());
            }

            @Override
            public void onError(int statusCode, String message) {
                LogManager.getInstance().logEntry(1, -1, TAG, "getServiceProducts error " + statusCode + " " + message);
                finishLoad(null);
            }
        }, null);
    }

    private void finishLoad(List<ProductGroup> loaded) {
        List<ActionPairListener> listeners;
        synchronized (this) {
            groups = loaded;
            countries = null;
            countryPlans = null;
            loading = false;
            listeners = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
        }
        for (ActionPairListener listener : listeners) {
            if (loaded != null) {
                listener.onPrimary();
            } else {
                listener.onSecondary();
            }
        }
    }

    private synchronized ProductGroup findGroup(String name) {
        if (groups != null) {
            for (ProductGroup group : groups) {
                if (name.equalsIgnoreCase(group.getGroup())) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * The rate plans group, or null until the groups are loaded.
     */
    public ProductGroup getAllPlansGroup() {
        return findGroup(GROUP_ALL_PLANS);
    }

    public ProductGroup getBoltOnsGroup() {
        return findGroup(GROUP_BOLT_ONS);
    }

    /**
     * The first product of the no-ads group, or null when there is none.
     */
    public Product getNoAdsProduct() {
        ProductGroup group = findGroup(GROUP_NO_ADS);
        if (group != null && group.getProducts() != null && !group.getProducts().isEmpty()) {
            return group.getProducts().get(0);
        }
        return null;
    }

    /**
     * The countries of the rate plans group, or null until loaded.
     */
    public ArrayList<Country> getCountryGroups() {
        ProductGroup group = getAllPlansGroup();
        return group != null ? group.getCountries() : null;
    }

    public Country findCountryByCode(String code) {
        ArrayList<Country> all = getCountryGroups();
        if (all != null && code != null) {
            for (Country country : all) {
                if (code.equalsIgnoreCase(country.getCode())) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * The featured products of the rate plans group, in the group's order.
     */
    public List<Product> getFeaturedProducts() {
        List<Product> featured = new ArrayList<>();
        ProductGroup group = getAllPlansGroup();
        if (group != null && group.getProducts() != null) {
            for (Product product : group.getProducts()) {
                if (Boolean.TRUE.equals(product.getIs_featured())) {
                    featured.add(product);
                }
            }
        }
        return featured;
    }

    /**
     * Every country of the rate plans group with its rates, sorted by name. Null until loaded.
     */
    public synchronized ArrayList<CountryItem> getCountries() {
        if (countries == null) {
            ArrayList<Country> all = getCountryGroups();
            if (all == null) {
                return null;
            }
            countries = new ArrayList<>();
            for (Country country : all) {
                countries.add(new CountryItem(country));
            }
            Collections.sort(countries, new Comparator<CountryItem>() {
                @Override
                public int compare(CountryItem first, CountryItem second) {
                    return String.valueOf(first.getName()).compareToIgnoreCase(String.valueOf(second.getName()));
                }
            });
        }
        return countries;
    }

    /**
     * The countries whose name starts with the query, ignoring case; empty while nothing is loaded.
     */
    public ArrayList<CountryItem> searchCountries(String query) {
        ArrayList<CountryItem> matches = new ArrayList<>();
        ArrayList<CountryItem> all = getCountries();
        if (all != null && query != null) {
            String prefix = query.toLowerCase(Locale.getDefault());
            for (CountryItem item : all) {
                if (item.getName() != null && item.getName().toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                    matches.add(item);
                }
            }
        }
        return matches;
    }

    /**
     * The countries included in the country plans, sorted by name. Null until loaded.
     */
    public synchronized ArrayList<CountryItem> getCountryPlans() {
        if (countryPlans == null) {
            ArrayList<CountryItem> all = getCountries();
            if (all == null) {
                return null;
            }
            countryPlans = new ArrayList<>();
            for (CountryItem item : all) {
                if (item.isCountry_plan()) {
                    countryPlans.add(item);
                }
            }
        }
        return countryPlans;
    }
}
