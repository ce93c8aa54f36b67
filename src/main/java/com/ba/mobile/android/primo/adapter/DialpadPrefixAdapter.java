/*
 * Adapts a list of key-value prefix entries, drawing each one as a line of text with an optional
 * flag icon. getView reuses rows through a holder stored as the row's tag. The showCountryName
 * flag, fixed at construction, decides whether the flag is shown and whether the key appears
 * before the value.
 */
package com.ba.mobile.android.primo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.contacts.model.KeyValue;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class DialpadPrefixAdapter extends ArrayAdapter<KeyValue> {

    /**
     * The same list is given to the ArrayAdapter superclass, and getView reads entries from it by
     * position.
     */
    private final ArrayList<KeyValue> prefixes;
    private Context context;
    private Typeface typeface;
    private boolean showCountryName = false;

    public DialpadPrefixAdapter(Context context, ArrayList<KeyValue> prefixes, boolean showCountryName) {
        super(context, R.layout.adapter_dialpad_prefix, prefixes);
        this.context = context;
        this.prefixes = prefixes;
        this.showCountryName = showCountryName;
        typeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    /**
     * A row is inflated only when no recycled convertView is offered. Its views are then found
     * once, given the regular typeface and kept in a holder set as the tag, which the else branch
     * reads back.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeyValue item = prefixes.get(position);
        View prefixRow;
        TextView prefixView;
        TextView countryView;
        ImageView flagView;

        if (convertView == null) {
            prefixRow = LayoutInflater.from(context).inflate(R.layout.adapter_dialpad_prefix, parent, false);

            PrefixViewHolder holder = new PrefixViewHolder();

            flagView = (ImageView) prefixRow.findViewById(R.id.img_flag);
            prefixView = (TextView) prefixRow.findViewById(R.id.txt_prefix_num);
            countryView = (TextView) prefixRow.findViewById(R.id.txt_prefix_country);

            prefixView.setTypeface(typeface);
            countryView.setTypeface(typeface);

            holder.flagView = flagView;
            holder.prefixView = prefixView;
            holder.countryView = countryView;

            prefixRow.setTag(holder);
        } else {
            PrefixViewHolder hold = (PrefixViewHolder) convertView.getTag();
            prefixView = hold.prefixView;
            countryView = hold.countryView;
            flagView = hold.flagView;
            prefixRow = convertView;
        }

        // The flag shows only in country-name mode. Below, the key is printed as "key: " only when
        // that mode is off and the key is non-null; otherwise a single space comes first. For
        // example, key "A" and value "12" give "A: 12", or " 12" in country-name mode, and a null
        // value prints as nothing.
        flagView.setVisibility(showCountryName ? View.VISIBLE : View.GONE);
        // left-to-right marks keep the prefix readable in right-to-left layouts
        prefixView.setText("\u200E" + (item.getKey() != null && !showCountryName ? item.getKey() + ": " : " ") + (item.getValue() != null ? item.getValue() : "") + "\u200E");

        return prefixRow;
    }

    /**
     * Holds a row's views as its tag so that recycled rows skip findViewById.
     */
    public class PrefixViewHolder {

        public ImageView flagView;
        public TextView prefixView;
        public TextView countryView;
    }
}
