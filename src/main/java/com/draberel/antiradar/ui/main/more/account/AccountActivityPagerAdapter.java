package com.draberel.antiradar.ui.main.more.account;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages of the account screen, in the order given. AccountActivity makes a new adapter after each
 * login or logout on the same FragmentManager; a state adapter removes the old pages instead of
 * finding them again, so the new pages are the ones shown.
 */
public class AccountActivityPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> fragments;

    public AccountActivityPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        // Only the page shown is resumed; the other pages stay at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The list is kept as given, not copied; position must lie within it.
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
