package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.a.a.c.d.a.p;
import com.a.a.c_2;
import com.a.a.g.d;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

/**
 * Last tour page: shows two images with rounded corners.
 */
public class TourFourFragment extends Fragment {

    View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_tour_four, container, false);

        ImageView imageOne = (ImageView)fragmentView.findViewById(R.id.tour_four_imageone_iv);
        // The corner radius is 10 dp converted to pixels for the current screen density, so
        // corners look the same on every display.
        c_2.a(this).a(Integer.valueOf(R.drawable.tourfour_one_resized)).a(new d().a(new p(DisplayUtils.dpToPx(getContext(), 10.0f)))).a(imageOne);
        ImageView imageTwo = (ImageView)fragmentView.findViewById(R.id.tour_four_imagetwo_iv);
        c_2.a(this).a(Integer.valueOf(R.drawable.tourfour_two_resized)).a(new d().a(new p(DisplayUtils.dpToPx(getContext(), 10.0f)))).a(imageTwo);

        return fragmentView;
    }
}
