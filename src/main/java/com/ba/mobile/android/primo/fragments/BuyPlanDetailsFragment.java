/*
 * Shows one plan passed in through the fragment arguments, together with its country, and lets the
 * user start buying it. onCreate registers a local broadcast receiver for the
 * purchase-verification action and reads the "product" and "country" parcels, logging a view
 * event. onCreateView then has initViews fill the layout from those two fields. Tapping buy asks
 * the account manager whether the product is available, then opens either a dialog with the limit
 * message or the payment options dialog. When the verification broadcast arrives the fragment
 * navigates back, and onDestroy unregisters the receiver and hides the loading indicator.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.util.LoadingIndicator;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.UrlLinkMovement;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;

/**
 * Shows the details of a plan and lets the user buy it.
 */
public class BuyPlanDetailsFragment extends BaseFragment {
    public static final String TAG = "j";
    private Country country;
    private Product product;
    private DecimalFormat priceFormat = new DecimalFormat("#.##");
    private View rootView;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the same instance must
     * be kept for removal.
     */
    private VerifyPurchaseReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        receiver = new VerifyPurchaseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.primo.mobile.android.app.onVerifyAdyenPurchase");
        // The application context's local broadcast manager delivers only in-process broadcasts,
        // and the registration lasts until onDestroy rather than following the view.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(receiver, intentFilter);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // With no arguments bundle, product and country stay null, yet initViews reads both
            // without checks, so callers must always supply them.
            product = bundle.getParcelable("product");
            country = bundle.getParcelable("country");
            trackPlanView(product);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_buy_plan_details, container, false);
        initViews(rootView);

        setActionBarTitle(getString(R.string.title_plans));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered only when it exists and the fragment still has an activity.
        if (null != receiver && null != getActivity()) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(receiver);
        }
        // Makes sure no loading indicator stays after this screen is gone.
        LoadingIndicator.hide();
    }

    /**
     * Runs from onCreateView and again on every configuration change on tablets. Each run ends by
     * hiding the loading indicator.
     */
    protected void initViews(View rootView) {

        RelativeLayout layoutVoicemail = (RelativeLayout) rootView.findViewById(R.id.layout_voicemail);
        TextView Vtext = (TextView) rootView.findViewById(R.id.text_voicemail);

        RelativeLayout layoutDID = (RelativeLayout) rootView.findViewById(R.id.layout_did);
        TextView DIDText = (TextView) rootView.findViewById(R.id.text_did);

        RelativeLayout layoutCredit = (RelativeLayout) rootView.findViewById(R.id.layout_credit);
        TextView creditText = (TextView) rootView.findViewById(R.id.text_credit);

        RelativeLayout layoutMinutes = (RelativeLayout) rootView.findViewById(R.id.layout_minutes);

        TextView planNameTextView = (TextView) rootView.findViewById(R.id.plan_name);
        TextView planCurrencyTextView = (TextView) rootView.findViewById(R.id.plan_currency_value);
        final TextView countryName = (TextView) rootView.findViewById(R.id.country_name);
        ImageView countryImage = (ImageView) rootView.findViewById(R.id.country_image);
        TextView countryDesc = (TextView) rootView.findViewById(R.id.country_desc);
        countryName.setTypeface(mediumTypeface);
        countryDesc.setTypeface(primaryTypeface);
        countryDesc.setVisibility(View.VISIBLE);
        // The description is converted so that marked links become clickable spans, which the
        // movement method below handles.
        countryDesc.setText(HtmlText.toSpanned(HtmlText.linkMarkedText(product.getDescription(), null)));
        countryDesc.setMovementMethod(new UrlLinkMovement() {
            @Override
            public void onUrlClicked(String url) {
                // The clicked url is ignored: any link in the description opens the
                // included-countries screen and logs an event carrying the plan title.
                NavigationManager.getInstance(getActivity()).showCountriesIncluded();
                AnalyticsTracker.getInstance().onTripleStringEvent("Tapped Countries in Rate Plan", null, product.getTitle());
            }
        });

        TextView planCostValue = (TextView) rootView.findViewById(R.id.plan_cost_value);
        TextView planCostText = (TextView) rootView.findViewById(R.id.plan_cost);
        TextView minutesValue = (TextView) rootView.findViewById(R.id.minutes_value);
        TextView minutesText = (TextView) rootView.findViewById(R.id.minutes);
        TextView primoToPrimoValue = (TextView) rootView.findViewById(R.id.primo_to_primo_value);
        TextView primoToPrimoText = (TextView) rootView.findViewById(R.id.primo_to_primo);
        planCostText.setTypeface(mediumTypeface);
        minutesText.setTypeface(mediumTypeface);
        primoToPrimoText.setTypeface(mediumTypeface);
        planCostValue.setTypeface(mediumTypeface);
        minutesValue.setTypeface(mediumTypeface);
        planCurrencyTextView.setTypeface(mediumTypeface);
        primoToPrimoValue.setTypeface(mediumTypeface);
        planNameTextView.setTypeface(mediumTypeface);

        Button buyPlanBtn = (Button) rootView.findViewById(R.id.buy_plan);
        buyPlanBtn.setTypeface(boldTypeface);
        buyPlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPlan(product);
            }
        });


        countryName.setText(country.getName());
        planNameTextView.setText(product.getTitle());
        ImageLoader.getInstance().loadUrlImage(countryImage, country.getFlag());

        // The price is the rate's string form after a dollar sign, for example a rate of 9.99
        // shows as "$9.99".
        planCostValue.setText("$" + product.getRate());
        // A null result means the product has no conversion currency, so the converted-price line
        // is removed from the layout.
        String currencyText = getConvertedPrice(product);
        if (currencyText != null) {
            planCurrencyTextView.setText(currencyText);
            planCurrencyTextView.setVisibility(View.VISIBLE);
        } else {
            planCurrencyTextView.setVisibility(View.GONE);
        }

        // For type "AGGRESSIVE" (any case) the minutes row always shows the plan minutes. For
        // other types it shows only when plan minutes is exactly "2000", and then it displays a
        // fixed string instead of the number. Null or any other value such as "500" hides the row.
        if("AGGRESSIVE".equalsIgnoreCase(product.getType())) {
            layoutMinutes.setVisibility(View.VISIBLE);
            minutesValue.setText(product.getPlan_minutes());
        } else {
            if(product.getPlan_minutes() != null){
                if(product.getPlan_minutes().equalsIgnoreCase("2000")){
                    layoutMinutes.setVisibility(View.VISIBLE);
                    minutesValue.setText(getString(R.string.primo_user_with_plan_txt));
                } else {
                    layoutMinutes.setVisibility(View.GONE);
                }
            }else{
                layoutMinutes.setVisibility(View.GONE);
            }
        }

        // The credit row is hidden for a null credit or the string "0". A credit of "5" fills the
        // template with "$5", the bundle minutes and the bundle SMS count.
        if(product.getCredit() != null){
            if(!product.getCredit().equalsIgnoreCase("0")) {
                layoutCredit.setVisibility(View.VISIBLE);
                String str_Credit = getString(R.string.details_fragment_credit_txt, "$" + product.getCredit(), product.getBundle_minutes(), product.getBundle_sms());
                creditText.setText(str_Credit);
            }else{
                layoutCredit.setVisibility(View.GONE);
            }
        }else{
            layoutCredit.setVisibility(View.GONE);
        }

        if(product.getDid()){
            DIDText.setText(getString(R.string.plan_adapter_did_txt));
            layoutDID.setVisibility(View.VISIBLE);
        }else{
            layoutDID.setVisibility(View.GONE);
        }

        // The voicemail value is upper-cased into the template, and a null value hides the row.
        if(product.getVoicemail() != null){
            String str_Voicemail = getString(R.string.plan_adapter_voice_mail_txt, product.getVoicemail().toUpperCase());
            Vtext.setText(str_Voicemail);
            layoutVoicemail.setVisibility(View.VISIBLE);
        }else{
            layoutVoicemail.setVisibility(View.GONE);
        }

        // This runs at the end of every pass, including reruns after a configuration change on
        // tablets.
        LoadingIndicator.hide();
    }


    /**
     * Does nothing for a null product. Otherwise it sends plan minutes, the "Duration" label with
     * the duration, the title, the product id, the rate converted to a string, and the code.
     */
    private void trackPlanView(Product product) {
        if (product != null) {
            AnalyticsTracker.getInstance().trackViewContent(product.getPlan_minutes(), "Duration", product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", product.getCode());
        }
    }

    /**
     * Returns null when no conversion currency is set; initViews uses that null to hide the
     * currency line.
     */
    private String getConvertedPrice(Product product) {
        if (product.getConvert_currency() == null) {
            return null;
        }
        return getString(R.string.details_fragment_currency_txt, product.getConvert_currency(), product.getConvert_rate());
    }

    private void buyPlan(final Product product) {
        // Nothing happens unless the product has a non-empty product id, which is sent with the
        // code to the availability check.
        if (product != null && product.getProduct() != null && !product.getProduct().isEmpty()) {
            // The dialog cannot be cancelled by the user; only the callbacks below dismiss it.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.CustomProgressDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            progressDialog.show();
            AccountManager2.getInstance().checkProductAvailability(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The result is applied only while the fragment is attached, because
                    // getActivity is needed to show the follow-up dialog.
                    if (BuyPlanDetailsFragment.this.isAdded()) {
                        progressDialog.dismiss();

                        // The cast relies on the availability call delivering an
                        // AvailabilityResponse.
                        AvailabilityResponse res = (AvailabilityResponse) response;
                        // An unavailable product shows only the server's limit message. An
                        // available one opens payment options and passes along the warning
                        // message.
                        if (!res.isAvailable()) {
                            NavigationManager.getInstance(getActivity()).showCustomDialog(null, null, res.getLimit_message(), null, null);
                        } else {
                            NavigationManager.getInstance(getActivity()).showPaymentOptionsDialog(product, res.getWarning_message());
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    // On error the dialog is dismissed and no message is shown.
                    if (BuyPlanDetailsFragment.this.isAdded()) {
                        progressDialog.dismiss();
                    }
                }
            }, product.getProduct(), product.getCode());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets (isPhone false) the existing root view is filled again for the new
        // configuration; phones skip this.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            initViews(rootView);
        }
    }

    private class VerifyPurchaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onVerifyAdyenPurchase")) {
                // Leaves this screen once the purchase-verification broadcast arrives.
                navigateBack();
            }
        }
    }
}
