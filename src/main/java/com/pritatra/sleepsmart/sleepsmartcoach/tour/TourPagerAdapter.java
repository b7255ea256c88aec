/*
 * Maps pager positions 0 to 3 onto the four tour page fragments for the tour dialog's ViewPager.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Supplies the four tour pages in order; the count must match the cases in getItem.
 */
public class TourPagerAdapter extends FragmentStatePagerAdapter {

    public TourPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        // Each call builds a fresh fragment; FragmentStatePagerAdapter calls this when a page is
        // first needed or was destroyed off-screen, so a page rebuilt later starts over.
        switch (i) {
            case 0:
                return new TourOneFragment();

            case 1:
                return new TourTwoFragment();

            case 2:
                return new TourThreeFragment();

            case 3:
                return new TourFourFragment();

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
