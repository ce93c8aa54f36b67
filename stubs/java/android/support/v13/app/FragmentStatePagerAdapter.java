// Stand-in for support-v13's FragmentStatePagerAdapter (android.support.v13.app), a ViewPager adapter for android.app.Fragment; support-v13 is not served.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Removes a page's fragment when it leaves the window and keeps only its saved state, from which
 * the next fragment for that position is restored.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction pending;
    /**
     * These are kept only in memory. Support-v13's FragmentStatePagerAdapter overrides saveState
     * and restoreState to carry them through the pager's saved state. This class keeps
     * PagerAdapter's versions, which save and restore nothing, so after a restore every page
     * starts without its earlier state.
     */
    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /** A new fragment for a position. */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("the pager has no view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (fragments.size() > position && fragments.get(position) != null) {
            return fragments.get(position);
        }
        if (pending == null) {
            pending = fragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        if (savedStates.size() > position && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        pending.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (pending == null) {
            pending = fragmentManager.beginTransaction();
        }
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        pending.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
                primary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitNowAllowingStateLoss();
            pending = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
