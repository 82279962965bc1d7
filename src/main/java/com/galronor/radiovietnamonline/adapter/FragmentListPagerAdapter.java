package com.galronor.radiovietnamonline.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n;
import androidx.fragment.app.s;

import java.util.List;

/**
 * Pager adapter backed by a list of fragments; a page's position is its list index.
 */
public class FragmentListPagerAdapter extends s {

    private List<Fragment> fragments;


    public FragmentListPagerAdapter(n fm, List<Fragment> fragments) {

        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int c() {

        return fragments.size();
    }

    @Override
    public Fragment p(int position) {

        return (Fragment)(fragments.get(position));
    }
}
