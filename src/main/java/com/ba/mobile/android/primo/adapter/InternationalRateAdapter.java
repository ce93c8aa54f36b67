/*
 * Shows per-country call and SMS rates in a list whose country rows expand on tap to reveal
 * landline, mobile and SMS prices. The constructor builds the displayed list once. It gives every
 * country the same starting expanded state, then hands the list both to the ArrayAdapter
 * superclass, which supplies the row count, and to items, which getView reads by position. Each
 * CountryItem carries its own expanded state. A tap flips that state and calls
 * notifyDataSetChanged to redraw, and header rows ignore taps.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account2.CountryItem;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.primo.mobile.android.app.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the international rates list. A header row with the first
 * letter is inserted before each group of countries sharing that letter.
 */
public class InternationalRateAdapter extends ArrayAdapter<CountryItem> {

    /**
     * Tag passed to LogManager when building the SMS line fails.
     */
    private static final String TAG = "p";

    private final Activity activity;
    private final ArrayList<CountryItem> items;
    /**
     * Maps an upper-cased initial letter to the position of its header row within items.
     */
    private HashMap<String, Integer> sectionIndex = new HashMap<String, Integer>();

    private Context context;

    /**
     * Rates are multiplied by 100 and shown with at least one integer digit and at most one
     * decimal; for example, 0.015 shows as "1.5" and 0.004 as "0.4".
     */
    private NumberFormat numberFormat = new DecimalFormat("#0.#");

    private Typeface bodyTypeface;
    private Typeface headerTypeface;

    /**
     * expanded sets the starting detail state of every country row.
     */
    public InternationalRateAdapter(final Activity activity, final ArrayList<CountryItem> items, boolean expanded) {
        super(activity, R.layout.adapter_iternational_rate);

        this.activity = activity;
        this.context = activity;

        // Headers are new CountryItem objects built from the first country of each letter and
        // flagged as headers.
        final ArrayList<CountryItem> mappedItems = new ArrayList<>();
        int resourceIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            final CountryItem c = items.get(i);
            String key = c.getName().toUpperCase().substring(0, 1);
            // A header is added only at the first country with each upper-cased initial. The input
            // must therefore already be grouped by initial, and every name must be non-empty for
            // substring to work. A header's position is i plus the number of headers added so far.
            // For example, Albania, Algeria, Belgium maps A to 0 and B to 3, which gives A header,
            // Albania, Algeria, B header, Belgium.
            if (sectionIndex.get(key) == null) {
                sectionIndex.put(key, i + resourceIndex);
                resourceIndex++;
                mappedItems.add(new CountryItem(c, true));
            }
            // The caller's own objects are added without copying, so this flag is set on them too.
            c.setDetailExpanded(expanded);
            mappedItems.add(c);
        }
        this.items = mappedItems;

        bodyTypeface = PrimoApplication.getInstance().getLightTypeface();
        headerTypeface = PrimoApplication.getInstance().getBoldTypeface();

        // The superclass gets the same objects in the same order as items, so its count matches
        // the positions getView reads.
        addAll(this.items);
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionIndex.get(position) != null)
            return 1;
        else
            return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * A recycled row may show a header on one call and a country on the next. For that reason,
     * typefaces, backgrounds, visibilities and the click listener are set again on every call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CountryItem item = items.get(position);
        View rateRow;

        TextView countryView;
        TextView landlineView;
        TextView mobileView;
        TextView smsView;
        LinearLayout rowLayout;
        LinearLayout detailLayout;

        if (convertView == null) {
            rateRow = LayoutInflater.from(context).inflate(R.layout.adapter_iternational_rate,
                    parent, false);

            final RateViewHolder holder = new RateViewHolder();

            rowLayout = (LinearLayout) rateRow.findViewById(R.id.international_rates_layout);
            detailLayout = (LinearLayout) rateRow.findViewById(R.id.adapter_inter_rate_detail);
            countryView = (TextView) rateRow.findViewById(R.id.adapter_inter_rate_textView_country);
            landlineView = (TextView) rateRow
                    .findViewById(R.id.adapter_inter_rate_textView_land);
            mobileView = (TextView) rateRow.findViewById(R.id.adapter_inter_rate_textView_mobile);
            smsView = (TextView) rateRow.findViewById(R.id.adapter_inter_rate_textView_sms);

            holder.countryView = countryView;
            holder.landlineView = landlineView;
            holder.mobileView = mobileView;
            holder.smsView = smsView;
            holder.rowLayout = rowLayout;
            holder.detailLayout = detailLayout;

            rateRow.setTag(holder);
        } else {
            final RateViewHolder holder = (RateViewHolder) convertView.getTag();
            countryView = holder.countryView;
            landlineView = holder.landlineView;
            mobileView = holder.mobileView;
            smsView = holder.smsView;
            rowLayout = holder.rowLayout;
            detailLayout = holder.detailLayout;
            rateRow = convertView;
        }

        landlineView.setTypeface(bodyTypeface);
        mobileView.setTypeface(bodyTypeface);
        smsView.setTypeface(bodyTypeface);

        // The listener captures this position's item. Storing the toggled state on the item and
        // refreshing the list keeps the state through recycling.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!item.isHeader()) {
                    item.setDetailExpanded(!item.isDetailExpanded());
                    notifyDataSetChanged();
                }
            }
        });

        if (item.isHeader()) {
            countryView.setTypeface(headerTypeface);
            rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.international_rates_header));
            // A header shows only the upper-cased first letter of the name it was built from.
            final String countryUpper = item.getName().toUpperCase().substring(0, 1);
            countryView.setText(countryUpper);
            countryView.setTextColor(ContextCompat.getColor(context, R.color.white));
            detailLayout.setVisibility(View.GONE);
        } else {
            countryView.setTypeface(bodyTypeface);
            String landlineLabel = PrimoApplication.getInstance().getString(R.string.international_rate_landline);
            String centPerMinute = PrimoApplication.getInstance().getString(R.string.international_rate_cent_per_min);
            String centPerMessage = PrimoApplication.getInstance().getString(R.string.international_rate_cent_per_message);
            String mobileLabel = PrimoApplication.getInstance().getString(R.string.international_rate_mobile);
            String smsLabel = PrimoApplication.getInstance().getString(R.string.international_rate_sms);

            // Expanded rows show the detail block on a tinted background; collapsed rows are
            // white.
            if (item.isDetailExpanded()) {
                detailLayout.setVisibility(View.VISIBLE);
                rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.international_rates_background));
            } else {
                detailLayout.setVisibility(View.GONE);
                rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }

            // Plan countries get a marker after the name. Landline and mobile use the
            // free-destination color only when the plan includes that kind of line, and SMS always
            // uses the notice color.
            if (item.isCountry_plan()) {
                countryView.setText(HtmlText.toSpanned("<font color=#00000>" + item.getName().trim() + "</font><font color=#01BABC> * </font>"));
                if (item.isInclude_landline_phones()) {
                    landlineView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_free_destination_text_color));
                } else {
                    landlineView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));
                }
                if (item.isInclude_mobile_phones()) {
                    mobileView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_free_destination_text_color));
                } else {
                    mobileView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));
                }
                smsView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));

            } else {
                countryView.setText(item.getName().trim());
                countryView.setTextColor(ContextCompat.getColor(context, R.color.black));
                landlineView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));
                mobileView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));
                smsView.setTextColor(ContextCompat.getColor(context, R.color.international_rates_notice_text_color));
            }


            // A missing rate shows a dash. Otherwise a fixed rate of 0.015 reads as the landline
            // label, a space, "1.5" and the per-minute unit.
            if (item.getFixed() != null) {
                landlineView.setText(landlineLabel + " " + numberFormat.format(item.getFixed().floatValue() * 100) + centPerMinute);
            } else {
                landlineView.setText(landlineLabel + " " + "-");
            }

            if (item.getMobile() != null) {
                mobileView.setText(mobileLabel + " " + numberFormat.format(item.getMobile().floatValue() * 100) + centPerMinute);
            } else {
                mobileView.setText(mobileLabel + " " + "-");
            }

            // If building the SMS line throws, the error is logged and the SMS view keeps whatever
            // text it had before.
            try {
                if (item.getSms() != null) {
                    smsView.setText(smsLabel + " " + numberFormat.format(item.getSms().floatValue() * 100) + centPerMessage);
                } else {
                    smsView.setText(smsLabel + " " + "-");
                }
            } catch (Exception ex) {
                LogManager.getInstance().logWithCodeError(1, -1, TAG, "getView", ex);
            }
        }


        return rateRow;
    }

    /**
     * Stored as each row's tag. Its private fields are still readable by the adapter because it is
     * a nested class.
     */
    public class RateViewHolder {

        private TextView countryView;
        private TextView landlineView;
        private TextView mobileView;
        private TextView smsView;
        private LinearLayout rowLayout;
        private LinearLayout detailLayout;
    }

}
