/*
 * Feeds the tutorial ViewPager a fixed list of slide fragments: getItem returns the list entry at
 * a position and getCount the list size. isViewFromObject and instantiateItem only delegate to the
 * base class.
 */
package com.telnono.voicepop.tutorial;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {

    private List<TutorialSlideFragment> fragments;

    TutorialPagerAdapter(FragmentManager fragmentManager, List<TutorialSlideFragment> fragments) {
        super(fragmentManager);
        // The list is kept as given, so later changes to it by the caller show up in getItem and
        // getCount.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return super.isViewFromObject(view, o);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
