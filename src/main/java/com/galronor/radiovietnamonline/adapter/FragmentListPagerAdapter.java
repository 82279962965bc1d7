/*
 * Serves a list of fragments as the pages of a ViewPager, one page per list entry in list order.
 * The list is shared with the caller and is written to when pages are instantiated, so after
 * instantiation each entry holds the fragment the pager actually uses.
 */
package com.galronor.radiovietnamonline.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;


    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {

        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {

        return fragments.size();
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment is attached yet for the position.
     */
    @Override
    public Fragment getItem(int position) {

        return (Fragment)(fragments.get(position));
    }

    // After a recreation the FragmentManager hands back the restored page: keep it in the list.
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }
}
