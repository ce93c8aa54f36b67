/*
 * Supplies a fixed set of four tutorial pages to a view pager, creating each page fragment on
 * demand from its position.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import com.ba.mobile.android.primo.fragments.tutorial.BuyCreditTutorialFragment;
import com.ba.mobile.android.primo.fragments.tutorial.CallingNetworkTutorialFragment;
import com.ba.mobile.android.primo.fragments.tutorial.HowPrimoRewardsWorkTutorialFragment;
import com.ba.mobile.android.primo.fragments.tutorial.PhoneNumberTutorialFragment;

public class TabPagerAdapter2 extends android.support.v13.app.FragmentPagerAdapter {

    public TabPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each fragment is given its own position as its index argument; any position outside 0 to
        // 3 yields null.
        switch (position) {
            case 0:
                return HowPrimoRewardsWorkTutorialFragment.newInstance(0);
            case 1:
                return CallingNetworkTutorialFragment.newInstance(1);
            case 2:
                return BuyCreditTutorialFragment.newInstance(2);
            case 3:
                return PhoneNumberTutorialFragment.newInstance(3);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in getItem(int).
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are generic, for example position 2 gives "Page 2".
        return "Page " + position;
    }

}
