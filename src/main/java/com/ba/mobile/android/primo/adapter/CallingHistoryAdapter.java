/*
 * Lists call and SMS history records and opens a details dialog for the record behind a tapped
 * row. Each bind picks the title, icon and either the cost or the plan badge from the record's SMS
 * and included flags, and turns the record's epoch-seconds string into a short date. Tapping a row
 * builds a fresh dialog whose visible rows and cost text depend on that record's SMS, charged,
 * included and free flags. List rows and dialog both use a bold typeface for labels and a regular
 * one for values, read from the application once in the constructor.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.CallRecord;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CallingHistoryAdapter extends RecyclerView.Adapter {

	/**
	 * Used for resources and strings and as the owner of each details dialog.
	 */
	private final Activity activity;
	private final List<CallRecord> history;
	private Context context;
	private Typeface valueTypeface;
	private Typeface labelTypeface;

	/**
	 * Formats the rate with at least one integer digit and exactly two decimals, so 0.5 becomes
	 * "0.50" and 3 becomes "3.00".
	 */
	private NumberFormat amountFormat = new DecimalFormat("#0.00");
	/**
	 * Holds the most recently built dialog; each row tap replaces it, and the Done listener
	 * dismisses whatever it holds at click time.
	 */
	Dialog detailsDialog = null;

	/**
	 * The same activity is stored both as the activity and as the plain context.
	 */
	public CallingHistoryAdapter(Activity context, List<CallRecord> history) {
		this.activity = context;
		this.context = context;
		this.history = history;
		valueTypeface = PrimoApplication.getInstance().getRegularTypeface();
		labelTypeface = PrimoApplication.getInstance().getBoldTypeface();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((CallHistoryViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public CallHistoryViewHolder createHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.adapter_calling_history, parent, false);
		CallHistoryViewHolder holder = new CallHistoryViewHolder(v);
		return holder;
	}

	public void bindViewHolder(CallHistoryViewHolder holder, final int position) {
        // SMS records get the SMS title and icon, calls get the call ones.
        holder.toTitle.setText(history.get(position).isIs_sms() ? activity.getResources().getString(R.string.calling_history_sms_to) : activity.getResources().getString(R.string.calling_history_call_to));
        holder.icon.setImageResource(history.get(position).isIs_sms() ? R.drawable.history_sms : R.drawable.history_call);
        // The plan icon and the cost text exclude each other: a record included in the plan shows
        // only the icon, any other record shows only its amount string.
        holder.planIcon.setVisibility(history.get(position).isIs_included() ? View.VISIBLE : View.GONE);
        holder.costValue.setVisibility(history.get(position).isIs_included() ? View.GONE : View.VISIBLE);
        holder.costValue.setText(history.get(position).getAmount());
        holder.toValue.setText(history.get(position).getDestination_number());

        // The record's time is a string of epoch seconds, parsed as an int and widened to
        // milliseconds by multiplying with a long, so "1000" gives 1,000,000 ms.
        long epochInMillis = Integer.parseInt(history.get(position).getHistory_epoch_pst()) * 1000L;
        // Subtracts the Los Angeles offset at that instant before formatting in the device's
        // default zone; with a standard-time offset of -28,800,000 ms, 1,000,000 ms becomes
        // 29,800,000 ms, eight hours later.
        int offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(epochInMillis);
        holder.dateValue.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(epochInMillis - offset));
		// The listener captures the bound position, so a tap opens the record at that index.
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showCallDetails(history.get(position));
			}
		});

//todo: check for RTL
		if (RtlLocales.isRtl(Locale.getDefault())) {
			// Turns the arrow to point the other way in right-to-left locales; no rotation is set
			// otherwise.
			holder.arrowView.setRotation(180);
		}
	}


	@Override
	public int getItemCount() {
		return history != null ? history.size() : 0;
	}


	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}


        /**
         * An inner, non-static class so its constructor can read the adapter's typefaces: labels
         * get the bold face, values the regular one.
         */
        public class CallHistoryViewHolder extends RecyclerView.ViewHolder{
        TextView toTitle;
        TextView toValue;
        TextView dateTitle;
        TextView dateValue;
        TextView costValue;
		ImageView arrowView;
		LinearLayout mainLayout;
		ImageView icon;
		ImageView planIcon;

        CallHistoryViewHolder(View itemView) {
                super(itemView);
                toTitle = (TextView) itemView.findViewById(R.id.call_to_title);
                toValue = (TextView) itemView.findViewById(R.id.call_to_title_value);
                dateTitle = (TextView) itemView.findViewById(R.id.date_title);
                dateValue = (TextView) itemView.findViewById(R.id.date_title_value);
                costValue = (TextView) itemView.findViewById(R.id.cost_value);
                icon = (ImageView) itemView.findViewById(com.zendesk.sdk.R.id.icon);
                mainLayout = (LinearLayout) itemView.findViewById(R.id.main);
				arrowView = (ImageView) itemView.findViewById(R.id.imageButton);
				planIcon = (ImageView) itemView.findViewById(R.id.plan_icon);
				toTitle.setTypeface(labelTypeface);
				toValue.setTypeface(labelTypeface);
				dateTitle.setTypeface(labelTypeface);
				dateValue.setTypeface(valueTypeface);
				costValue.setTypeface(valueTypeface);
        }
        }



	private void showCallDetails(CallRecord record) {
		// A new dialog is built on every tap, untitled and with a transparent window background;
		// touching outside it does not close it, so the Done button is the way out.
		detailsDialog = new Dialog(activity);
		detailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (detailsDialog.getWindow() != null) {
			detailsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		}

		detailsDialog.setCanceledOnTouchOutside(false);
		// The content view has to be set before the lookups below, since they search the inflated
		// dialog layout.
		detailsDialog.setContentView(R.layout.dialog_calling_history_call_details);


		TextView titleTextView = (TextView) detailsDialog.findViewById(R.id.call_detail_title);
        TextView detailsDate = (TextView) detailsDialog.findViewById(R.id.details_date);
        TextView detailsTime = (TextView) detailsDialog.findViewById(R.id.details_time);
        TextView detailsDestination = (TextView) detailsDialog.findViewById(R.id.details_destination);
        TextView detailsRecipient = (TextView) detailsDialog.findViewById(R.id.details_recipient);
        TextView detailsDuration = (TextView) detailsDialog.findViewById(R.id.details_duration);
        TextView detailsRate = (TextView) detailsDialog.findViewById(R.id.details_rate);
        TextView detailsCost = (TextView) detailsDialog.findViewById(R.id.details_cost);
        TextView detailsDateValue = (TextView) detailsDialog.findViewById(R.id.details_date_value);
        TextView detailsTimeValue = (TextView) detailsDialog.findViewById(R.id.details_time_value);
        TextView detailsDestinationValue = (TextView) detailsDialog.findViewById(R.id.details_destination_value);
        TextView detailsRecipientValue = (TextView) detailsDialog.findViewById(R.id.details_recipient_value);
        TextView detailsDurationValue = (TextView) detailsDialog.findViewById(R.id.details_duration_value);
        TextView detailsRateValue = (TextView) detailsDialog.findViewById(R.id.details_rate_value);
        TextView detailsCostValue = (TextView) detailsDialog.findViewById(R.id.details_cost_value);
        RelativeLayout destinationLayout = (RelativeLayout) detailsDialog.findViewById(R.id.destination_layout);
        RelativeLayout durationLayout = (RelativeLayout) detailsDialog.findViewById(R.id.duration_layout);
        RelativeLayout recipientLayout = (RelativeLayout) detailsDialog.findViewById(R.id.recipient_layout);
        RelativeLayout rateLayout = (RelativeLayout) detailsDialog.findViewById(R.id.rate_layout);
        RelativeLayout costLayout = (RelativeLayout) detailsDialog.findViewById(R.id.cost_layout);
		RelativeLayout includedInPlanLayout = (RelativeLayout) detailsDialog.findViewById(R.id.included_in_plan_layout);

		Button doneButton = (Button) detailsDialog.findViewById(R.id.details_done_btn);

		detailsDate.setTypeface(labelTypeface);
		detailsTime.setTypeface(labelTypeface);
		detailsDestination.setTypeface(labelTypeface);
		detailsRecipient.setTypeface(labelTypeface);
		detailsDuration.setTypeface(labelTypeface);
		detailsRate.setTypeface(labelTypeface);
		detailsCost.setTypeface(labelTypeface);
		titleTextView.setTypeface(labelTypeface);
		doneButton.setTypeface(labelTypeface);

		detailsDateValue.setTypeface(valueTypeface);
		detailsTimeValue.setTypeface(valueTypeface);
		detailsDestinationValue.setTypeface(valueTypeface);
		detailsRecipientValue.setTypeface(valueTypeface);
		detailsDurationValue.setTypeface(valueTypeface);
		detailsRateValue.setTypeface(valueTypeface);
		detailsCostValue.setTypeface(valueTypeface);

		// With a null record nothing is filled in and the dialog is not shown, though the Done
		// listener is still attached.
		if (null != record) {
			// SMS records hide the destination and duration rows and give the recipient row a
			// white background; calls fill in destination and duration instead.
			if  (record.isIs_sms()){
				destinationLayout.setVisibility(View.GONE);
				durationLayout.setVisibility(View.GONE);
				recipientLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
				titleTextView.setText(activity.getString(R.string.calling_history_sms_detail));
			}else {
				detailsDestinationValue.setText(record.getDestination());
				// Exactly 1 minute uses the singular unit string; any other count, including 0,
				// uses the plural.
				if (record.getMinutes() == 1) {
					detailsDurationValue.setText(record.getMinutes() + " " + activity.getString(R.string.calling_history_details_min));
				} else {
					detailsDurationValue.setText(record.getMinutes() + " " + activity.getString(R.string.calling_history_details_mins));
				}
				titleTextView.setText(activity.getString(R.string.calling_history_call_detail));
			}

			// The rate row is shown only for charged records.
			rateLayout.setVisibility(record.isIs_charged() ? View.VISIBLE : View.GONE);

			// Same epoch handling as in the list row, so the dialog's date matches the row's; the
			// time is formatted from the same shifted instant.
			long epochInMillis = Integer.parseInt(record.getHistory_epoch_pst()) * 1000L;
			int offset = TimeZone.getTimeZone("America/Los_Angeles").getOffset(epochInMillis);
			detailsDateValue.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(epochInMillis - offset));
			detailsTimeValue.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(epochInMillis - offset));
			detailsRecipientValue.setText(record.getDestination_number());

			// The rate arrives as a string, is parsed to a double, formatted and prefixed with a
			// dollar sign, so "0.1" becomes "$0.10"; the cost, by contrast, is shown as received.
			double rate = Double.valueOf(record.getRate());
			String rateText = amountFormat.format(rate);
			rateText = "$" + rateText;
			String cost = record.getAmount();
			detailsRateValue.setText(rateText);
			// Defaults set before the branches below: a white cost row and the plan note hidden.
			costLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			includedInPlanLayout.setVisibility(View.GONE);

			// Four outcomes: not included and free shows the free-minutes text on a gray row; not
			// included and not free shows the amount; included and not charged shows the
			// included-in-plan text on a gray row; included and charged shows the amount plus the
			// included-in-plan row.
			if (!record.isIs_included()) {
				if (record.isIs_free()) {
					detailsCostValue.setText(activity.getString(R.string.call_history_free_minutes));
					costLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.history_call_details_row_gray));
				} else {
					detailsCostValue.setText(cost);
				}
			} else {
				if (!record.isIs_charged()) {
					detailsCostValue.setText(activity.getString(R.string.call_history_included_in_plan));
					costLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.history_call_details_row_gray));
				} else {
					detailsCostValue.setText(cost);
					includedInPlanLayout.setVisibility(View.VISIBLE);
				}
			}
			detailsDialog.show();
		}
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detailsDialog.dismiss();
			}
		});
	}
}
