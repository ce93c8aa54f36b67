/*
 * Binds a list of Product plans to RecyclerView cards and routes a tap to the next step. Binding
 * fills the title, the dollar price, an optional converted price, the did label and the flag
 * image. It then shows a section chosen by plan type: BUNDLE, AGGRESSIVE or any other value. A tap
 * on a bundle looks up its Country in PlanCatalog and opens the plan details. A tap on any other
 * plan records analytics and calls checkPlanAvailability. That method blocks the screen with a
 * progress dialog until the account API answers, then shows either the limit message or the
 * payment options.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.PlanCatalog;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter {

    private final List<Product> plans;
    private Context context;
    private Activity activity;
    private Typeface titleTypeface;
    private Typeface detailTypeface;
    private Typeface priceTypeface;
    /**
     * Country passed in by the caller; a bundle tap overwrites it with the catalog lookup result,
     * even when that lookup returns null.
     */
    private Country selectedBundle;

    private DecimalFormat priceFormat = new DecimalFormat("#.##");

    public PlanAdapter(Activity activity, List<Product> plans, Country selectedBundle) {
        this.context = this.activity = activity;
        this.plans = plans;
        this.selectedBundle = selectedBundle;
        titleTypeface = PrimoApplication.getInstance().getBoldTypeface();
        priceTypeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPlanViewHolder(viewGroup, i);
    }

    /**
     * Inflates adapter_plans without attaching it to the parent; the view type argument is
     * ignored, so every row uses the same layout.
     */
    public PlanViewHolder createPlanViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.adapter_plans, viewGroup, false);

        PlanViewHolder viewHolder = new PlanViewHolder(v);
        return viewHolder;
    }

    /**
     * Returns null when the plan has no conversion currency, which the bind step turns into a
     * hidden label. Otherwise it joins currency and rate with a space, so "CAD" and 12.5 give "CAD
     * 12.5". That text and the duration fill plan_adapter_currency_txt, the same template the
     * dollar price uses.
     */
    private String formatConvertedPrice(Product plan) {
        if (plan.getConvert_currency() == null) {
            return null;
        }
        String price = plan.getConvert_currency() + " " + plan.getConvert_rate();

        return activity.getString(R.string.plan_adapter_currency_txt, price,

                plan.getDuration());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindPlanViewHolder((PlanViewHolder) viewHolder, position);
    }

    public void bindPlanViewHolder(final PlanViewHolder viewHolder, int position) {
        final Product plan = plans.get(position);

        // The minutes object is only logged when present; nothing from it is displayed.
        if (plan.getMinutes() != null) {
            plan.getMinutes().logValues();
        }

        // Attached on each bind and capturing this position's plan, so a recycled card never acts
        // on the plan it showed before.
        viewHolder.planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (plan != null) {

                    // Bundles open their overview; other plans are checked for availability first
                    if (!"BUNDLE".equalsIgnoreCase(plan.getType())) {
                        trackPlanSelected(plan);
                        checkPlanAvailability(plan);
                    } else {
                        // The plan code is used as the country code for the catalog lookup; when
                        // no Country matches, the tap does nothing.
                        selectedBundle = PlanCatalog.getInstance().findCountryByCode(plan.getCode());
                        if (selectedBundle != null) {
                            NavigationManager.getInstance(activity).showBuyPlanDetails(plan, selectedBundle);
                            AnalyticsTracker.getInstance().onTripleStringEvent("Tapped Rate Plan Overview", selectedBundle.getCode(), plan.getTitle());
                            EventTracker.getInstance().trackSearchCountry("Tapped Rate Plan Overview", selectedBundle.getCode());
                        }
                    }

                }
            }
        });
        viewHolder.countryName.setText(plan.getTitle());
        // The base price always carries a "$" prefix whatever the plan's currency; a converted
        // price, if any, goes in priceCurrency.
        viewHolder.price.setText(activity.getString(R.string.plan_adapter_currency_txt, "$" + plan.getRate(), plan.getDuration()));
        // Rows are recycled, so every plan type branch sets the visibility of planData
        // and aggressivePlan itself.
        if ("BUNDLE".equalsIgnoreCase(plan.getType())) {

            viewHolder.aggressivePlan.setVisibility(View.GONE);
            if (plan.getCredit() != null) {

                // plan_minutes is compared as the string "0". A bundle with zero minutes, or with
                // no credit, hides planData entirely, so no credit, SMS or minute values from an
                // earlier plan show.
                if (!"0".equalsIgnoreCase(plan.getPlan_minutes())) {

                    viewHolder.credit.setText("$" + plan.getCredit());
                    viewHolder.planData.setVisibility(View.VISIBLE);
                    viewHolder.smsCount.setText(plan.getBundle_sms());
                    viewHolder.minutes.setText(plan.getBundle_minutes());
                } else {
                    viewHolder.planData.setVisibility(View.GONE);
                }

            } else {
                viewHolder.planData.setVisibility(View.GONE);

            }

        } else if ("AGGRESSIVE".equalsIgnoreCase(plan.getType())) {

            // INVISIBLE rather than GONE keeps the space planData occupies, while aggressivePlan
            // shows the plan minutes through aggressive_plan_minutes.
            viewHolder.planData.setVisibility(View.INVISIBLE);
            viewHolder.aggressivePlan.setVisibility(View.VISIBLE);
            viewHolder.aggressiveValue.setText(activity.getString(R.string.aggressive_plan_minutes, plan.getPlan_minutes()));

        } else {
            viewHolder.aggressivePlan.setVisibility(View.GONE);
            viewHolder.planData.setVisibility(View.VISIBLE);
        }


        if (plan.getDid()) {

            viewHolder.did.setText(activity.getString(R.string.plan_adapter_did_txt));
            viewHolder.did.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the label's space in the row when the plan has no did.
            viewHolder.did.setVisibility(View.INVISIBLE);
        }

        String priceCurrency = formatConvertedPrice(plan);
        if (priceCurrency == null) {
            // Likewise INVISIBLE, so the row keeps the label's space when there is no conversion
            // currency.
            viewHolder.priceCurrency.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.priceCurrency.setVisibility(View.VISIBLE);
            viewHolder.priceCurrency.setText(priceCurrency);
        }


        // The flag is loaded from the plan's flag URL into the holder's ImageView.
        ImageLoader.getInstance().loadUrlImage(viewHolder.countryImage, plan.getFlag());
    }

    private void trackPlanSelected(Product product) {

        if (product != null) {
            // Sends plan minutes, duration, title, product id, the rate turned into text by + "",
            // and the plan code.
            AnalyticsTracker.getInstance().trackViewContent(product.getPlan_minutes(), "Duration", product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", product.getCode());
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (plans != null) {
            return plans.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * An inner class so its constructor can read the adapter's typeface fields. Views are looked
     * up and styled once per holder, not on every bind.
     */
    public class PlanViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout planLayout;
        private LinearLayout planData;
        private TextView countryName;
        private ImageView countryImage;
        private TextView price;
        private TextView minutes;
        private TextView smsCount;
        private TextView did;
        private TextView credit;
        private TextView priceCurrency;
        private LinearLayout aggressivePlan;
        private Button selectButton;
        private TextView aggressiveValue;


        public PlanViewHolder(View itemView) {
            super(itemView);
            planLayout = (RelativeLayout) itemView.findViewById(R.id.plan_layout);
            planData = (LinearLayout) itemView.findViewById(R.id.plan_data);
            countryName = (TextView) itemView.findViewById(R.id.country_name);
            countryImage = (ImageView) itemView.findViewById(R.id.country_image);
            price = (TextView) itemView.findViewById(R.id.price);
            minutes = (TextView) itemView.findViewById(R.id.minutes);
            smsCount = (TextView) itemView.findViewById(R.id.plan_sms);
            did = (TextView) itemView.findViewById(R.id.did);
            credit = (TextView) itemView.findViewById(R.id.credit);
            priceCurrency = (TextView) itemView.findViewById(R.id.price_currency);
            aggressivePlan = (LinearLayout) itemView.findViewById(R.id.aggressive_plan);
            selectButton = (Button) itemView.findViewById(R.id.select_button);
            aggressiveValue = (TextView) itemView.findViewById(R.id.aggressice_value);

            countryName.setTypeface(titleTypeface);
            price.setTypeface(titleTypeface);
            minutes.setTypeface(detailTypeface);
            smsCount.setTypeface(detailTypeface);
            did.setTypeface(detailTypeface);
            credit.setTypeface(detailTypeface);
            priceCurrency.setTypeface(detailTypeface);
        }
    }


    private void checkPlanAvailability(final Product plan) {
        // Nothing happens unless the plan has a non-empty product id, since that id is what the
        // availability request sends.
        if (plan == null || plan.getProduct() == null || plan.getProduct().isEmpty()) {
            return;
        }
        final ProgressDialog progress = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
        // A non-cancelable dialog keeps the user from tapping another plan while the request is
        // out; only the callbacks dismiss it.
        progress.setCancelable(false);
        progress.setProgressStyle(android.R.style.Widget_ProgressBar_Large);

        progress.show();

        AccountManager2.getInstance().checkProductAvailability(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse resp) {
                // Dismissal is skipped when the activity is finishing, since its window may
                // already be going away.
                if (activity != null && !activity.isFinishing()) {
                    progress.dismiss();
                }

                // Cast to AvailabilityResponse. An unavailable plan shows only the limit message;
                // an available one opens payment options carrying the warning message.
                AvailabilityResponse response = (AvailabilityResponse) resp;

                if (!response.isAvailable()) {
                    NavigationManager.getInstance(activity).showCustomDialog(null,
                            null, response.getLimit_message(), null, null);

                } else {

                    NavigationManager.getInstance(activity).showPaymentOptionsDialog(plan, response.getWarning_message());
                }

            }

            @Override
            public void onError(int errorCode, String msg) {

                // On error the dialog is dismissed and nothing else happens; errorCode and msg are
                // not shown.
                if (activity != null && !activity.isFinishing()) {
                    progress.dismiss();
                }
            }
        }, plan.getProduct(), plan.getCode());
    }
}
