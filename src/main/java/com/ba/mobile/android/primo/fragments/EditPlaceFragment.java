/*
 * Edits either the user's birthplace or their residence, chosen by the "birthplace" argument read
 * in onCreate. Typing in the autocomplete field restarts a two-second delay. When the delay ends,
 * the shared suggestions list is cleared and a geography client looks up the current text, with
 * its cityOnly flag set for residence. Results pass through a fine-location permission request.
 * When a location is available, each place gets a distance to the device before the results are
 * sorted and merged, without duplicates, into the list behind the drop-down. Picking a suggestion
 * fills the selected* fields and enables Save, which sends them to the matching account API call.
 */
package com.ba.mobile.android.primo.fragments;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.ba.mobile.android.primo.adapter.FilterableListAdapter;
import com.ba.mobile.android.primo.contacts.model.PlaceItem;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.UserAccount;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.api.geo.GeoCallback;
import com.ba.mobile.android.primo.api.geo.GeographyClient;
import com.ba.mobile.android.primo.api.geo.ScoredItem;
import com.ba.mobile.android.primo.api.geo.model.GeoContext;
import com.ba.mobile.android.primo.api.geo.model.GeoResponse;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LocationHelper;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditPlaceFragment extends BaseFragment {

    /**
     * Debounce delay in seconds. scheduleSearch multiplies it by 1000, so 2 becomes a 2000 ms
     * postDelayed.
     */
    private static final int SEARCH_DELAY = 2;

    /**
     * True for birthplace and false for residence; it stays false when no arguments were passed.
     */
    private boolean isBirthplace;
    private AutoCompleteTextView placeField;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Set together when a suggestion is picked and null until then; hasSelection() checks only
     * selectedLocation.
     */
    private String selectedCountry;
    private String selectedLocation;
    private String selectedCity;
    private FilterableListAdapter suggestionAdapter;
    /**
     * Backing list for the adapter, shared with the lookup code under its own lock. It is final so
     * the adapter, the runnable and showSuggestions always use the same instance; it is cleared
     * before each lookup.
     */
    private final ArrayList<PlaceItem> suggestions = new ArrayList<>();
    /**
     * Coordinates as strings copied from the picked PlaceItem; the delete button sets both back to
     * null.
     */
    private String selectedLongitude;
    private String selectedLatitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key yields false, so residence mode is the default.
            isBirthplace = getArguments().getBoolean("birthplace");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_place, container, false);

        initViews(view);

        setHasOptionsMenu(false);

        return view;
    }

    protected void initViews(View v) {
        TextView textViewLocation = (TextView) v.findViewById(R.id.textViewLocation);

        if (isBirthplace) {
            textViewLocation.setText(R.string.registration_txt_enter_hometown);
        } else {
            textViewLocation.setText(R.string.registration_txt_enter_location);
        }

        TextView placeTextView = (TextView) v.findViewById(R.id.edit_place_textView);
        placeField = (AutoCompleteTextView) v.findViewById(R.id.edit_place_editTextLocation);
        placeField.setTypeface(primaryTypeface);

        placeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String userTypedValue = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made by picking a completion are skipped, so selecting an item does not
                // start another lookup.
                if (!placeField.isPerformingCompletion()) {
                    scheduleSearch();
                }
            }
        });

        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.edit_place_btn_delete);
        saveButton = (Button) v.findViewById(R.id.edit_place_btn_save);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        placeTextView.setTypeface(secondaryTypeface);

        // The cached user comes from this account singleton, while the save calls below use the
        // imported API-package AccountManager2.
        com.ba.mobile.android.primo.account.AccountManager2 accountManager = com.ba.mobile.android.primo.account.AccountManager2.getInstance();
        UserAccount user = accountManager.getResponse().getUser();

        if (isBirthplace) {
            setActionBarTitle(getString(R.string.title_birthplace));

            // The current birthplace is shown as the label and the hint only when a location
            // string exists and the full country name is non-empty. The editable field itself
            // starts empty.
            if (user.getFrom_location_string() != null && !user.getHomeAddressFullCountryNameString().equalsIgnoreCase("")) {
                user.getHome_country();
                user.getHome_city();
                String location = user.getFrom_location_string();
                placeTextView.setText(location);
                placeField.setHint(location);
            }
        } else {
            if (user.getResidence_location_string() != null && !user.getResidentAddressFullCountryString().equalsIgnoreCase("")) {
                user.getCity();
                String location = user.getResidence_location_string();
                placeTextView.setText(location);
                placeField.setHint(location);
            }

            setActionBarTitle(getString(R.string.title_residing));
        }

        saveButton.setTypeface(mediumTypeface);
        // Typing alone sets no selection, so Save stays off until a suggestion is picked.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBirthplace) {
                    // Birthplace also sends the country code; residence sends only the city, the
                    // location string and the coordinates.
                    saveBirthplace(selectedCity, selectedCountry, selectedLocation, selectedLongitude, selectedLatitude);
                } else {
                    saveResidence(selectedCity, selectedLocation, selectedLongitude, selectedLatitude);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which schedules a lookup for the empty
                // string.
                placeField.setText("");
                selectedLongitude = null;
                selectedLatitude = null;
                saveButton.setEnabled(false);
            }
        });

        placeField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlaceItem selectedSuggestion = (PlaceItem) placeField.getAdapter().getItem(position);
                selectedLocation = selectedSuggestion.getDescription();
                // The city is the text before the first comma. For example, "Paris, Ile-de-France,
                // France" gives "Paris"; a description with no comma is used whole.
                String[] splittedByComma = selectedLocation.split(",");
                selectedCity = splittedByComma[0].trim();
                selectedCountry = selectedSuggestion.getCountryCode();

                // Enabled before the coordinates are copied, but both happen within the same click
                // handler, before Save can be tapped.
                saveButton.setEnabled(hasSelection());
                selectedLongitude = selectedSuggestion.getLongitude();
                selectedLatitude = selectedSuggestion.getLatitude();
            }
        });
    }

    private boolean hasSelection() {
        return selectedLocation != null;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, and the debounced runnable
     * runs there.
     */
    private Handler handler = new Handler();
    /**
     * Does nothing once the fragment is detached. Otherwise it clears the suggestions and starts a
     * lookup while holding the suggestions lock.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (suggestions) {
                            suggestions.clear();
                            fetchSuggestions(!isBirthplace);
                        }

                    }
                });
            }
        }
    };

    private void scheduleSearch() {
        // Restart the delay so the lookup runs only once typing pauses
        if (handler != null && searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, SEARCH_DELAY * 1000);
        }
    }

    /**
     * Hides any open drop-down, shows progress and asks a new GeographyClient to look up the
     * field's current text. Results arrive through the callback below. Each call creates its own
     * client, so a response from an earlier lookup can still reach showSuggestions.
     */
    private void fetchSuggestions(boolean cityOnly) {

        if (placeField != null) {
            placeField.dismissDropDown();
        }

        progressBar.setVisibility(View.VISIBLE);

        GeoCallback instance1 = new GeoCallback() {
            @Override
            public void onSuccess(final GeoResponse response) {
                // Results are moved to the UI thread only while the activity is still running,
                // because they update views.
                if (isAdded() && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // Null data hides the progress bar and leaves the drop-down closed and
                            // the cleared list empty.
                            if (response.getResponse().getData() != null) {
                                requestLocationAndShow(response.getResponse().getData());
                            }
                        }
                    });

                }
            }

            @Override
            public void onError(String errorMessage) {
                // Errors and empty results only hide the progress bar; the suggestions cleared
                // before the lookup stay empty.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNoData() {
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        GeographyClient instance = new GeographyClient(instance1, cityOnly);

        instance.lookup(placeField.getText().toString());
    }

    private void requestLocationAndShow(final List<GeoContext> contexts) {
        // Suggestions are shown whether permission is granted or denied. The only difference is
        // whether a device location is available for distances.
        PermissionManager.getInstance().requestFineLocationPermission(getActivity(), 144, new PermissionResultListener() {
            @Override
            public void onGranted(int requestCode) {
                Location location = null;
                // With location services off, location stays null and no distances are set.
                if (LocationHelper.getInstance().checkLocationServices(getActivity())) {
                    location = LocationHelper.getInstance().getCurrentLocation();
                }
                showSuggestions(contexts, location);
            }

            @Override
            public void onDenied(int requestCode) {
                showSuggestions(contexts, null);
            }
        });
    }

    /**
     * Builds a PlaceItem per result, turning the coordinates into strings by concatenation
     * (latitude 48.85 becomes "48.85") and copying the country code from the result.
     */
    private void showSuggestions(List<GeoContext> contexts, Location location) {
        List<ScoredItem> scoredItems = new ArrayList<>();
        for (GeoContext context : contexts) {
            PlaceItem item = new PlaceItem(context.getContextname(), context.getLongitude() + "", context.getLatitude() + "");
            item.setCountryCode(context.getCountry());

            if (location != null) {
                // A temporary Location holds the place's coordinates so that Location.distanceTo
                // can return the straight-line distance in metres from the device.
                Location cityLocation = new Location("factual");
                cityLocation.setLatitude(context.getLatitude());
                cityLocation.setLongitude(context.getLongitude());

                float distance = location.distanceTo(cityLocation);
                item.setDistance(distance);
            }

            // The distance read back from the item becomes the score, and the list is ordered by
            // ScoredItem's own comparison.
            ScoredItem scoredItem = new ScoredItem(item.getDistance(), item);
            scoredItems.add(scoredItem);
        }

        Collections.sort(scoredItems);

        synchronized (suggestions) {
            // Skip places whose description is already listed
            for (ScoredItem si : scoredItems) {
                boolean isPresent = false;
                String description = si.getItem().getDescription();
                // Because the items are checked in sorted order, the first item with a given
                // description is kept and later duplicates are dropped. Descriptions already in
                // the list also block new entries.
                for (PlaceItem pi : suggestions) {
                    if (pi.getDescription().equals(description)) {
                        isPresent = true;
                        break;
                    }
                }
                if (!isPresent) {
                    suggestions.add(si.getItem());
                }
            }
        }

        // The adapter is created once over the shared list. Later calls only notify it, because it
        // reads that same list instance.
        if (suggestionAdapter == null) {
            suggestionAdapter = new FilterableListAdapter(PrimoApplication.getInstance().getApplicationContext(), suggestions);
            placeField.setAdapter(suggestionAdapter);
        } else {
            suggestionAdapter.notifyDataSetChanged();
        }

        // The drop-down is opened even if no suggestions were added.
        placeField.showDropDown();
    }

    /**
     * Sends the five selected values. A response that reports success writes them into the cached
     * user's home fields and reports the birthplace to analytics. Every response, success or
     * error, navigates back, and an error also shows its message when one is present.
     */
    private void saveBirthplace(final String city, final String country, final String locationString, final String longitude, final String latitude) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setClickable(false);
            AccountManager2.getInstance().updatePinlessAccountHome(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    PinlessFieldsResponse res = (PinlessFieldsResponse) response;

                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    if (res.isSuccess()) {
                        UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
                        user.setHome_city(city);
                        user.setHome_country(country);
                        user.setFrom_location_string(locationString);
                        user.setFrom_longitude(longitude);
                        user.setFrom_latitude(latitude);
                        AnalyticsTracker.getInstance().trackBirthplace(locationString);
                    }

                    navigateBack();
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    navigateBack();

                    if (message != null && !message.isEmpty()) {
                        showToast(message);
                    }
                }
            }, city, country, locationString, longitude, latitude);

        } catch (Throwable e) {
            // Covers failures thrown while starting the request: Save and the progress bar are
            // restored and the message is logged.
            progressBar.setVisibility(View.INVISIBLE);
            saveButton.setClickable(true);
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "EditBirthPlaceFragment", e.getLocalizedMessage());
        }
    }

    /**
     * Follows the same flow as saveBirthplace for the residence. City, location string and
     * coordinates go to setCityAndResidence. On success they are written into the cached user's
     * residence fields and reported to analytics.
     */
    private void saveResidence(final String city, final String locationString, final String longitude, final String latitude) {
        try {
            progressBar.setVisibility(View.VISIBLE);
            saveButton.setClickable(false);
            AccountManager2.getInstance().setCityAndResidence(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    PinlessFieldsResponse res = (PinlessFieldsResponse) response;

                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    if (res.isSuccess()) {
                        UserAccount user = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser();
                        user.setCity(city);
                        user.setResidence_location_string(locationString);
                        user.setResidence_longitude(longitude);
                        user.setResidence_latitude(latitude);
                        AnalyticsTracker.getInstance().trackResidencePlace(locationString);
                    }

                    navigateBack();
                }

                @Override
                public void onError(int statusCode, String message) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                        saveButton.setClickable(true);
                    }

                    navigateBack();

                    if (message != null && !message.isEmpty()) {
                        showToast(message);
                    }
                }
            }, city, locationString, longitude, latitude);

        } catch (Throwable e) {
            // Covers failures thrown while starting the request: Save and the progress bar are
            // restored and the message is logged.
            progressBar.setVisibility(View.INVISIBLE);
            saveButton.setClickable(true);
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "EditBirthPlaceFragment", e.getLocalizedMessage());
        }
    }
}
