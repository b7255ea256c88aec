/*
 * Shows a full-screen, titleless dialog that hosts a four-page ViewPager tour, whose pages come
 * from TourPagerAdapter as child fragments of this dialog. onCreateDialog builds the styled dialog
 * and keeps it in a field. onCreateView builds the pager and a page-change listener that swaps the
 * four indicator images and, on the last page, reveals a button that dismisses that dialog.
 * onStart stretches the window to fill the screen. The inflated root view is kept in a field so
 * the listener can look up the indicators and the button after onCreateView has returned.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

public class TourDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read by the close button's click handler.
     */
    Dialog tourDialog;
    /**
     * Root of the tour layout; the page listener searches it for views on every page change, so it
     * must be the same view the pager lives in.
     */
    View tourView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent because DialogFragment attaches the returned view to the dialog
        // itself.
        tourView = inflater.inflate(R.layout.dialog_tour, null, false);

        ViewPager viewPager = (ViewPager)tourView.findViewById(R.id.tour_viewpager);
        // The child fragment manager scopes the page fragments to this dialog fragment, so they
        // are torn down with it rather than with the activity.
        TourPagerAdapter pagerAdapter = new TourPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // Only onPageSelected does work, and each case sets all four indicators explicitly, so the
        // result never depends on the page shown before; for example, going from position 3 back
        // to position 1 selects indicator two and clears indicator four.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Highlights the indicator of the shown page; the last page also reveals the close button
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_one)).setImageResource(R.drawable.circle_indicator_selected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_two)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_three)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_four)).setImageResource(R.drawable.circle_indicator_unselected);
                        break;

                    case 1:
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_one)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_two)).setImageResource(R.drawable.circle_indicator_selected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_three)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_four)).setImageResource(R.drawable.circle_indicator_unselected);
                        break;

                    case 2:
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_one)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_two)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_three)).setImageResource(R.drawable.circle_indicator_selected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_four)).setImageResource(R.drawable.circle_indicator_unselected);
                        break;

                    case 3:
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_one)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_two)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_three)).setImageResource(R.drawable.circle_indicator_unselected);
                        ((ImageView)tourView.findViewById(R.id.tour_indicator_four)).setImageResource(R.drawable.circle_indicator_selected);

                        // Once made visible, the button stays visible even when paging back, since
                        // no other case changes it; re-entering this page sets a fresh click
                        // listener that replaces the previous one.
                        Button confirmButton = (Button)tourView.findViewById(R.id.tour_btn);
                        confirmButton.setVisibility(View.VISIBLE);
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the dialog created in onCreateDialog, so it relies on that having run
                                // before any page can be shown.
                                tourDialog.dismiss();
                            }
                        });
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The listener reacts only to later page changes, not to the initial item set above, so
        // the first indicator is highlighted here by hand.
        ImageView indicatorOne = (ImageView)tourView.findViewById(R.id.tour_indicator_one);
        indicatorOne.setImageResource(R.drawable.circle_indicator_selected);

        return tourView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; only the one created below with the
        // tour style is returned and stored.
        super.onCreateDialog(savedInstanceState);
        tourDialog = new Dialog(getActivity(), R.style.tour_dialog);
        // The title must be removed before the dialog gets its content view, which DialogFragment
        // sets after this method returns.
        tourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return tourDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set after super.onStart() because the window only gets its final layout
        // once the dialog is shown; setting it earlier would be overridden.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
}
