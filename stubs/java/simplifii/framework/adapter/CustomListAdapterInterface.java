// Stand-in for the simplifii framework's list row builder callback.
package simplifii.framework.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface CustomListAdapterInterface {

    View getView(int position, View convertView, ViewGroup parent, int layoutId, LayoutInflater inflater);
}
