package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.support.v4.a.s;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Supplies the four tour pages in order; the count must match the cases in a.
 */
public class TourPagerAdapter extends s {

    public TourPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment a(int i) {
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
                // Only positions 0 to 3 are valid, matching the count of 4.
                return null;
        }
    }

    @Override
    public int b() {
        return 4;
    }
}
