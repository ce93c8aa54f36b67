/*
 * Adapter that gives the home pager its tab list and returns a tab's pair by position.
 */
package com.belmelio.datarewards.util;

import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;

import java.util.List;

import simplifii.framework.adapter.CustomPagerAdapter;

/**
 * Pager over the home screen's tabs, each a (TabType ordinal, title) pair.
 */
public class TabsPagerAdapter extends CustomPagerAdapter<Pair<Integer, String>> {

    public TabsPagerAdapter(FragmentManager fm, List<Pair<Integer, String>> tabs, PagerAdapterListener listener) {
        super(fm, tabs, listener);
    }

    /**
     * Reads the base class's items list, so position must lie within it; the pair's first value is
     * meant for TabType.fromOrdinal.
     */
    public Pair<Integer, String> getTab(int position) {
        return items.get(position);
    }
}
