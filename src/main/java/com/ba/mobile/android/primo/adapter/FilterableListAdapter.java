/*
 * Shows PlaceItem names as white rows in a light typeface on a black background, and narrows them
 * with a case-insensitive prefix match on the name. The Filter collects matches into filteredItems
 * on its worker thread. publishResults then rewrites the adapter's contents with clear and add on
 * the UI thread. Both halves hold lock while touching that shared list. getFilter returns the one
 * filter instance, whose convertResultToString supplies the name as the text for a chosen entry.
 */
package com.ba.mobile.android.primo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.contacts.model.PlaceItem;

import java.util.ArrayList;

public class FilterableListAdapter extends ArrayAdapter<PlaceItem> {

    private Context context;
    /**
     * The list handed to the ArrayAdapter constructor; getView reads names from it and
     * performFiltering scans it.
     */
    private final ArrayList<PlaceItem> items;
    /**
     * Scratch list for matches that is cleared and refilled on each pass rather than reallocated,
     * so it is only touched under lock.
     */
    private final ArrayList<PlaceItem> filteredItems;
    private final Object lock = new Object();

    private Typeface typeface;

    public FilterableListAdapter(Context context, ArrayList<PlaceItem> items) {
        super(context, android.R.layout.simple_selectable_list_item, items);
        this.context = context;
        this.items = items;
        this.filteredItems = new ArrayList<>();
        this.typeface = PrimoApplication.getInstance().getLightTypeface();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;

        TextView rowTxt = null;

        if (convertView == null) {
            rowView = LayoutInflater.from(this.context).inflate(android.R.layout.simple_selectable_list_item, parent, false);
            rowView.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.black));
            TextHolder holder = new TextHolder();
            rowTxt = (TextView) rowView.findViewById(android.R.id.text1);
            holder.text = rowTxt;
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            rowTxt = ((TextHolder) convertView.getTag()).text;
        }


        rowTxt.setTypeface(typeface);
        rowTxt.setTextColor(ContextCompat.getColor(this.context, android.R.color.white));

        // When position is past the end of items, the text is not set and a recycled row keeps
        // whatever it showed before.
        if (this.items != null && this.items.size() > position) {
            rowTxt.setText(this.items.get(position).getName());
        }
        return rowView;
    }


    public class TextHolder {
        public TextView text;
    }


    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {


            // A null constraint yields empty results with count 0, which publishResults treats as
            // no change.
            if (constraint != null) {
                synchronized (lock) {
                    filteredItems.clear();

                    for (PlaceItem item : items) {
                        // Case-insensitive prefix test: for constraint "lo", "London" and "los
                        // Altos" match but "Barcelona" does not.
                        if (item.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }

                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            } else {
                return new FilterResults();
            }

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                ArrayList<PlaceItem> filteredPlaceItems = (ArrayList<PlaceItem>) results.values;
                // Rows are only replaced when something matched; with zero matches the list keeps
                // its previous contents instead of going empty.
                if (results.count > 0) {
                    clear();
                    for (PlaceItem item : filteredPlaceItems) {
                        add(item);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((PlaceItem) (resultValue)).getName();
        }
    };

    @Override
    public Filter getFilter() {
        return this.filter;
    }
}
