/*
 * Shows sleep data in one swipeable pager whose content is chosen by a tab bar: tab 0 shows days,
 * tab 1 weeks and tab 2 months. Each tab puts its adapter on the same ViewPager and jumps to the
 * last page. Each adapter reads the pillow database and, once built, is kept in a field and reused
 * on later tab switches. A single page-change listener asks the pager's current adapter for the
 * page title through PageTitleProvider and writes it into the title text view, so every adapter
 * set on the pager must implement that interface.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.datatab.daily.DayPagerAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.datatab.month.MonthPagerAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.datatab.week.WeekViewPagerAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

public class DataFragment extends Fragment
{
    TabLayout tabLayout;
    TextView titleView;
    ViewPager viewPager;

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // The cast only works because every adapter set on viewPager implements
            // PageTitleProvider; an adapter that does not would throw ClassCastException here on
            // the first page change.
            PageTitleProvider provider = (PageTitleProvider) viewPager.getAdapter();
            titleView.setText(provider.getPageTitle(position));
        }

    };

    /**
     * Cached adapters, null until their tab is first chosen; the day adapter is rebuilt each time
     * the view is created.
     */
    DayPagerAdapter    dayAdapter = null;
    WeekViewPagerAdapter weekAdapter = null;
    MonthPagerAdapter monthAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_data, container, false);

        tabLayout = (TabLayout)view.findViewById(R.id.data_tab_tl);
        titleView = (TextView)view.findViewById(R.id.data_tabtitle_tv);
        viewPager = (ViewPager)view.findViewById(R.id.data_content_vp);

        dayAdapter = new DayPagerAdapter(getFragmentManager(), SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase());
        viewPager.setAdapter(dayAdapter);
        // The last index is the newest page; with 5 day records the pager opens on item 4.
        viewPager.setCurrentItem(dayAdapter.getCount() - 1);
        // The title is set by hand because pageListener is only attached below, so this first
        // setCurrentItem reports to no listener.
        titleView.setText(dayAdapter.getPageTitle(dayAdapter.getCount() - 1));

        viewPager.addOnPageChangeListener(pageListener);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Tab positions 0, 1 and 2 map to day, week and month; any other position leaves
                // the pager unchanged.
                switch(tab.getPosition())
                {
                    case 0:
                    {
                        if(dayAdapter == null)
                        {
                            dayAdapter = new DayPagerAdapter(getFragmentManager(), SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase());
                        }

                        viewPager.setAdapter(dayAdapter);
                        viewPager.setCurrentItem(dayAdapter.getCount() - 1);

                        // Calls the listener directly so the title follows the newly set adapter
                        // whether or not setCurrentItem reports a page change.
                        pageListener.onPageSelected(dayAdapter.getCount() - 1);

                        break;
                    }

                    case 1:
                    {
                        if(weekAdapter == null)
                        {
                            weekAdapter = new WeekViewPagerAdapter(getFragmentManager(), SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase());
                        }

                        viewPager.setAdapter(weekAdapter);
                        viewPager.setCurrentItem(weekAdapter.getCount() - 1);

                        pageListener.onPageSelected(weekAdapter.getCount() - 1);
                        break;
                    }

                    case 2:
                    {
                        if(monthAdapter == null)
                        {
                            monthAdapter = new MonthPagerAdapter(getFragmentManager(), SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase());
                        }

                        viewPager.setAdapter(monthAdapter);
                        viewPager.setCurrentItem(monthAdapter.getCount() - 1);

                        pageListener.onPageSelected(monthAdapter.getCount() - 1);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            // Tapping the tab that is already selected leaves the pager and its current page as
            // they are.
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        return view;
    }

}
