/*
 * Lists purchasable credit products in a RecyclerView and starts a purchase when a row is tapped.
 * The RecyclerView callbacks hand off to createHolder and bindHolder. Each row shows the product
 * title and an optional converted price. When showPrices is set, a row also shows landline, mobile
 * and SMS unit prices, and these come from the one plan shared by all rows, not from the row's
 * product. A tap may record an analytics event. startPurchase then shows a blocking progress
 * dialog, asks AccountManager2 whether the product is available, and opens either the payment
 * options or a limit message through NavigationManager.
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
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;
import java.util.List;

public class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.CreditViewHolder> {

    /**
     * Rows are read from this list by position in bindHolder. The list may be null, and
     * getItemCount then reports no rows.
     */
    private final List<Product> credits;
    /**
     * activity and context hold the same object. context inflates rows, and activity supplies
     * strings, the progress dialog and navigation.
     */
    private Activity activity;
    private Context context;
    /**
     * When false, the price block is hidden and taps skip analytics tracking.
     */
    private boolean showPrices;
    /**
     * Supplies the unit prices, so every row shows the same values. A null plan hides the price
     * block.
     */
    private Country plan;

    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;
    /**
     * Shows at most three decimals and no trailing zeros. bindHolder multiplies by 100 first, so a
     * price of 0.012 is shown as "1.2".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#.###");

    public CreditAdapter(Activity activity, List<Product> credits, boolean showPrices, Country plan) {
        this.context = activity;
        this.activity = activity;

        this.credits = credits;
        this.showPrices = showPrices;
        this.plan = plan;

        // Fetched once here. Each new CreditViewHolder reads them, which it can do because it is
        // an inner class.
        primaryTypeface = PrimoApplication.getInstance().getBoldTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(CreditViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    public CreditViewHolder createHolder(ViewGroup parent, int viewType) {
        View creditViewItem = LayoutInflater.from(context).inflate(R.layout.adapter_credits, parent,
                false);

        CreditViewHolder creditViewHolder = new CreditViewHolder(creditViewItem);
        return creditViewHolder;
    }

    /**
     * The holder may be recycled, so every visibility is set on each branch to keep a reused row
     * from showing the previous product's state. The click listener is replaced on every bind so
     * that it always captures the current product.
     */
    public void bindHolder(CreditViewHolder holder, int position) {
        final Product product = credits.get(position);

        // Only logs the product's minutes. The prices shown below come from plan.
        if (product.getMinutes() != null)
            product.getMinutes().logValues();

        holder.titleView.setText(product.getTitle());

        // Null means the product has no conversion currency, so the currency line is hidden.
        String currencyValue = formatConvertedPrice(product);
        if (currencyValue == null) {
            holder.currencyView.setVisibility(View.GONE);
        } else {
            holder.currencyView.setVisibility(View.VISIBLE);
            holder.currencyView.setText(currencyValue);
        }

        holder.priceDetails.setVisibility((showPrices) ? View.VISIBLE : View.GONE);
        if (showPrices) {

            // Becomes true as soon as any one of the three plan prices exists. If none exists, the
            // whole block is hidden even though showPrices is set.
            boolean hasValidPrice = false;

            // With a null plan or null plan minutes, the three rows are left untouched. They stay
            // hidden because hasValidPrice remains false and their container is hidden below.
            if (plan != null && plan.getMinutes() != null) {
                if (plan.getMinutes().getFixed() != null) {
                    hasValidPrice = true;
                    holder.landlineTitle.setVisibility(View.VISIBLE);
                    holder.landlineView.setVisibility(View.VISIBLE);
                    // For example, a fixed price of 0.05 is scaled to 5 and shown as "5" inside
                    // the purchase_credit_price_unit string.
                    holder.landlineView.setText(activity.getString(R.string.purchase_credit_price_unit,
                            priceFormat.format(plan.getMinutes().getFixed().floatValue() * 100)));
                } else {
                    holder.landlineTitle.setVisibility(View.GONE);
                    holder.landlineView.setVisibility(View.GONE);
                }

                if (plan.getMinutes().getMobile() != null) {
                    hasValidPrice = true;
                    holder.mobileTitle.setVisibility(View.VISIBLE);
                    holder.mobileView.setVisibility(View.VISIBLE);
                    holder.mobileView.setText(activity.getString(R.string.purchase_credit_price_unit,
                            priceFormat.format(plan.getMinutes().getMobile().floatValue() * 100)));
                } else {
                    holder.mobileTitle.setVisibility(View.GONE);
                    holder.mobileView.setVisibility(View.GONE);
                }

                if (plan.getMinutes().getSms() != null) {
                    hasValidPrice = true;
                    holder.smsTitle.setVisibility(View.VISIBLE);
                    holder.smsView.setVisibility(View.VISIBLE);
                    // SMS uses its own per-message string resource, while landline and mobile
                    // share the per-unit one.
                    holder.smsView.setText(activity.getString(R.string.purchase_credit_price_unit_message,
                            priceFormat.format(plan.getMinutes().getSms().floatValue() * 100)));
                } else {
                    holder.smsTitle.setVisibility(View.GONE);
                    holder.smsView.setVisibility(View.GONE);
                }
            }

            if (!hasValidPrice)
                holder.priceDetails.setVisibility(View.GONE);
        }

        holder.creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking happens only in price-showing mode, but the purchase is attempted
                // either way.
                if (showPrices)
                    trackCreditView(product);

                startPurchase(product);
            }
        });
    }

    private void trackCreditView(Product product) {
        if (product != null) {
            // The rate is turned into text by concatenation before it is passed on.
            AnalyticsTracker.getInstance().trackViewContent(null, "Duration", product.getDuration(), product.getTitle(), product.getProduct(), product.getRate() + "", product.getCode());
        }
    }

    /**
     * Returns the currency, a space and the rate; for example, "EUR" and 4.5 give "EUR 4.5".
     * Returns null whenever the currency is null, whatever the rate.
     */
    private String formatConvertedPrice(Product credit) {
        if (credit.getConvert_currency() == null) {
            return null;
        } else {
            return credit.getConvert_currency() + " " + credit.getConvert_rate();
        }
    }

    private void startPurchase(final Product product) {
        // A null product or a null or empty product id makes the tap do nothing beyond tracking.
        if (product != null && product.getProduct() != null && !product.getProduct().isEmpty()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
            // The dialog cannot be cancelled, so it blocks the screen until one of the callbacks
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            progressDialog.show();

            AccountManager2.getInstance().checkProductAvailability(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Dismiss only while the activity is alive, because its window may already be
                    // gone once it is finishing.
                    if (null != activity && !activity.isFinishing())
                        progressDialog.dismiss();
                    // The cast requires checkProductAvailability to deliver an
                    // AvailabilityResponse to this callback.
                    AvailabilityResponse availabilityResponse = (AvailabilityResponse) response;
                    // An available product goes on to the payment options with the warning
                    // message. Otherwise only the limit message is shown and no purchase starts.
                    if (availabilityResponse.isAvailable()) {
                        NavigationManager.getInstance(activity).showPaymentOptionsDialog(product, availabilityResponse.getWarning_message());
                    } else {
                        NavigationManager.getInstance(activity).showCustomDialog(null, null, availabilityResponse.getLimit_message(), null, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // An error only closes the dialog. No message is shown, and the row can be
                    // tapped again.
                    if (null != activity && !activity.isFinishing())
                        progressDialog.dismiss();
                }
            }, product.getProduct(), product.getCode());
        }
    }

    @Override
    public int getItemCount() {
        return null != credits ? credits.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Views are found once per inflated row and reused on every later bind.
     */
    public class CreditViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout creditLayout;
        private LinearLayout priceDetails;
        private TextView titleView;
        private TextView currencyView;
        private TextView landlineTitle;
        private TextView landlineView;
        private TextView mobileTitle;
        private TextView mobileView;
        private TextView smsTitle;
        private TextView smsView;
        private Button selectButton;

        public CreditViewHolder(View itemView) {
            super(itemView);
            creditLayout = (RelativeLayout) itemView.findViewById(R.id.credit_layout);
            priceDetails = (LinearLayout) itemView.findViewById(R.id.price_details);
            titleView = (TextView) itemView.findViewById(R.id.credit_title);
            currencyView = (TextView) itemView.findViewById(R.id.price_currency);
            landlineTitle = (TextView) itemView.findViewById(R.id.landline_title);
            landlineView = (TextView) itemView.findViewById(R.id.landline);
            mobileTitle = (TextView) itemView.findViewById(R.id.mobile_title);
            mobileView = (TextView) itemView.findViewById(R.id.mobile);
            smsTitle = (TextView) itemView.findViewById(R.id.sms_title);
            smsView = (TextView) itemView.findViewById(R.id.sms);
            selectButton = (Button) itemView.findViewById(R.id.select_button);

            // Only the title is bold; every price and label view uses the regular typeface.
            titleView.setTypeface(primaryTypeface);

            currencyView.setTypeface(secondaryTypeface);
            landlineView.setTypeface(secondaryTypeface);
            landlineTitle.setTypeface(secondaryTypeface);
            mobileTitle.setTypeface(secondaryTypeface);
            mobileView.setTypeface(secondaryTypeface);
            smsTitle.setTypeface(secondaryTypeface);
            smsView.setTypeface(secondaryTypeface);
        }
    }
}
