/*
 * Shows Country entries as rows of a dialing prefix picker, each with an optional flag loaded from
 * a URL and one line of text joining the code and the name. The showFlags value fixed at
 * construction controls both whether the flag is shown and whether the code is printed.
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
import com.ba.mobile.android.primo.api.account2.Country;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.primo.mobile.android.app.R;

import java.util.List;

public class DialingPrefixAdapter extends ArrayAdapter<Country> {

    private Context context;
    private Typeface typeface;

    private final List<Country> prefixes;
    private boolean showFlags = false;


    public DialingPrefixAdapter(Context c, List<Country> prefixes, boolean showFlags) {
        super(c, R.layout.adapter_dialpad_prefix, prefixes);

        context = c;
        this.prefixes = prefixes;
        this.showFlags = showFlags;

        typeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the adapter's own list rather than going through getItem.
        final Country prefix = prefixes.get(position);
        View rowView = convertView;

        TextView prefixNumText;
        TextView countryText;
        ImageView flagImage;

        // Only a new row finds its views and applies the typeface; a reused row takes them from
        // its holder.
        if (rowView == null) {
            rowView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_dialpad_prefix, parent, false);

            DialingPrefixViewHolder viewHolder = new DialingPrefixViewHolder();

            flagImage = (ImageView) rowView.findViewById(R.id.img_flag);
            prefixNumText = (TextView) rowView.findViewById(R.id.txt_prefix_num);
            countryText = (TextView) rowView.findViewById(R.id.txt_prefix_country);

            prefixNumText.setTypeface(typeface);
            countryText.setTypeface(typeface);

            viewHolder.flagImage = flagImage;
            viewHolder.prefixNumText = prefixNumText;
            viewHolder.countryText = countryText;

            rowView.setTag(viewHolder);
        } else {

            DialingPrefixViewHolder viewHolder = (DialingPrefixViewHolder) rowView.getTag();
            prefixNumText = viewHolder.prefixNumText;
            countryText = viewHolder.countryText;
            flagImage = viewHolder.flagImage;

        }

        // GONE rather than INVISIBLE, so rows without flags leave no space for the image.
        flagImage.setVisibility(showFlags ? View.VISIBLE : View.GONE);

        // Example: with flags hidden, code "+1" and name "Canada" the text is "+1: Canada"; with
        // flags shown it is " Canada". A null code or name becomes a space or an empty string, and
        // the text is wrapped in left-to-right marks so it keeps that order in right-to-left
        // locales.
        if (showFlags) {
            ImageLoader.getInstance().loadUrlImage(flagImage, prefix.getFlag());
        }

        // The code prefix is shown only when flags are hidden
        prefixNumText.setText("\u200E" + ((prefix.getCode() == null || showFlags) ? " " : prefix.getCode() + ": ") + (prefix.getName() != null ? prefix.getName() : "") + "\u200E");

        return rowView;
    }

    /**
     * Holds the row's views so a reused row can skip findViewById.
     */
    public class DialingPrefixViewHolder {
        public ImageView flagImage;
        public TextView prefixNumText;
        public TextView countryText;
    }


}
