/*
 * Shows purchasable Product plans in a RecyclerView, one card per plan with its title, dollar
 * rate, minutes text, an optional converted price and a flag image loaded from a URL. Tapping a
 * card records analytics and then, if the plan has a non-empty product, shows a progress dialog
 * that cannot be cancelled and asks AccountManager2 whether the product can be bought. The
 * callback dismisses that dialog and, on success, uses NavigationManager to open either a
 * limit-message dialog or the payment options dialog. The constructor reads both typefaces before
 * any holder exists, and each holder applies them.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class AggressivePlanAdapter extends RecyclerView.Adapter<AggressivePlanAdapter.PlanViewHolder> {


    /**
     * Stored as passed in; getItemCount treats a null list as zero rows.
     */
    private final List<Product> plans;
    private Activity activity;
    private Context context;

    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;

    private DecimalFormat priceFormat = new DecimalFormat("#.##");


    /**
     * Inner class holding references to all plan view components.
     */
    public class PlanViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout planLayout;
        private TextView countryName;
        private TextView priceText;
        private TextView minutesText;
        private TextView priceCurrencyText;
        private ImageView flagImage;
        private Button selectButton;


        /**
         * Views are looked up once per holder so that binding only sets values. The typeface
         * fields are read here, and the adapter constructor sets them before RecyclerView can ask
         * for a holder.
         */
        public PlanViewHolder(View itemView) {
            super(itemView);

            planLayout = (RelativeLayout) itemView.findViewById(R.id.plan_layout);
            countryName = (TextView) itemView.findViewById(R.id.country_name);
            flagImage = (ImageView) itemView.findViewById(R.id.country_image);
            priceText = (TextView) itemView.findViewById(R.id.price);
            minutesText = (TextView) itemView.findViewById(R.id.minutes);
            priceCurrencyText = (TextView) itemView.findViewById(R.id.price_currency);
            selectButton = (Button) itemView.findViewById(R.id.select_button);


            countryName.setTypeface(primaryTypeface);
            priceText.setTypeface(primaryTypeface);

            minutesText.setTypeface(secondaryTypeface);
            priceCurrencyText.setTypeface(secondaryTypeface);

        }
    }

    /**
     * Constructor.
     *
     * @param activity, activity parent which loads this view
     * @param plans,    list of plans
     */
    public AggressivePlanAdapter(Activity activity, List<Product> plans) {
        this.context = activity;
        this.activity = activity;

        this.plans = plans;
        // Bold serves as primary for the country name and price, and regular serves as secondary
        // for the minutes and converted price.
        primaryTypeface = PrimoApplication.getInstance().getBoldTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getRegularTypeface();

    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_aggressive_plan, parent, false);

        // Return a new holder instance
        PlanViewHolder viewHolder = new PlanViewHolder(itemView);

        return viewHolder;

    }


    /**
     * Returns null when there is no conversion currency, which onBindViewHolder reads as hide the
     * field. Otherwise it joins currency and rate with a space: currency EUR and rate 4.5 give
     * "EUR 4.5".
     */
    private String formatConvertedPrice(Product product)
    {
        if (product.getConvert_currency() == null)
            return null;
        else
        {
            String result = product.getConvert_currency() + " " + product.getConvert_rate();

            return result;
        }
    }
    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        // plan is final so the click listener keeps this row's product; logValues runs only when
        // minutes are present.
        final Product plan = plans.get(position);
        if (plan.getMinutes() != null)
            plan.getMinutes().logValues();


        // On tap, analytics is tracked first, then the purchase flow starts, then the tapped
        // country's code is recorded.
        holder.planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackPlanTap(plan);
                startPurchase(plan);

                EventTracker.getInstance().trackSearchCountry("Tapped Popular Country", plan.getCode());


            }
        });

        holder.countryName.setText(plan.getTitle());

        holder.priceText.setText("$" + plan.getRate());
        holder.minutesText.setText(activity.getString(R.string.aggressive_plan_minutes, plan.getPlan_minutes()));

        String convertPrice = formatConvertedPrice(plan);
        // Both branches set visibility because a recycled holder keeps the previous plan's state;
        // without the VISIBLE call, a row bound after a hidden one would stay hidden.
        if (convertPrice == null)
            holder.priceCurrencyText.setVisibility(View.GONE);
        else
        {
            holder.priceCurrencyText.setVisibility(View.VISIBLE);
            holder.priceCurrencyText.setText(convertPrice);
        }


        ImageLoader.getInstance().loadUrlImage(holder.flagImage, plan.getFlag());

    }


    /**
     * A null plan is skipped; the rate is passed as a string built by concatenation.
     */
    private void trackPlanTap(Product plan) {
        if (plan != null) {
            AnalyticsTracker.getInstance().trackViewContent(plan.getPlan_minutes(), "Duration",
                    plan.getDuration(), plan.getTitle(),
                    plan.getProduct(), "" + plan.getRate(), plan.getCode());
        }
    }

    /**
     * Nothing happens unless the plan has a non-empty product. The dialog cannot be cancelled, so
     * it stays up until one of the callbacks dismisses it.
     */
    private void startPurchase(Product plan) {
        if (plan != null && plan.getProduct() != null && !plan.getProduct().isEmpty()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            progressDialog.show();

            // Check product availability and navigate based on the response

            final Product product = plan;

            AccountManager2.getInstance().checkProductAvailability(
                    new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // Dismisses only while the activity is alive, so the dialog is not
                            // closed against a window that is being torn down.
                            if (activity != null && !activity.isFinishing()) {
                                progressDialog.dismiss();
                            }

                            // The response is cast to AvailabilityResponse: unavailable shows the
                            // limit message in a custom dialog, and available opens the payment
                            // options with any warning message.
                            AvailabilityResponse data = (AvailabilityResponse) response;
                            if (!data.isAvailable()) {
                                NavigationManager.getInstance(activity).showCustomDialog(null, null, data.getLimit_message(), null, null);
                            } else {
                                NavigationManager.getInstance(activity).showPaymentOptionsDialog(product, data.getWarning_message());
                            }

                        }

                        // On error the progress dialog is only dismissed, and nothing is shown to
                        // the user.
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (activity != null && !activity.isFinishing()) {
                                progressDialog.dismiss();
                            }
                        }

                    }

                    , plan.getProduct(), plan.getCode());


        }
    }

    // obtain item counts for list
    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return plans != null ? plans.size() : 0;
    }

    // on RecyclerView attached
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

}
