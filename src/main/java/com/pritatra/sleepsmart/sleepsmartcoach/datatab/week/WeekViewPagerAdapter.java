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
            long weekStart = getWeekStart(time);
            if (weekStart != previous) {
                weekStarts.add(weekStart);
                previous = weekStart;
            }
        }

        Log.d("WeekViewPagerAdapter", "dataCount = " + weekStarts.size());
    }

    /**
     * Steps back calendar days to Sunday and returns its midnight, so all times of one week give
     * the same week start, also across a daylight saving change.
     */
    public long getWeekStart(long sometime) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(sometime);

        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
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
        // month names; its noon (6.5 days on) keeps that date across a daylight saving change.
        return startformatter.format(new Date(start)) + endformatter.format(new Date(start + 561600000));
    }

    @Override
    public int getCount() {
        return weekStarts.size();
    }
}
