/*
 * Third tour page: shows only its static layout, with no behaviour of its own.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

public class TourThreeFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the ViewPager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_tour_three, container, false);
    }
}
