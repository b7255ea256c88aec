package com.pritatra.sleepsmart.sleepsmartcoach.datatab.week;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.datatab.PageTitleProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Pager with one page per calendar week (Sunday to Saturday) that has at least one sleep record.
 */
public class WeekViewPagerAdapter extends FragmentStatePagerAdapter implements PageTitleProvider {
    private SQLiteDatabase database;
    private ArrayList<Long> weekStarts;

    public WeekViewPagerAdapter(FragmentManager fm, SQLiteDatabase db) {
        super(fm);

        database = db;
        weekStarts = new ArrayList<Long>();

        ArrayList<Long> timestamps = new ArrayList<Long>();

        // DB에서 Date 리스트를 가져온다.
        Cursor datelist = database.rawQuery("SELECT DISTINCT SDG_DATE FROM SLEEP_DATA_GENERAL ORDER BY SDG_DATE, NUMBER ASC", null);

        if (datelist.moveToFirst()) {
            do {
                timestamps.add(datelist.getLong(0));
            } while (datelist.moveToNext());
        }
        datelist.close();

        // 일요일 시작일로 하고, 토요일 끝일로 하는 주간기록을 arrayList에 넣는다. (중복은 제거)
        long previous = -1;
        for (Long time : timestamps) {
            long l = getWeekStart(time);
            if (l != previous) {
                weekStarts.add(l);
                previous = l;
            }
        }

        Log.d("WeekViewPagerAdapter", "dataCount = " + weekStarts.size());
    }

    /**
     * Steps back whole 24-hour days to Sunday while keeping the time of day, so a week start is
     * only midnight if the stored timestamp was. Across a daylight saving change a fixed 86400000
     * ms day can land an hour off.
     */
    public long getWeekStart(long sometime) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(sometime);

        switch(calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY: return sometime;
            case Calendar.MONDAY: return sometime - 86400000;
            case Calendar.TUESDAY: return sometime - 172800000;
            case Calendar.WEDNESDAY: return sometime - 259200000;
            case Calendar.THURSDAY: return sometime - 345600000;
            case Calendar.FRIDAY: return sometime - 432000000;
            case Calendar.SATURDAY: return sometime - 518400000;
        }
        // Unreachable for valid Calendar day values.
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        WeekDataFragment item = new WeekDataFragment();
        item.setWeekStart(weekStarts.get(position));
        return item;
    }

    @Override
    public String getPageTitle(int position) {
        SimpleDateFormat startformatter = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
        SimpleDateFormat endformatter = new SimpleDateFormat(" - dd MMM, yyyy", Locale.US);
        long start = weekStarts.get(position);
        // Title shows start and the day six days later, e.g. "01 Mar, 2020 - 07 Mar, 2020", in US
        // month names.
        return startformatter.format(new Date(start)) + endformatter.format(new Date(start + 518400000));
    }

    @Override
    public int getCount() {
        return weekStarts.size();
    }
}
