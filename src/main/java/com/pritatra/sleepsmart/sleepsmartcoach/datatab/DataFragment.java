package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.a.i;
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

/**
 * Shows sleep data in day, week or month pages. The tab selects which adapter backs the single
 * shared ViewPager.
 */
public class DataFragment extends i
{
    TabLayout tabLayout;
    TextView titleView;
    ViewPager viewPager;

    ViewPager.f pageListener = new ViewPager.f()
    {
        @Override
        public void a(int state)
        {
        }

        @Override
        public void a(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void b(int position)
        {
            // Casts whatever adapter is currently set, so every adapter placed on viewPager must
            // implement PageTitleProvider.
            PageTitleProvider provider = (PageTitleProvider) viewPager.getAdapter();
            titleView.setText(provider.getPageTitle(position));
        }

    };

    DayPagerAdapter    dayAdapter = null;
    WeekViewPagerAdapter weekAdapter = null;
    MonthPagerAdapter monthAdapter = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_data, container, false);

        tabLayout = (TabLayout)view.findViewById(R.id.data_tab_tl);
        titleView = (TextView)view.findViewById(R.id.data_tabtitle_tv);
        viewPager = (ViewPager)view.findViewById(R.id.data_content_vp);

        // The day adapter is built eagerly for the initial view; week and month adapters are built
        // only when their tab is first chosen.
        dayAdapter = new DayPagerAdapter(n(), SmartPillowDatabaseHelper.getInstance(k()).getWritableDatabase());
        viewPager.setAdapter(dayAdapter);
        // Opens on the last page, the most recent record. With zero records this becomes -1 and
        // the title lookup below indexes an empty list.
        viewPager.setCurrentItem(dayAdapter.b() - 1);
        ((TextView)view.findViewById(R.id.data_tabtitle_tv)).setText(((PageTitleProvider) viewPager.getAdapter()).getPageTitle(dayAdapter.b() - 1));

        viewPager.a(pageListener);

        tabLayout.a(new TabLayout.b()
        {
            @Override
            public void a(TabLayout.e tab)
            {
                // Tab index 0 is day, 1 is week, 2 is month; any other index leaves the pager
                // unchanged.
                switch(tab.c())
                {
                    case 0:
                    {
                        // Adapters are cached, so records loaded at construction are not refreshed
                        // when the user switches tabs.
                        if(dayAdapter == null)
                        {
                            dayAdapter = new DayPagerAdapter(n(), SmartPillowDatabaseHelper.getInstance(k()).getWritableDatabase());
                        }

                        viewPager.setAdapter(dayAdapter);
                        viewPager.setCurrentItem(dayAdapter.b() - 1);

                        // Called directly because setCurrentItem does not notify the listener when
                        // the page index is unchanged, which would leave a stale title.
                        pageListener.b(dayAdapter.b() - 1);

                        break;
                    }

                    case 1:
                    {
                        if(weekAdapter == null)
                        {
                            weekAdapter = new WeekViewPagerAdapter(n(), SmartPillowDatabaseHelper.getInstance(k()).getWritableDatabase());
                        }

                        viewPager.setAdapter(weekAdapter);
                        viewPager.setCurrentItem(weekAdapter.b() - 1);

                        pageListener.b(weekAdapter.b() - 1);
                        break;
                    }

                    case 2:
                    {
                        if(monthAdapter == null)
                        {
                            monthAdapter = new MonthPagerAdapter(n(), SmartPillowDatabaseHelper.getInstance(k()).getWritableDatabase());
                        }

                        viewPager.setAdapter(monthAdapter);
                        viewPager.setCurrentItem(monthAdapter.b() - 1);

                        pageListener.b(monthAdapter.b() - 1);
                        break;
                    }
                }
            }

            @Override
            public void b(TabLayout.e tab)
            {

            }

            @Override
            public void c(TabLayout.e tab)
            {

            }
        });

        return view;
    }

}
