// Stand-in for the simplifii framework's fragment pager adapter (pages supplied by a listener).
package simplifii.framework.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CustomPagerAdapter<T> extends FragmentStatePagerAdapter {

    public interface PagerAdapterListener {
        Fragment getFragmentItem(int position, Object item);

        CharSequence getPageTitle(int position, Object item);
    }

    protected final List<T> items;
    private final PagerAdapterListener listener;

    public CustomPagerAdapter(FragmentManager fm, List<T> items, PagerAdapterListener listener) {
        super(fm);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return listener.getFragmentItem(position, items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return listener.getPageTitle(position, items.get(position));
    }
}
