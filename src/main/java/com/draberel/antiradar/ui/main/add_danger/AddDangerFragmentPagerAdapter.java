/*
 * Supplies one page fragment per index, with the page count fixed at construction;
 * FragmentPagerAdapter keeps each created fragment under a tag built from the pager id and page
 * index, which the activity looks up.
 */
package com.draberel.antiradar.ui.main.add_danger;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class AddDangerFragmentPagerAdapter extends FragmentPagerAdapter {

    private final int pagesCount;

    public AddDangerFragmentPagerAdapter(FragmentManager fm, int pagesCount) {
        super(fm);
        this.pagesCount = pagesCount;
    }

    @Override
    public Fragment getItem(int i) {
        return AddDangerPageFragment.newInstance(i);
    }

    @Override
    public int getCount() {
        return pagesCount;
    }
}
