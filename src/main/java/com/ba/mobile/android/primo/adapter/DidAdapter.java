/*
 * Lists purchasable number products in a RecyclerView and handles taps on them. bindHolder picks
 * an icon from the product type and shows the price. The row whose title equals the localized
 * free-trial string is treated specially: its rate is shown as is, and a tap sends a local
 * broadcast through notifyDidAdded instead of buying. Other taps go through startPurchase, which
 * holds a progress dialog while AccountManager2 checks availability, then opens the payment
 * options or a limit message. Every tap is reported to analytics.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account2.Product;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.AvailabilityResponse;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.primo.mobile.android.app.R;

import java.util.List;

public class DidAdapter extends RecyclerView.Adapter<DidAdapter.DidViewHolder>
        implements MarkerListener {

    private final List<Product> dids;
    /**
     * The application context is used only for the local broadcast. Inflation, strings and dialogs
     * use activity.
     */
    private Context context = PrimoApplication.getInstance().getApplicationContext();
    private Activity activity;

    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;

    public DidAdapter(Activity activity, List<Product> dids) {
        this.activity = activity;
        this.dids = dids;

        primaryTypeface = PrimoApplication.getInstance().getBoldTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public DidViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DidViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    public DidViewHolder createHolder(ViewGroup parent, int viewType) {
        View didViewItem = LayoutInflater.from(activity).inflate(R.layout.adapter_dids, parent,
                false);

        DidViewHolder didViewHolder = new DidViewHolder(didViewItem);
        return didViewHolder;
    }

    /**
     * The title must be non-null because equals is called on it. The free-trial match compares it
     * with a localized string, so it depends on the current locale.
     */
    public void bindHolder(DidViewHolder holder, int position) {

        final Product product = dids.get(position);

        if (product.getMinutes() != null)
            product.getMinutes().logValues();

        // The type is compared ignoring case, and a null type falls through to the default icon.
        if ("VOICEMAIL".equalsIgnoreCase(product.getType())) {
            holder.imageView.setImageResource(R.drawable.home_voicemail);
        } else {
            holder.imageView.setImageResource(R.drawable.home_did);
        }

        holder.titleView.setText(product.getTitle());
        if (product.getTitle().equals(activity.getString(R.string.purchase_did_free_trial))) {
            // The free-trial rate has no dollar sign and no converted price. currencyView is
            // hidden so a recycled row cannot keep an earlier value.
            holder.priceView.setText(product.getRate());
            holder.currencyView.setVisibility(View.GONE);
        } else {
            // Other rates get a literal dollar prefix, so a rate of 4.99 shows "$4.99".
            holder.priceView.setText("$" + product.getRate());

            String currencyValue = formatConvertedPrice(product);
            if (currencyValue == null) {
                holder.currencyView.setVisibility(View.GONE);
            } else {
                holder.currencyView.setVisibility(View.VISIBLE);
                holder.currencyView.setText(currencyValue);
            }
        }


        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics log the product title, except for free-trial taps, which log the fixed
                // text "Free Trial" so the event does not depend on the locale.
                String title = product.getTitle();

                if (!product.getTitle().equals(activity.getString(R.string.purchase_did_free_trial))) {
                    startPurchase(product);
                } else {
                    title = "Free Trial";
                    // A free trial needs no purchase, so a broadcast is sent instead.
                    notifyDidAdded();
                }
                AnalyticsTracker.getInstance().onTripleStringEvent("Tapped Primo US Number Product", null, title);
            }
        });
    }

    /**
     * Returns the currency, a space and the rate, such as "EUR 4.5", or null when there is no
     * conversion currency.
     */
    private String formatConvertedPrice(Product did) {
        if (did.getConvert_currency() == null) {
            return null;
        } else {
            return did.getConvert_currency() + " " + did.getConvert_rate();

        }
    }

    private void startPurchase(final Product product) {
        // Nothing happens without a non-empty product id. Otherwise the non-cancelable dialog
        // stays up until a callback answers.
        if (product != null && product.getProduct() != null && !product.getProduct().isEmpty()) {
            final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.CustomProgressDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Large);
            progressDialog.show();

            AccountManager2.getInstance().checkProductAvailability(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Dismiss is skipped once the activity is finishing, because its window may
                    // already be gone.
                    if (null != activity && !activity.isFinishing())
                        progressDialog.dismiss();
                    // The cast requires the availability check to deliver an AvailabilityResponse.
                    AvailabilityResponse availabilityResponse = (AvailabilityResponse) response;
                    // An available product opens the payment options with the warning message; an
                    // unavailable one only shows the limit message.
                    if (availabilityResponse.isAvailable()) {
                        NavigationManager.getInstance(activity).showPaymentOptionsDialog(product, availabilityResponse.getWarning_message());
                    } else {
                        NavigationManager.getInstance(activity).showCustomDialog(null, null, availabilityResponse.getLimit_message(), null, null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // An error only closes the dialog and shows no message.
                    if (null != activity && !activity.isFinishing())
                        progressDialog.dismiss();
                }
            }, product.getProduct(), product.getCode());
        }
    }

    @Override
    public int getItemCount() {
        return dids != null ? dids.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * An inner class so that it can apply the adapter's typefaces: bold for the title, and regular
     * for the price and the converted price.
     */
    public class DidViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private TextView titleView;
        private TextView priceView;
        private TextView currencyView;
        private ImageView imageView;

        public DidViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.did_layout);
            titleView = (TextView) itemView.findViewById(R.id.did_title);
            priceView = (TextView) itemView.findViewById(R.id.did_price);
            currencyView = (TextView) itemView.findViewById(R.id.did_price_currency);
            imageView = (ImageView) itemView.findViewById(R.id.did_image);

            titleView.setTypeface(primaryTypeface);

            priceView.setTypeface(secondaryTypeface);
            currencyView.setTypeface(secondaryTypeface);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process
     * receive the action. Nothing is sent while activity is null, even though the broadcast itself
     * uses the application context.
     */
    public void notifyDidAdded() {
        if (activity != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("com.primo.mobile.android.app.onDidAdded"));
        }
    }
}
