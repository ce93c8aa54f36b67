/*
 * Supplies the six fragments of the main tab pager, one for each position from 0 to 5. It also
 * keeps a map of the fragments currently instantiated, so callers can reach a live tab through
 * getFragment. FragmentStatePagerAdapter calls getItem only when it has no fragment for a position
 * and otherwise reuses an existing or restored one. That is why the map is filled in
 * instantiateItem rather than getItem.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.fragments.buyplans.BaseFragment;
import com.ba.mobile.android.primo.fragments.buyplans.BuyPlansFragment;
import com.ba.mobile.android.primo.fragments.buyplans.CallsListFragment;
import com.ba.mobile.android.primo.fragments.buyplans.ChatsListFragment;
import com.ba.mobile.android.primo.fragments.buyplans.ContactsListFragment;
import com.ba.mobile.android.primo.fragments.buyplans.HomeFragment;
import com.ba.mobile.android.primo.fragments.buyplans.RewardsFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<Fragment> fragments = new SparseArray<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; a position outside 0 to 5 matches no case and returns
        // null.
        BaseFragment fragment = null;

        switch (position) {

            case 0:
                fragment = HomeFragment.newInstance();

                break;

            case 1:
                fragment = CallsListFragment.newInstance();
                break;
            case 2:
                fragment = ChatsListFragment.newInstance();
                break;

            case 3:
                fragment = ContactsListFragment.newInstance();
                break;

            case 4:
                fragment = RewardsFragment.newInstance();
                break;
            case 5:
                fragment = BuyPlansFragment.newInstance();
                break;
        }

        logMessage("getItem position = " + position);


        return fragment;

    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem(int).
        return 6;
    }


    private static final String tag = "t";


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either the fragment it already holds for this position or a new one from
        // getItem; both are recorded here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Removed before super so getFragment returns null for a tab the pager has torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null for any position whose fragment is not currently instantiated.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }


    private void logMessage(String message) {
        LogManager.getInstance().logEntry(Log.DEBUG, -1, tag, message);
    }
}
