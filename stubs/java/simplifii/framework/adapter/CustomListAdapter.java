// Stand-in for the simplifii framework's list adapter (rows built by a CustomListAdapterInterface).
package simplifii.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomListAdapter<T> extends ArrayAdapter<T> {

    private final int layoutId;
    private final CustomListAdapterInterface listener;
    private final LayoutInflater inflater;

    public CustomListAdapter(Context context, int layoutId, List<T> items, CustomListAdapterInterface listener) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return listener.getView(position, convertView, parent, layoutId, inflater);
    }
}
