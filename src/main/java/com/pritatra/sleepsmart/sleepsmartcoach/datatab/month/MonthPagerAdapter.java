/*
 * Groups the distinct sleep-day start times stored in SLEEP_DATA_GENERAL into ranges of at most
 * two consecutive calendar months, and serves one MonthlyDataFragment page per range. The
 * constructor reads the table once and builds the whole range list. getItem, getPageTitle and
 * getCount only read that list, so pages stay in ascending date order. Both the grouping and the
 * page titles follow the device's default time zone.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.month;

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

public class MonthPagerAdapter extends FragmentStatePagerAdapter implements PageTitleProvider {
    private SQLiteDatabase database;
    /**
     * One entry per page, in ascending date order; it is filled only in the constructor.
     */
    private ArrayList<MonthRange> ranges;

    public MonthPagerAdapter(FragmentManager fm, SQLiteDatabase db) {
        super(fm);

        database = db;
        ranges = new ArrayList<>();
        MonthRange current = null;

        // Read all day start times sorted by day and combine days of the same or the following month into a single range
        ArrayList<Long> days = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT DISTINCT SDG_DATE FROM SLEEP_DATA_GENERAL ORDER BY SDG_DATE, NUMBER ASC",
                null);
        if (c.moveToFirst()) {
            do {
                days.add(c.getLong(0));
            } while (c.moveToNext());
        }
        c.close();

        // The query orders the days, so each day is at or after the current range's end.
        for (long day : days) {
            if (current == null) {
                current = new MonthRange(day, day);
            } else {
                int startMonth = monthOf(current.getStart());
                int curMonth = monthOf(day);

                // The day is compared with the range's first month, not its last day, so a range
                // covers at most two months. Example: a range starting in January 2020 is keyed
                // 2020*12+0 = 24240. A February day (24241) extends it, and the first March day
                // (24242) opens the next range.
                if (startMonth == curMonth ||
                        (startMonth + 1 == curMonth)) {
                    // continue the range
                    current.setEnd(day);
                } else {
                    // start a new range
                    ranges.add(current);
                    current = new MonthRange(day, day);
                }
            }
        }

        // add the remaining range
        if (current != null) {
            // The last open range is added only here. With no rows, ranges stays empty and
            // getCount returns 0.
            ranges.add(current);
        }

        Log.d(this.getClass().getSimpleName(), "dataCount = " + ranges.size());
    }

    private int monthOf(long time) {
        // Uses the default time zone, so the same stored time can fall into a different month on
        // another device. Months are counted with their year, so December is followed by January.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(time);
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
    }

    @Override
    public Fragment getItem(int position) {
        MonthlyDataFragment fragment = new MonthlyDataFragment();
        // Positions match the ranges list one to one, so a page shows exactly its range's first
        // and last stored day.
        MonthRange range = ranges.get(position);
        if (range != null) {
            fragment.setStartTime(range.getStart());
            fragment.setEndTime(range.getEnd());
        }
        return fragment;
    }

    @Override
    public String getPageTitle(int position) {
        MonthRange range = ranges.get(position);

        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM, yyyy", Locale.US);
        SimpleDateFormat monthRangeFormat = new SimpleDateFormat(" - MMMM, yyyy", Locale.US);

        int startMonth = monthOf(range.getStart());
        int endMonth = monthOf(range.getEnd());

        // A range whose days all fall in one month gets a single month title. Otherwise the titles
        // of both ends are joined, e.g. "January, 2020 - February, 2020".
        if (startMonth == endMonth) {
            return monthFormat.format(new Date(range.getStart()));
        } else {
            return (monthFormat.format(new Date(range.getStart()))
                    + monthRangeFormat.format(new Date(range.getEnd())));
        }
    }

    @Override
    public int getCount() {
        return ranges.size();
    }

    private static class MonthRange {
        private long start;
        private long end;

        public MonthRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        public long getEnd() {
            return end;
        }
    }
}
