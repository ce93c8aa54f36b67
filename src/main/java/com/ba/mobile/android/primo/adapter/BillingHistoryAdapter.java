/*
 * Lists billing history entries in a RecyclerView and opens a details dialog for a tapped row.
 * Each row shows a short date, the order id, a dollar amount with two decimals and the type text.
 * Rows are tinted by numeric type code: 2 green, 4 blue, 3 orange, and 5, 0 or 1 gray; other codes
 * set no colors. The row and the dialog convert the entry's epoch seconds the same way, by
 * shifting with the Los Angeles offset before formatting, and the dialog reuses the same type-code
 * mapping for its title background, label colors and button background. The constructor picks the
 * typefaces: regular as primary and bold as secondary, the reverse of AggressivePlanAdapter.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.HistoryEntry;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BillingHistoryAdapter extends RecyclerView.Adapter<BillingHistoryAdapter.BillingViewHolder> {

    /**
     * Stored as passed in; a null list yields zero rows.
     */
    private final List<HistoryEntry> items;
    private Activity activity;
    private Context context;

    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;

    /**
     * Holds the last opened dialog. Each tap replaces it, and the done button's listener reads
     * this field when clicked.
     */
    private Dialog detailsDialog = null;

    /**
     * Always prints at least one integer digit and exactly two decimals: 5 gives "5.00", 0.5 gives
     * "0.50", and 12.3 gives "12.30".
     */
    private NumberFormat amountFormat = new DecimalFormat("#0.00");

    /**
     * Inner class holding references to all billing history view components.
     */
    public class BillingViewHolder extends RecyclerView.ViewHolder {
        View indicator;
        TextView dateTitle;
        TextView billTitle;
        TextView dateValue;
        TextView billValue;
        TextView costValue;
        TextView titleText;
        LinearLayout mainLayout;
        ImageView arrowImage;


        /**
         * The views are found once per holder. The typefaces come from adapter fields, which the
         * constructor sets before any holder is created.
         */
        BillingViewHolder(View itemView) {
            super(itemView);

            indicator = itemView.findViewById(R.id.indicator);
            dateValue = (TextView) itemView.findViewById(R.id.date_title_value);
            dateTitle = (TextView) itemView.findViewById(R.id.date_title);
            billValue = (TextView) itemView.findViewById(R.id.bill_title_value);
            titleText = (TextView) itemView.findViewById(R.id.title);
            costValue = (TextView) itemView.findViewById(R.id.cost_value);
            billTitle = (TextView) itemView.findViewById(R.id.bill_title);

            mainLayout = (LinearLayout) itemView.findViewById(R.id.main);
            arrowImage = (ImageView) itemView.findViewById(R.id.imageButton);

            dateValue.setTypeface(primaryTypeface);
            billValue.setTypeface(primaryTypeface);
            titleText.setTypeface(secondaryTypeface);
            costValue.setTypeface(primaryTypeface);
            billTitle.setTypeface(secondaryTypeface);
            dateTitle.setTypeface(secondaryTypeface);
        }
    }

    public BillingHistoryAdapter(Activity activity, List<HistoryEntry> items) {
        this.context = activity;
        this.activity = activity;
        this.items = items;
        // Values use regular and labels or titles use bold, which is the opposite assignment from
        // AggressivePlanAdapter.
        primaryTypeface = PrimoApplication.getInstance().getRegularTypeface();
        secondaryTypeface = PrimoApplication.getInstance().getBoldTypeface();
    }

    @Override
    public BillingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_billing_history, parent, false);
        BillingViewHolder viewHolder = new BillingViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BillingViewHolder holder, final int position) {
        final HistoryEntry billingHistoryItem = items.get(position);

        // Get Los Angeles time zone offset
        TimeZone timeZone = TimeZone.getTimeZone("America/Los_Angeles");

        // Calculate milliseconds epoch
        long millis = billingHistoryItem.getHistoryEpoch() * 1000L;
        // The 1000L factor makes the product a long, so large epoch seconds do not overflow an
        // int. getOffset includes daylight saving: in winter it is -28,800,000 ms, so millis -
        // offset moves the instant 8 hours later before the device's default zone formats it.
        int offset = timeZone.getOffset(millis);

        // SHORT date style follows the default locale's order and separators.
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        holder.dateValue.setText(" " + formatter.format(millis - offset));

        holder.billValue.setText(" " + billingHistoryItem.getOrderId());
        // The amount is turned into a double and formatted with amountFormat, so 7.5 shows as
        // "$7.50".
        double amount = Double.valueOf(billingHistoryItem.getAMOUNT());
        String prefix = "$";
        String amountValue = prefix + amountFormat.format(amount);
        holder.costValue.setText(amountValue);
        int color;
        // For codes 2, 4 and 3, the indicator, cost and title share one color. For the gray group,
        // the indicator is gray but the text uses the title color. Any other code sets no colors,
        // so a recycled holder keeps the colors from the entry it showed before.
        if (billingHistoryItem.getTypeCode() == 2) {
            color = ContextCompat.getColor(context, R.color.billing_history_green);
            holder.indicator.setBackgroundColor(color);
            holder.costValue.setTextColor(color);
            holder.titleText.setTextColor(color);

        } else if (billingHistoryItem.getTypeCode() == 4) {
            color = ContextCompat.getColor(context, R.color.billing_history_blue);
            holder.indicator.setBackgroundColor(color);
            holder.costValue.setTextColor(color);
            holder.titleText.setTextColor(color);

        } else if (billingHistoryItem.getTypeCode() == 5 ||
                billingHistoryItem.getTypeCode() == 0 ||
                billingHistoryItem.getTypeCode() == 1) {
            int title = ContextCompat.getColor(context, R.color.billing_history_title);
            color = ContextCompat.getColor(context, R.color.billing_history_gray);
            holder.indicator.setBackgroundColor(color);
            holder.costValue.setTextColor(title);
            holder.titleText.setTextColor(title);

        } else if (billingHistoryItem.getTypeCode() == 3) {
            color = ContextCompat.getColor(context, R.color.billing_history_orange);
            holder.indicator.setBackgroundColor(color);
            holder.costValue.setTextColor(color);
            holder.titleText.setTextColor(color);
        }
        holder.titleText.setText(billingHistoryItem.getType());
        // position is captured as final at bind time, and the entry is looked up again from items
        // when the row is clicked.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailsDialog(items.get(position));

            }
        });
        // Rotates the arrow so it points the other way in right-to-left locales.
        if (RtlLocales.isRtl(Locale.getDefault())) {
            holder.arrowImage.setRotation(180);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Builds a new Dialog on each call, with no title bar and a transparent window background so
     * the layout's rounded drawables show through; a touch outside does not close it.
     */
    private void showDetailsDialog(final HistoryEntry item) {

        this.detailsDialog = new Dialog(this.activity);

        detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = null;
        if ((window = detailsDialog.getWindow()) != null) {
            detailsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        detailsDialog.setCanceledOnTouchOutside(false);
        detailsDialog.setContentView(R.layout.dialog_billing_history_details);
        TextView title = (TextView) detailsDialog.findViewById(R.id.billing_detail_title);
        TextView type = (TextView) detailsDialog.findViewById(R.id.details_type);
        TextView type_value = (TextView) detailsDialog.findViewById(R.id.details_type_value);
        TextView bill = (TextView) detailsDialog.findViewById(R.id.details_bill);
        TextView bill_value = (TextView) detailsDialog.findViewById(R.id.details_bill_value);
        TextView date = (TextView) detailsDialog.findViewById(R.id.details_date);
        TextView date_value = (TextView) detailsDialog.findViewById(R.id.details_date_value);
        TextView time = (TextView) detailsDialog.findViewById(R.id.details_time);
        TextView time_value = (TextView) detailsDialog.findViewById(R.id.details_time_value);
        TextView amount = (TextView) detailsDialog.findViewById(R.id.details_amount);
        TextView amount_value = (TextView) detailsDialog.findViewById(R.id.details_amount_value);
        TextView description = (TextView) detailsDialog.findViewById(R.id.details_description);
        TextView description_value = (TextView) detailsDialog.findViewById(R.id.details_description_value);
        Button button = (Button) detailsDialog.findViewById(R.id.details_done_btn);

        // Labels and the title use the bold secondary typeface, and values use the regular primary
        // one.
        title.setTypeface(this.secondaryTypeface);
        type.setTypeface(this.secondaryTypeface);
        type_value.setTypeface(this.primaryTypeface);
        bill.setTypeface(this.secondaryTypeface);
        bill_value.setTypeface(this.primaryTypeface);
        date.setTypeface(this.secondaryTypeface);
        date_value.setTypeface(this.primaryTypeface);
        time.setTypeface(this.secondaryTypeface);
        button.setTypeface(this.secondaryTypeface);
        date_value.setTypeface(this.primaryTypeface);
        time_value.setTypeface(this.primaryTypeface);
        amount.setTypeface(this.secondaryTypeface);
        amount_value.setTypeface(this.primaryTypeface);
        description.setTypeface(this.secondaryTypeface);
        description_value.setTypeface(this.primaryTypeface);

        // With a null item the views are styled but the dialog is never shown.
        if (item != null) {
            type_value.setText(item.getType());
            bill_value.setText(String.valueOf(item.getOrderId()));

            // Get Los Angeles time zone offset
            TimeZone timeZone = TimeZone.getTimeZone("America/Los_Angeles");

            // Calculate milliseconds epoch
            long millis = item.getHistoryEpoch() * 1000L;
            // Same shift as in onBindViewHolder, so the date in the dialog matches the row.
            int offset = timeZone.getOffset(millis);

            DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
            date_value.setText(" " + formatter.format(millis - offset));

            // The time uses the same shifted instant, so date and time agree with each other.
            DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            time_value.setText(" " + timeFormatter.format(millis - offset));

            String prefix = "$";
            double amountPrice = Double.valueOf(item.getAMOUNT());
            amount_value.setText(prefix + amountFormat.format(amountPrice));
            description_value.setText(item.getDescription());
            int color;
            title.setText(item.getType());
            // Code 2 gives a green rounded title with white text, plus green type and amount
            // labels and a green done button; the bill, date and description colors are left as in
            // the layout.
            if (item.getTypeCode() == 2) {
                title.setBackgroundResource(R.drawable.billing_details_title_rounded_top_green);
                title.setTextColor(ContextCompat.getColor(this.context, R.color.white));
                color = ContextCompat.getColor(this.context, R.color.billing_history_green);
                type.setTextColor(color);
                type_value.setTextColor(color);

                amount.setTextColor(color);
                amount_value.setTextColor(color);
                button.setBackgroundResource(R.drawable.dialog_billing_history_details_done_bgd_green);


            } else if (item.getTypeCode() == 4) {
                // color first holds white for the title text and is then reused for the blue label
                // color.
                color = ContextCompat.getColor(this.context, R.color.white);
                title.setBackgroundResource(R.drawable.billing_details_title_rounded_top_blue);
                title.setTextColor(color);
                color = ContextCompat.getColor(this.context, R.color.billing_history_blue);
                type.setTextColor(color);
                type_value.setTextColor(color);
                amount.setTextColor(color);
                amount_value.setTextColor(color);
                button.setBackgroundResource(R.drawable.dialog_billing_history_details_done_bgd_blue);

            } else if (item.getTypeCode() == 5 ||
                    item.getTypeCode() == 0 ||
                    item.getTypeCode() == 1) {
                // In the gray group the title text uses the details gray, and the labels use the
                // same title color as the row text.
                int titleColor = ContextCompat.getColor(this.context, R.color.billing_history_details_gray);
                title.setBackgroundResource(R.drawable.billing_details_title_rounded_top_gray);
                title.setTextColor(titleColor);
                color = ContextCompat.getColor(this.context, R.color.billing_history_title);
                type.setTextColor(color);
                type_value.setTextColor(color);
                amount.setTextColor(color);
                amount_value.setTextColor(color);
                button.setBackgroundResource(R.drawable.dialog_billing_history_details_done_bgd_gray);

            } else if (item.getTypeCode() == 3) {
                color = ContextCompat.getColor(this.context, R.color.white);
                title.setBackgroundResource(R.drawable.billing_details_title_rounded_top_orange);
                title.setTextColor(color);
                color = ContextCompat.getColor(this.context, R.color.billing_history_orange);
                type.setTextColor(color);
                type_value.setTextColor(color);

                amount.setTextColor(color);
                amount_value.setTextColor(color);
                button.setBackgroundResource(R.drawable.dialog_billing_history_details_done_bgd_orange);
            }

            // Shown only after all fields and colors are set, so the dialog never appears
            // half-filled.
            detailsDialog.show();
        }

        // Done dismisses whichever dialog detailsDialog holds at the moment of the click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsDialog.dismiss();
            }
        });
    }
}
