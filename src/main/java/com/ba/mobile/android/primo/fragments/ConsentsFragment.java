/*
 * Loads the user's consents from the account API and stores them in the account settings
 * singleton. It then lists them in a RecyclerView through ConsentsAdapter. The "showOnlyRequired"
 * argument, read into requiredOnly, limits the list to consents that need an update and shows the
 * accept-all and done buttons. The done button stays disabled until accept-all succeeds or the
 * account reports consent as up to date. A local broadcast receiver, live only between onStart and
 * onStop, re-runs updateButtons when a consent-updated action arrives. onCreate reads the flag
 * first; onCreateView then calls setupViews before loadConsents, because loading needs the
 * progress bar, the list and the button fields.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.activity.actionbar.ActionBarHelper;
import com.ba.mobile.android.primo.adapter.ConsentsAdapter;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.ContainerConfig;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ConsentsListResponse;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class ConsentsFragment extends BaseFragment {

    private RecyclerView consentsList;
    /**
     * Stays null until a consent load succeeds, so a tap on accept-all before then does nothing.
     */
    private ConsentsAdapter adapter = null;
    private Button acceptAllButton;
    private Button doneButton;
    private ProgressBar progressBar;
    /**
     * Drives both the list filter in filterConsents and the button mode in updateButtons.
     */
    private boolean requiredOnly = false;
    /**
     * A new receiver is created on each onStart and unregistered in onStop, so updates arrive only
     * while the fragment is started.
     */
    private ConsentUpdateReceiver consentReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getBoolean yields false when the key is absent, so a bare instance shows all
            // consents.
            requiredOnly = getArguments().getBoolean("showOnlyRequired");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        consentReceiver = new ConsentUpdateReceiver();
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.primo.mobile.android.app.onConsentUpdated");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(consentReceiver, intentFilter1);
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so onCreate can read it back
     * when the framework recreates the fragment.
     */
    public static ConsentsFragment newInstance(boolean required) {
        ConsentsFragment fragment = new ConsentsFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("showOnlyRequired", required);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_consents,
                container, false);
        setupViews(contentView);

        // Required-only mode sets the title through ActionBarHelper with a null second argument;
        // the normal mode uses the base class helper.
        if (requiredOnly) {
            ActionBarHelper.getInstance(getActivity()).showTitle(getString(R.string.title_consents), null);
        }
        else
        {
            setActionBarTitle(getString(R.string.title_consents));
        }

        loadConsents();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (consentReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(consentReceiver);
        }
    }

    protected void setupViews(View contentView) {
        if (contentView != null) {
            TextView footnote = (TextView)contentView.findViewById(R.id.text_footnote);
            footnote.setTypeface(tertiaryTypeface);

            consentsList = (RecyclerView)contentView.findViewById(R.id.consents_list);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            consentsList.setLayoutManager(llm);

            progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.GONE);

            acceptAllButton = (Button) contentView.findViewById(R.id.acceptall_btn);
            // Accept-all hands the work to the adapter; success hides this button and fully
            // enables done, and an error shows it again and dims done.
            acceptAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) {
                        adapter.setConsentForAll(new ApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                acceptAllButton.setVisibility(View.INVISIBLE);
                                doneButton.setEnabled(true);
                                doneButton.setAlpha(1.0f);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                acceptAllButton.setVisibility(View.VISIBLE);
                                doneButton.setEnabled(false);
                                doneButton.setAlpha(0.2f);
                            }
                        });
                    }
                }
            });

            doneButton = (Button) contentView.findViewById(R.id.done_btn);
            // Done starts disabled at alpha 0.2 and is enabled only by a successful accept-all or
            // by updateButtons finding consent up to date.
            doneButton.setEnabled(false);
            doneButton.setAlpha(0.2f);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConsentsFragment.this.navigateBack();
                }
            });
        }
    }

    /**
     * Outside required-only mode both buttons are GONE; inside it their state follows
     * isConsentUpToDate on the account singleton.
     */
    private void updateButtons() {
        if (requiredOnly) {
            acceptAllButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);

            // if consent is up-to-date, dont show the accept all button
            com.ba.mobile.android.primo.account.AccountManager2 accountSettings = com.ba.mobile.android.primo.account.AccountManager2.getInstance();
            if (!accountSettings.isConsentUpToDate()) {
                if (acceptAllButton != null) {
                    acceptAllButton.setVisibility(View.VISIBLE);
                }
                if (doneButton != null) {
                    doneButton.setEnabled(false);
                    doneButton.setAlpha(0.2f);
                }
            }
            else {
                if (acceptAllButton != null) {
                    acceptAllButton.setVisibility(View.INVISIBLE);
                }
                if (doneButton != null) {
                    doneButton.setEnabled(true);
                    doneButton.setAlpha(1.0f);
                }
            }
        }
        else {
            acceptAllButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }
    }

    private void loadConsents() {
        progressBar.setVisibility(View.VISIBLE);

        try {
            AccountManager2.getInstance().getUserConsents(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // isAdded guards getActivity and the views, since the callback can arrive
                    // after the fragment has been detached.
                    if (response != null && response.isSuccess() && isAdded()) {
                        ConsentsListResponse consentsListResponse = (ConsentsListResponse) response;

                        ArrayList<ContainerConfig> consents = consentsListResponse.getConsents();
                        // Stored before updateButtons runs, because updateButtons reads
                        // isConsentUpToDate from this same singleton.
                        com.ba.mobile.android.primo.account.AccountManager2.getInstance().setConsents(consents);
                        updateButtons();

                        adapter = new ConsentsAdapter(getActivity(), ConsentsFragment.this, filterConsents(consents));
                        consentsList.setAdapter(adapter);
                        // Focus moves to the list only when the filtered list has at least one
                        // row.
                        if (adapter.getItemCount() > 0) {
                            consentsList.requestFocus();
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (isAdded()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        catch (Throwable t) {
            // Anything thrown synchronously by the request call is logged at level 1 and the
            // spinner is hidden.
            LogManager.getInstance().logWithError(1, "ConsentsFragment", "loadConsents", t);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required consents are each inserted at index 0, so they come first but in reverse order.
     * Others are appended only when requiredOnly is false. Example: required A, required B,
     * optional C gives [B, A, C]; in required-only mode it gives [B, A].
     */
    private ArrayList<ContainerConfig> filterConsents(ArrayList<ContainerConfig> consents) {
        ArrayList<ContainerConfig> arrayList = new ArrayList<>();
        for (ContainerConfig config : consents) {
            if (config.isRequiresUpdate()) {
                // the array list has to start with required consents
                arrayList.add(0, config);
            }
            else if (!requiredOnly) {
                arrayList.add(config);
            }
        }

        return arrayList;
    }

    private class ConsentUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onConsentUpdated")) {

                // Returns only when the fragment is detached and not in required-only mode; in
                // required-only mode updateButtons runs even when the fragment is not added.
                if (!isAdded() && !requiredOnly) {
                    return;
                }

                updateButtons();
            }
        }
    }
}
