/*
 * Lists CountryItem entries in a RecyclerView, each row showing the country name, icons for the
 * landline, mobile and free-minutes flags, and an alternating background. onCreateViewHolder and
 * onBindViewHolder hand off to public methods typed for CountryViewHolder.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account2.CountryItem;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.primo.mobile.android.app.R;

import java.util.List;

public class CountryIncludeAdapter extends RecyclerView.Adapter implements MarkerListener {

    private Context context;
    private Typeface typeface;
    private final List<CountryItem> countries;

    public CountryIncludeAdapter(Activity activity, List<CountryItem> countries) {
        context = activity;
        typeface = PrimoApplication.getInstance().getRegularTypeface();
        this.countries = countries;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder creates only CountryViewHolder instances.
        bindCountryViewHolder((CountryViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCountryViewHolder(viewGroup, i);
    }

    public CountryViewHolder createCountryViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.adapter_countries_included, viewGroup, false);

        return new CountryViewHolder(itemView);
    }

    public void bindCountryViewHolder(CountryViewHolder customViewHolder, int i) {

        customViewHolder.nameText.setText(countries.get(i).getName());

        // Each icon is VISIBLE when its flag is true and GONE otherwise, so a missing icon leaves
        // no gap in the row.
        customViewHolder.landlineIcon.setVisibility(
                (countries.get(i) != null && countries.get(i).isInclude_landline_phones()) ? View.VISIBLE : View.GONE);

        customViewHolder.mobileIcon.setVisibility(
                (countries.get(i) != null && countries.get(i).isInclude_mobile_phones()) ? View.VISIBLE : View.GONE);

        // The SMS icon follows isFree_minutes.
        customViewHolder.smsIcon.setVisibility(
                (countries.get(i) != null && countries.get(i).isFree_minutes()) ? View.VISIBLE : View.GONE);


        // Even positions 0, 2, 4 take the premium plan item color and odd positions take white,
        // giving striped rows.
        if (i % 2 == 0) {
            customViewHolder.headerLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.credit_premium_rate_plan_item_bgd));
        } else {
            customViewHolder.headerLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.white));
        }

    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items.
        if (countries != null)
            return countries.size();

        return 0;
    }


    /**
     * An inner class so its constructor can apply the adapter's typeface to the name view.
     */
    public class CountryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private LinearLayout headerLayout;
        private ImageView landlineIcon;
        private ImageView mobileIcon;
        private ImageView smsIcon;

        public CountryViewHolder(View view) {
            super(view);

            headerLayout = (LinearLayout) view.findViewById(R.id.country_include_header);
            nameText = (TextView) view.findViewById(R.id.country_adapter_text_view);

            landlineIcon = (ImageView) view.findViewById(R.id.img_landline);
            mobileIcon = (ImageView) view.findViewById(R.id.img_mobile);

            smsIcon = (ImageView) view.findViewById(R.id.img_sms);

            nameText.setTypeface(typeface);
        }
    }
}
