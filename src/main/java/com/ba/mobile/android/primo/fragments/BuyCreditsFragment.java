/*
 * Shows the credit products of the plan catalog's bolt-ons group in a two-column grid, with a
 * button that opens the international rates screen. A loading indicator and progress bar stay up
 * until the catalog calls back through runWhenGroupsReady. A local broadcast receiver, registered
 * in onCreate and removed in onDestroy, closes the screen when the purchase verification broadcast
 * arrives.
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.CreditAdapter;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account2.ProductGroup;
import com.ba.mobile.android.primo.callback.OpenCloseListener;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class BuyCreditsFragment extends BaseFragment {

    public static final String TAG = "g";

    private TextView creditDesc1;
    private TextView creditDesc2;
    private RecyclerView creditsList;
    private ProgressBar progressBar;
    private View rootView;
    private Button intlRatesButton;
    private VerifyPurchaseReceiver verifyReceiver;

    public static BuyCreditsFragment newInstance() {

        BuyCreditsFragment fragment = new BuyCreditsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receiver is tied to the fragment's lifetime rather than its view, so it stays
        // registered while the view is rebuilt.
        verifyReceiver = new VerifyPurchaseReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onVerifyAdyenPurchase");
        // Registered with the application context's LocalBroadcastManager, so only broadcasts sent
        // within this process reach it.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(verifyReceiver, filter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_buy_credits, container, false);
        initViews(rootView);
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_credits));

        return rootView;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Removed from the same application-context manager it was registered with; this is
        // skipped when the fragment has no activity.
        if (verifyReceiver != null && getActivity() != null)
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(verifyReceiver);

        // Hides the loading indicator in case the catalog had not called back before the fragment
        // was destroyed.
        LoadingIndicator.hide();

    }

    protected void initViews(View view) {

        creditDesc1 = (TextView) view.findViewById(R.id.textView_desc_credit1);
        creditDesc1.setTypeface(primaryTypeface);

        creditDesc2 = (TextView) view.findViewById(R.id.textView_desc_credit2);
        creditDesc2.setTypeface(primaryTypeface);

        creditsList = (RecyclerView) view.findViewById(R.id.recycler_view_credits);
        creditsList.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2));

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_credits);

        intlRatesButton = (Button) view.findViewById(R.id.btn_international_rates);
        intlRatesButton.setTypeface(boldTypeface);

        intlRatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationManager.getInstance(getActivity()).showInternationalRates();

            }
        });

        // The progress bar and LoadingIndicator both follow the catalog load.
        LoadingIndicator.show();

        loadCredits();

    }

    /**
     * Waits for the catalog's groups: onOpen binds the credit products, and onClose only hides the
     * indicators. Both act only while the fragment is attached.
     */
    private void loadCredits() {

        progressBar.setVisibility(View.VISIBLE);

        PlanCatalog.getInstance().runWhenGroupsReady(
                new OpenCloseListener() {
                    @Override
                    public void onOpen() {

                        if (isAdded()) {

                            ProductGroup boltOns = PlanCatalog.getInstance().getBoltOnsGroup();

                            // A missing group or credit list leaves the grid without an adapter,
                            // but the indicators are still hidden.
                            if (null != boltOns && null != boltOns.getCredit()) {

                                CreditAdapter creditAdapter = new CreditAdapter(getActivity(), boltOns.getCredit(), false, null);
                                creditsList.setAdapter(creditAdapter);
                                trackCreditSelection(boltOns.getCredit());

                            }

                            progressBar.setVisibility(View.INVISIBLE);
                            LoadingIndicator.hide();

                        }
                    }

                    @Override
                    public void onClose() {

                        if (isAdded()) {

                            progressBar.setVisibility(View.INVISIBLE);
                            LoadingIndicator.hide();

                        }
                    }
                }
        );
    }

    /**
     * Reports only the first product as viewed content, with its rate converted to text; an empty
     * list reports nothing.
     */
    private void trackCreditSelection(ArrayList<Product> credit) {

        if (credit.size() > 0 && credit.get(0) != null)
            AnalyticsTracker.getInstance().trackViewContent(null, "Duration", credit.get(0).getDuration(),
                    credit.get(0).getTitle(), credit.get(0).getProduct(), credit.get(0).getRate()+"", credit.get(0).getCode());

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // When isPhone is false, the views are set up again on the same root view, which also
        // shows the loading indicator again and reloads the catalog. When it is true, nothing is
        // redone.
        if (!getResources().getBoolean(R.bool.isPhone)) {

            initViews(rootView);

        }
    }

    private class VerifyPurchaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is checked again even though the filter registers only this one action.
            if (intent.getAction().equals("com.primo.mobile.android.app.onVerifyAdyenPurchase")) {

                navigateBack();

            }
        }
    }

}
