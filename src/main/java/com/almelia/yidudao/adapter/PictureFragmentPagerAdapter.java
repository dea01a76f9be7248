/*
 * Feeds a FragmentStatePagerAdapter from a list of ready-made fragments, one per picture; the
 * pager asks getItem whenever it needs a page and getCount for their number.
 */
package com.almelia.yidudao.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the picture viewer, one given fragment per picture.
 */
public class PictureFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public PictureFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance itself each time rather than building a new fragment.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
