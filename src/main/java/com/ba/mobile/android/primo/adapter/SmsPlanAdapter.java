/*
 * Binds SMS credit Product plans to RecyclerView cards showing the title, the dollar price, an
 * optional converted price and the message count. Every tap on a card records analytics and calls
 * checkPlanAvailability. That method shows a non-cancelable progress dialog and asks the account
 * API whether the product is available, then shows the limit message or the payment options. There
 * is no branching by plan type, so every card takes the same bind and click path.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class SmsPlanAdapter extends RecyclerView.Adapter {

    private final List<Product> plans;
    private Context context;
    private Activity activity;
    private Typeface titleTypeface;
    private boolean showDetails;
    private Typeface priceTypeface;

    private DecimalFormat priceFormat = new DecimalFormat("#.###");

    public SmsPlanAdapter(Activity activity, List<Product> plans, boolean showDetails) {
        this.context = this.activity = activity;
        this.plans = plans;
        this.showDetails = showDetails;
        titleTypeface = PrimoApplication.getInstance().getBoldTypeface();
        priceTypeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSmsPlanViewHolder(viewGroup, i);
    }

    /**
     * Inflates adapter_sms without attaching it to the parent; the view type argument is ignored,
     * so all rows share one layout.
     */
    public SmsPlanViewHolder createSmsPlanViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.adapter_sms, viewGroup, false);

        SmsPlanViewHolder viewHolder = new SmsPlanViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSmsPlanViewHolder((SmsPlanViewHolder) viewHolder, position);
    }

    public void bindSmsPlanViewHolder(final SmsPlanViewHolder viewHolder, int position) {
        final Product plan = plans.get(position);

        // Minutes are only logged when present; SMS cards display nothing from them.
        if (plan.getMinutes() != null) {
            plan.getMinutes().logValues();
        }

        viewHolder.creditTitle.setText(plan.getTitle());

        // The price always carries a "$" prefix whatever the plan's currency.
        viewHolder.creditPrice.setText("$" + plan.getRate());

        // A null result hides the converted label with GONE, so it collapses instead of leaving a
        // gap. Otherwise the raw text is shown, for example "CAD 12.5", without a duration.
        String priceCurrency = formatConvertedPrice(plan);
        if (priceCurrency == null) {
            viewHolder.currencyPrice.setVisibility(View.GONE);
        } else {
            viewHolder.currencyPrice.setVisibility(View.VISIBLE);
            viewHolder.currencyPrice.setText(priceCurrency);
        }

        // The message count is inserted into the sms_adapter_number_of_message_txt template.
        viewHolder.messageTitle.setText(activity.getString(R.string.sms_adapter_number_of_message_txt, plan.getNum_messages()));

        // Set on each bind so the listener captures this position's plan rather than the plan a
        // recycled card showed before.
        viewHolder.creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackPlanSelected(plan);
                checkPlanAvailability(plan);
            }
        });



    }

    private void trackPlanSelected(Product product) {

        if (product != null) {
            // Passes null where the minutes value goes; the rest are duration, title, product id,
            // the rate as text and the plan code.
            AnalyticsTracker.getInstance().trackViewContent(null, "Duration", product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", product.getCode());
        }

    }

    private String formatConvertedPrice(Product plan) {
        if (plan.getConvert_currency() == null) {
            return null;
        }
        // Currency and rate joined by a single space, with no template or duration added.
        return plan.getConvert_currency() + " " + plan.getConvert_rate();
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
     * An inner class so it can apply the adapter's typefaces; lookups and styling happen once per
     * holder, not on every bind.
     */
    public class SmsPlanViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout creditLayout;
        private LinearLayout priceDetails;
        private TextView creditTitle;
        private TextView creditPrice;
        private TextView messageTitle;
        private Button selectButton;
        private TextView currencyPrice;

        public SmsPlanViewHolder(View itemView) {
            super(itemView);
            creditLayout = (RelativeLayout) itemView.findViewById(R.id.credit_layout);
            priceDetails = (LinearLayout) itemView.findViewById(R.id.price_details);
            creditTitle = (TextView) itemView.findViewById(R.id.credit_title);
            creditPrice = (TextView) itemView.findViewById(R.id.credit_price);
            messageTitle = (TextView) itemView.findViewById(R.id.number_of_message_title);
            currencyPrice = (TextView) itemView.findViewById(R.id.currency_price);
            selectButton = (Button) itemView.findViewById(R.id.select_button);

            creditTitle.setTypeface(titleTypeface);
            creditPrice.setTypeface(titleTypeface);
            messageTitle.setTypeface(priceTypeface);
            currencyPrice.setTypeface(priceTypeface);
        }
    }


    private void checkPlanAvailability(final Product plan) {
        // Returns without a dialog or request when the product id is null or empty, since that id
        // is what the request sends.
        if (plan == null || plan.getProduct() == null || plan.getProduct().isEmpty()) {
            return;
        }
        final ProgressDialog progress = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
        // Non-cancelable, so the user cannot start another check while this one is pending; only
        // the callbacks dismiss it.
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

                AvailabilityResponse response = (AvailabilityResponse) resp;

                // An unavailable product shows only the limit message; an available one opens
                // payment options with the response's warning message.
                if (!response.isAvailable()) {
                    NavigationManager.getInstance(activity).showCustomDialog(null,
                            null, response.getLimit_message(), null, null);

                } else {

                    NavigationManager.getInstance(activity).showPaymentOptionsDialog(plan, response.getWarning_message());

                }

            }

            @Override
            public void onError(int errorCode, String msg) {

                // Errors only dismiss the dialog; the code and message are not shown.
                if (activity != null && !activity.isFinishing()) {
                    progress.dismiss();
                }
            }
        }, plan.getProduct(), plan.getCode());
    }
}
