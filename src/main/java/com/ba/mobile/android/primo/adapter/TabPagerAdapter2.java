package com.ba.mobile.android.primo.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import com.ba.mobile.android.primo.fragments.pages.FirstPageFragment;
import com.ba.mobile.android.primo.fragments.pages.FourthPageFragment;
import com.ba.mobile.android.primo.fragments.pages.SecondPageFragment;
import com.ba.mobile.android.primo.fragments.pages.ThirdPageFragment;

/**
 * Pager with a fixed set of four pages, one fragment type per position.
 */
public class TabPagerAdapter2 extends android.support.g.a.b_2 {

    public TabPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 to 3 each build a new fragment given its own index. Any other position yields
     * null.
     */
    @Override
    public Fragment a(int position) {
        switch (position) {
            case 0:
                return FirstPageFragment.newInstance(0);
            case 1:
                return SecondPageFragment.newInstance(1);
            case 2:
                return ThirdPageFragment.newInstance(2);
            case 3:
                return FourthPageFragment.newInstance(3);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of cases handled in a(int).
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are zero-based, so the first page reads "Page 0".
        return "Page " + position;
    }

}
