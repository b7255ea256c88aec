/*
 * Fourth tour page: inflates its layout and loads two drawables into its image views through
 * Glide, each with corners rounded by a 10 dp radius converted to pixels.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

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
        // Glide.with(this) ties the load to this fragment's lifecycle, so a pending request is
        // paused and cleared along with the fragment; RoundedCorners takes a pixel radius, which
        // is why the 10 dp value goes through DisplayUtils.dpToPx first.
        Glide.with(this).load(R.drawable.tourfour_one_resized).apply(new RequestOptions().transform(new RoundedCorners(DisplayUtils.dpToPx(getContext(), 10.0f)))).into(imageOne);
        ImageView imageTwo = (ImageView)fragmentView.findViewById(R.id.tour_four_imagetwo_iv);
        Glide.with(this).load(R.drawable.tourfour_two_resized).apply(new RequestOptions().transform(new RoundedCorners(DisplayUtils.dpToPx(getContext(), 10.0f)))).into(imageTwo);

        return fragmentView;
    }
}
