/*
 * Pages through every sleep session in SLEEP_DATA_GENERAL, one page per (date, number) row. The
 * rows are read once in the constructor, sorted by date and then by number, so the last position
 * is the newest session. Each page is a DataDayFragment told which date and number to show. Titles
 * are built on demand: the adapter keeps the database and queries the session's pillow start and
 * end times for the label.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.daily;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.format.DateUtils;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.datatab.PageTitleProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayPagerAdapter extends FragmentStatePagerAdapter implements PageTitleProvider
{
    /**
     * The (date, number) key of one session; the same pair selects its row again in getPageTitle.
     */
    private static class SleepRecord
    {
        private long date;
        private int number;

        public SleepRecord(long date, int number)
        {
            this.date = date;
            this.number = number;
        }

        public long getDate()
        {
            return date;
        }

        public int getNumber()
        {
            return number;
        }
    }

    private ArrayList<SleepRecord> records;
    private SQLiteDatabase database;

    public DayPagerAdapter(FragmentManager fm, SQLiteDatabase db)
    {
        super(fm);

        database = db;
        records = new ArrayList<>();

        // The ascending sort fixes each session's position, so index count - 1 is the latest one.
        // Rows added later only show up in a new adapter.
        Cursor cursor = database.rawQuery("SELECT SDG_DATE, NUMBER FROM SLEEP_DATA_GENERAL ORDER BY SDG_DATE ASC, NUMBER ASC", null);
        if(cursor.moveToFirst())
        {
            do
            {
                records.add(new SleepRecord(cursor.getLong(0), cursor.getInt(1)));
            } while(cursor.moveToNext());
        }
        cursor.close();

        Log.d("DayPagerAdapter","dataCount = " + records.size());
    }


    @Override
    public Fragment getItem(int position)
    {
        DataDayFragment fragment = new DataDayFragment();

        // position runs from 0 to getCount() - 1, so it indexes the list loaded in the
        // constructor.
        SleepRecord record = records.get(position);
        if(record != null)
        {
            fragment.setSelectedDate(record.getDate());
            fragment.setSelectedIndex(record.getNumber());
        }

        return fragment;
    }

    @Override
    public String getPageTitle(int position)
    {
        // Locale.US keeps the day names in English whatever the device language; betweenFormat
        // adds the " - " used when a title spans two days.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MM/dd", Locale.US);
        SimpleDateFormat betweenFormat = new SimpleDateFormat(" - EEEE, MM/dd", Locale.US);

        long date = records.get(position).getDate();
        int number = records.get(position).getNumber();

        // Looks up the same session again by its date and number key to get its start and end
        // times.
        Cursor cursor = database.rawQuery("SELECT PILLOW_TIME_START, PILLOW_TIME_END FROM SLEEP_DATA_GENERAL WHERE SDG_DATE = ? AND NUMBER = ?", new String[] { String.valueOf(date), String.valueOf(number) });
        cursor.moveToFirst();
        long startTime = cursor.getLong(0);
        long endTime = cursor.getLong(1);
        cursor.close();

        Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
        Calendar endCalendar = Calendar.getInstance(Locale.getDefault());
        startCalendar.setTimeInMillis(startTime);
        endCalendar.setTimeInMillis(endTime);

        int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        // A session starting before noon is labelled from the previous day
        if(startHour < 12)
        {
            // Example: a session from Tuesday 02:00 to 07:00 is shifted back 12 hours to Monday
            // 14:00, giving "Monday, MM/dd - Tuesday, MM/dd".
            return dateFormat.format(new Date(startTime - 12 * DateUtils.HOUR_IN_MILLIS)) + betweenFormat.format(new Date(endTime));
        }

        else if(startCalendar.get(Calendar.DAY_OF_MONTH) == endCalendar.get(Calendar.DAY_OF_MONTH))
        {
            // Only the day of the month is compared. A session from 13:00 to 15:00 gets a single
            // date.
            return dateFormat.format(new Date(startTime));
        }

        else
        {
            // A session from Monday 22:00 to Tuesday 06:00 gets "Monday, MM/dd - Tuesday, MM/dd".
            return dateFormat.format(new Date(startTime)) + betweenFormat.format(new Date(endTime));
        }

    }

    @Override
    public int getCount()
    {
        // Fixed at construction, since records is filled only in the constructor.
        return records.size();
    }
}
