/*
 * Shows the purchasable DID and voicemail products and the user's current number, and attaches a
 * newly bought DID to the account. onCreate registers a local broadcast receiver, and onCreateView
 * binds the views. Binding fills in the stored number and asks PlanCatalog to call back once
 * product groups are ready, then builds the list in one of three ways depending on whether the
 * user already has a number or can take a trial. When an onDidAdded broadcast arrives, the
 * fragment calls the attach API and navigates back on success. The isAttaching flag prevents
 * overlapping attach requests.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.adapter.DidAdapter;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.ProductGroup;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.helpers.FragmentTracker;
import com.ba.mobile.android.primo.callback.OpenCloseListener;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.primo.mobile.android.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Buy DID fragment.
 */

public class BuyDidFragment extends BaseFragment {

    /**
     * Log tag passed to LogManager when attaching or number formatting fails.
     */
    public static final String TAG = "h";

    private TextView titleView;
    private TextView trialView;
    private EditText numberField;
    private RecyclerView didRecyclerView;
    private ProgressBar progressBar;
    private DidAddedReceiver didAddedReceiver;
    private View rootView;
    /**
     * Set true before the attach request and cleared on success, on error and when the call
     * throws. The receiver starts no new attach while it is true, so repeated onDidAdded
     * broadcasts produce only one request at a time.
     */
    private boolean isAttaching = false;
    /**
     * Read from the "showVoiceMailFirst" argument. In every list branch it decides whether
     * voicemail products come before DID products, and it also picks which group's first product
     * is tracked.
     */
    private boolean showVoicemailFirst = false;

    @SuppressWarnings("unused")
    public static BuyDidFragment newInstance(){

        BuyDidFragment fragment = new BuyDidFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both actions are registered, but the receiver only acts on onDidAdded, so
        // purchaseVerificationInProgress broadcasts arrive and are ignored.
        didAddedReceiver = new DidAddedReceiver();
        IntentFilter didAddedIntent = new IntentFilter();
        didAddedIntent.addAction("com.primo.mobile.android.app.purchaseVerificationInProgress");
        didAddedIntent.addAction("com.primo.mobile.android.app.onDidAdded");
        // Registered against the application context in onCreate, so it is tied to the fragment's
        // whole life rather than to its view; onDestroy is where it is removed.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).
                registerReceiver(didAddedReceiver, didAddedIntent);

        Bundle bundle = getArguments();
        if (bundle != null) {
            showVoicemailFirst = bundle.getBoolean("showVoiceMailFirst");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buy_did, container, false);

        bindViews(rootView);

        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_did));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (didAddedReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(didAddedReceiver);
        }

        FragmentTracker.onFragmentDestroyed();
    }

    /**
     * Called from onCreateView and again from onConfigurationChanged on non-phone layouts, so each
     * call repeats the view lookups, loadDids and FragmentTracker.onViewsBound on the same root
     * view.
     */
    protected void bindViews(View v) {
        titleView = (TextView) v.findViewById(R.id.textView_title_did);
        titleView.setTypeface(primaryTypeface);

        trialView = (TextView) v.findViewById(R.id.textView_trial_did);
        trialView.setTypeface(primaryTypeface);

        numberField = (EditText) v.findViewById(R.id.edittext_did);
        numberField.setTypeface(primaryTypeface);

        // Skips formatting when no number is stored; fillPhoneNumber repeats this check and also
        // requires the fragment to be added.
        if(AccountManager2.getInstance().getDid2() != null && !AccountManager2.getInstance().getDid2().equals("")){
            fillPhoneNumber();
        }

        didRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_dids);
        // Single-column grid whose own vertical scrolling is disabled, so the list never scrolls
        // by itself.
        didRecyclerView.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 1) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        didRecyclerView.setHasFixedSize(false);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_dids);

        loadDids();

        FragmentTracker.onViewsBound();
    }

    /**
     * Shows the progress bar until PlanCatalog reports the groups: onOpen builds the list and
     * onClose only hides progress. Both check isAdded because the callback can arrive after the
     * fragment is detached.
     */
    private void loadDids(){

        progressBar.setVisibility(View.VISIBLE);

        PlanCatalog.getInstance().runWhenGroupsReady(new OpenCloseListener() {
            @Override
            public void onOpen() {
                if(isAdded()) {

                    ProductGroup boltOnGroup = PlanCatalog.getInstance().getBoltOnsGroup();

                    DidAdapter adapter;

                    // With no bolt-on group or no DID list, the trial text is hidden and the
                    // recycler keeps whatever adapter it had.
                    if (boltOnGroup != null && boltOnGroup.getDid() != null) {

                        trackFirstDid(showVoicemailFirst ? boltOnGroup.getVoicemail() : boltOnGroup.getDid());

                        // Existing number: all catalog products plus an expiry line. Trial
                        // available: a local trial entry is placed first. Otherwise: only the
                        // catalog products, with the trial text hidden.
                        if (AccountManager2.getInstance().getDid2() != null && !AccountManager2.getInstance().getDid2().isEmpty()) {

                            ArrayList<Product> bothDids = new ArrayList<>();


                            if(showVoicemailFirst){

                                bothDids.addAll(boltOnGroup.getVoicemail());
                                bothDids.addAll(boltOnGroup.getDid());
                            }else{

                                bothDids.addAll(boltOnGroup.getDid());
                                bothDids.addAll(boltOnGroup.getVoicemail());
                            }

                            adapter = new DidAdapter(getActivity(), bothDids);

                            long expiryTime = AccountManager2.getInstance().getDidExpires();

                            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);

                            // The stored expiry is treated as seconds and turned into milliseconds
                            // for DateFormat; for example 86,400 becomes 86,400,000. The
                            // multiplication is done in long, so it does not overflow int.
                            String expires = df.format(expiryTime * 1000);

                            trialView.setVisibility(View.VISIBLE);
                            trialView.setText(getString(R.string.purchase_did_expire, expires));

                        } else if (AccountManager2.getInstance().isTrialAvailable()) {

                            List<Product> additionalProducts = new ArrayList<>();

                            // A local entry built from two string resources, not a catalog
                            // product. It sits at index 0 ahead of the catalog items.
                            Product trialProduct = new Product(getString(R.string.purchase_did_free_trial),
                                    getString(R.string.purchase_did_number_example));

                            trialView.setVisibility(View.VISIBLE);
                            additionalProducts.add(trialProduct);

                            if(showVoicemailFirst){

                                additionalProducts.addAll(boltOnGroup.getVoicemail());
                                additionalProducts.addAll(boltOnGroup.getDid());
                            }else{

                                additionalProducts.addAll(boltOnGroup.getDid());
                                additionalProducts.addAll(boltOnGroup.getVoicemail());
                            }

                            adapter = new DidAdapter(getActivity(), additionalProducts);

                        } else {

                            trialView.setVisibility(View.GONE);

                            ArrayList<Product> drawableOnly = new ArrayList<>();

                            if(showVoicemailFirst){

                                drawableOnly.addAll(boltOnGroup.getVoicemail());
                                drawableOnly.addAll(boltOnGroup.getDid());
                            }else{

                                drawableOnly.addAll(boltOnGroup.getDid());
                                drawableOnly.addAll(boltOnGroup.getVoicemail());
                            }

                            adapter = new DidAdapter(getActivity(), drawableOnly);

                        }

                        didRecyclerView.setAdapter(adapter);
                    }else {
                        trialView.setVisibility(View.GONE);
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onClose() {
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reports only the first product. An empty list or a null first element sends nothing, and the
     * rate is turned into a string by concatenation.
     */
    private void trackFirstDid(ArrayList<Product> dids) {
        if (dids.size() > 0 && dids.get(0) != null) {
            AnalyticsTracker.getInstance().trackViewContent(null, "Duration",
                    dids.get(0).getDuration(), dids.get(0).getTitle(),
                    dids.get(0).getProduct(),
                    dids.get(0).getRate() + "",
                    dids.get(0).getCode());
        }
    }

    private void attachUserDid() {

        isAttaching = true;

        try {
            // Fully qualified because the imported AccountManager2 is a different class from this
            // api.account one.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getAttachUserDid(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {

                    isAttaching = false;

                    if (isAdded()) {
                        // Navigates back only if the fragment is still attached. The flag is
                        // cleared first either way, so a later broadcast can try again.
                        navigateBack();
                    }
                }

                @Override
                public void onError(int errorCode, String errorDescription) {
                    isAttaching = false;

                    if (errorDescription != null && !errorDescription.isEmpty()) {
                        // Uses the application context, so the toast still shows if the fragment
                        // has been detached. An empty or null description shows nothing.
                        Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), errorDescription, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (final Exception e) {
            isAttaching = false;
            // A call that throws before any callback clears the flag here; otherwise no further
            // attach could start.
            LogManager.getInstance().logEntry(3, -1, TAG, "attachUserDID fail");
        }
    }

    /**
     * Formats the stored number for the text field and leaves it unchanged when the fragment is
     * detached, the number is empty or parsing fails. Both outputs are wrapped in U+200E
     * left-to-right marks, so the plus sign and digits keep their order in right-to-left layouts.
     */
    public synchronized void fillPhoneNumber() {

        if (!isAdded()){
            return;
        }

        String number = AccountManager2.getInstance().getDid2();

        if (number == null || number.isEmpty()){
            return;
        }

        String fullNumber;

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Numbers starting with "1" and at most 11 characters are parsed as US numbers. For
        // example, "12125551234" gives country code 1 and national "(212) 555-1234", shown as "+1
        // (212) 555-1234". Any other number, such as "447700900123", only gets a "+" prefix.
        if (number.startsWith("1") && number.length() <= 11) {
            try {
                final Phonenumber.PhoneNumber pNumber = phoneUtil.parse(number, Locale.US.getCountry());
                final String formattedNationalSyntax = phoneUtil
                        .format(pNumber,
                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                fullNumber = "\u200e+" + pNumber.getCountryCode() + " "
                        + formattedNationalSyntax
                        + "\u200e";
            } catch (final NumberParseException e) {
                LogManager.getInstance().logWithError(
                        1, TAG,
                        "setUsaPatternOrAddPlusForOther", e);
                return;
            }
        } else {
            fullNumber = "\u200e+" + number + "\u200e";
        }

        numberField.setText(fullNumber);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only non-phone layouts rebind the existing root view on a configuration change, which
        // reloads the product list.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            bindViews(rootView);
        }

    }

    private class DidAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only onDidAdded starts an attach, and only while the fragment is added and no attach
            // is in flight.
            if (intent.getAction().equals("com.primo.mobile.android.app.onDidAdded")) {

                if (isAdded() && !isAttaching) {
                    attachUserDid();
                }
            }
        }
    }
}
