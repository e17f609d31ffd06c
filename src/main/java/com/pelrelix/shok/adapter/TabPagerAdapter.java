package com.pelrelix.shok.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages are the very fragment instances of the list, so callers can reach a page through
 * getItem. A state adapter is used because two screens page with the same view id and one
 * fragment manager, where tag-based reuse would bring back stale pages.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
