/*
 * Feeds the main pager a fixed array of pages; its length sets the number of pages, and position
 * indexes it directly.
 */
package com.zennetix.regradar.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 主界面三个页面的适配器
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments;

    public MainPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The array is held as given, so entry i is always the page shown at position i.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
