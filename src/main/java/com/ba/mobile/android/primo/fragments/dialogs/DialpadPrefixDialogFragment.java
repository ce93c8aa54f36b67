/*
 * Lets the user pick a dialling prefix from two lists: recently used entries from AccountManager2,
 * and all countries from CountryCache. Each entry is a KeyValue whose key is the call code and
 * whose value is the country name. A pick is recorded as recent, the dialog is dismissed, and then
 * PrefixSelectedListener gets the code and the name. It extends DialogFragment directly, so it
 * owns its dismiss receiver, registered in onCreateView and unregistered in onDestroyView. It
 * fills both lists in onResume, waiting for the country cache if it has not loaded yet.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.CountryCache;
import com.ba.mobile.android.primo.adapter.DialpadPrefixAdapter;
import com.ba.mobile.android.primo.contacts.model.KeyValue;
import com.ba.mobile.android.primo.callback.PauseResumeListener;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class DialpadPrefixDialogFragment extends DialogFragment {

    /**
     * Adapter for the recents list only. It stays null when there were no recents, which is why
     * the countries click handler checks it.
     */
    private DialpadPrefixAdapter adapter;
    private ListView countriesList;
    private ListView favoritesList;
    /**
     * Replaced with a fresh list from AccountManager2 on every resume. The click handler reads
     * this field, so its positions match the adapter built from the same list.
     */
    private ArrayList<KeyValue> recentItems = new ArrayList<>();
    private ArrayList<KeyValue> countries = new ArrayList<>();
    private DismissReceiver dismissReceiver;
    private TextView recentCountriesTitle;
    private PrefixSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_dialpad_prefix, container, false);

        ImageView close = (ImageView) v.findViewById(R.id.img_close_dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain dismiss is used here, so the tap is ignored when the fragment is detached
                // or hidden.
                if (isAdded() && isVisible()) {
                    DialpadPrefixDialogFragment.this.dismiss();
                }
            }
        });

        Typeface bodyTypeface = PrimoApplication.getInstance().getRegularTypeface();
        TextView allTitle = (TextView) v.findViewById(R.id.all_countries);
        allTitle.setTypeface(bodyTypeface);

        recentCountriesTitle = (TextView) v.findViewById(R.id.recent_countries);
        recentCountriesTitle.setTypeface(bodyTypeface);

        favoritesList = (ListView) v.findViewById(R.id.favorites_dialpad_prefix);

        countriesList = (ListView) v.findViewById(R.id.list_dialpad_prefix);

        // Paired with the unregister in onDestroyView, so the receiver lives as long as the view
        // rather than from start to stop.
        dismissReceiver = new DismissReceiver();
        IntentFilter dismissFilter = new IntentFilter();
        dismissFilter.addAction("com.primo.mobile.android.app.dismissDialog");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(dismissReceiver, dismissFilter);

        return v;
    }

    public void setListener(PrefixSelectedListener listener) {
        this.listener = listener;
    }

    public interface PrefixSelectedListener {
        void onPrefixSelected(String callCode, String countryName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        if (dlg.getWindow() != null) {
            // A window feature must be requested before content is set on the window, which
            // DialogFragment does later. That is why this sits here and not in onCreateView.
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the cache is not loaded, a listener is added whose onPause callback triggers the
        // load; its onResume is empty. The isAdded check stops a load into a fragment that has
        // gone since.
        if (CountryCache.getInstance().isLoaded()) {
            loadCountries();
        } else {
            CountryCache.getInstance().addListener(new PauseResumeListener() {
                @Override
                public void onResume() {

                }

                @Override
                public void onPause() {
                    if (isAdded()) {
                        loadCountries();
                    }
                }
            });
        }

        recentItems = AccountManager2.getInstance().getRecentNumbers();
        // With no recents, both the header and the list are hidden.
        if (!recentItems.isEmpty()) {
            recentCountriesTitle.setVisibility(View.VISIBLE);
            favoritesList.setVisibility(View.VISIBLE);
            adapter = new DialpadPrefixAdapter(getActivity(), recentItems, false);
            favoritesList.setAdapter(adapter);
            favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    KeyValue item = recentItems.get(position);
                    // Records the pick through AccountManager2, then redraws the recents list. The
                    // dialog is dismissed before the listener is notified with the call code and
                    // the country name.
                    AccountManager2.getInstance().addRecentNumber(item);
                    adapter.notifyDataSetChanged();
                    DialpadPrefixDialogFragment.this.dismiss();
                    if (listener != null) {
                        listener.onPrefixSelected(item.getKey(), item.getValue());
                    }
                }
            });
        } else {
            recentCountriesTitle.setVisibility(View.GONE);
            favoritesList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dismissReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(dismissReceiver);
        }
    }

    /**
     * Uses plain dismiss, and only while the dialog is visible, so a broadcast sent to a hidden
     * dialog leaves it open.
     */
    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.dismissDialog")) {
                if (isAdded() && isVisible()) {
                    dismiss();
                }
            }
        }
    }

    private void loadCountries() {
        // Cleared first so a second load, from a later resume or the cache listener, does not
        // append a duplicate set.
        countries.clear();
        final ArrayList<?> countryNames = CountryCache.getInstance().getCountryNames(false);
        for (int i = 0; i < countryNames.size(); i++) {
            KeyValue keyValue = new KeyValue();
            final String countryName = countryNames.get(i).toString();
            keyValue.setValue(countryName);
            // The call code is found in two steps: the country name maps to its country code, and
            // that code maps to its call code. The key holds the call code and the value the name,
            // the same order PrefixSelectedListener receives them in.
            final String callCode = CountryCache.getInstance().getCallCodeForCountry(CountryCache.getInstance().getCodeForName(countryName));
            keyValue.setKey(callCode);
            countries.add(keyValue);
        }
        // A fresh adapter is built on each load. Click positions index countries directly because
        // the adapter wraps that list.
        final DialpadPrefixAdapter countriesListAdapter = new DialpadPrefixAdapter(getActivity(), countries, false);
        countriesList.setAdapter(countriesListAdapter);
        countriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyValue item = countries.get(position);
                AccountManager2.getInstance().addRecentNumber(item);
                // The recents adapter exists only if there were recents at the last resume, so it
                // is null-checked.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                DialpadPrefixDialogFragment.this.dismiss();
                if (listener != null) {
                    listener.onPrefixSelected(item.getKey(), item.getValue());
                }
            }
        });
    }
}
