/*
 * Test helper that writes a sleep profile and a recorded night into the app's databases. store
 * reads a CSV resource with time, air and movement columns. It shifts every time so the first one
 * falls on 21:00 of the chosen day, inserts one PILLOW_MINUTE_DATA row per line, then runs the
 * sleep analysis on the same lists.
 */
package com.pritatra.sleepsmart.sleepsmartcoach;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SleepDataAnalyzeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

/** Stores a demo night of the app's presets, minutes and analysis, as if the pillow had sent it some days ago. */
public final class DemoNights {

    private static final long MINUTE = 60000L;

    private DemoNights() {
    }

    /** A profile with the given ideal amount of sleep and wake-up time. */
    public static void storeProfile(Context context, int idealHours, int wakeHour) {
        WrapperUserProfile profile = new WrapperUserProfile();
        profile.setName("Mina");
        profile.setGender("Female");
        profile.setAge(Long.MAX_VALUE);
        profile.setHeight(Double.MAX_VALUE, Double.MAX_VALUE);
        profile.setWeight(Double.MAX_VALUE, Double.MAX_VALUE);
        // Ideal sleep in milliseconds: 8 hours gives 8 × 60 × 60,000 = 28,800,000.
        profile.setIdealSleepAmount(idealHours * 60 * MINUTE);
        // Wake time as milliseconds since midnight: 7 gives 25,200,000.
        profile.setWakeTime(wakeHour * 60 * MINUTE);
        profile.setDate(System.currentTimeMillis());
        SleepDatabase.getInstance(context).insertProfile(profile);
    }

    /** The night starts at 21:00 local time; the head goes on the pillow at 22:40. @return that 21:00 */
    public static long store(Context context, int res, int daysAgo) throws IOException {
        ArrayList<Long> times = new ArrayList<>();
        ArrayList<Integer> airs = new ArrayList<>();
        ArrayList<Integer> movements = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(res), "UTF-8"));
        // Skips the header row.
        reader.readLine();
        Calendar evening = Calendar.getInstance();
        // Moves back daysAgo days from now, then sets the time to 21:00:00.000 local time.
        evening.add(Calendar.DAY_OF_MONTH, -daysAgo);
        evening.set(Calendar.HOUR_OF_DAY, 21);
        evening.set(Calendar.MINUTE, 0);
        evening.set(Calendar.SECOND, 0);
        evening.set(Calendar.MILLISECOND, 0);
        long shift = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split(",");
            long time = Long.parseLong(fields[0]);
            // The shift is taken from the first row only, so the gaps between rows are kept: times
            // 1,000 and 61,000 become 21:00 and 21:01.
            if (times.isEmpty()) shift = evening.getTimeInMillis() - time;
            times.add(time + shift);
            airs.add(Integer.valueOf(fields[1]));
            movements.add(Integer.valueOf(fields[2]));
        }
        SQLiteDatabase database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
        for (int i = 0; i < times.size(); i++) {
            ContentValues minute = new ContentValues();
            // Every row's START_DATE is the night's first time, which ties all the minutes to one
            // night.
            minute.put("START_DATE", times.get(0));
            minute.put("TIME_STAMP", times.get(i));
            minute.put("AIR_AVG", airs.get(i));
            minute.put("AIR_MAXSUBMIN", movements.get(i));
            database.insert("PILLOW_MINUTE_DATA", null, minute);
        }
        // The test fails here unless analyzeSleep returns 1 for these lists.
        assertEquals(1, new SleepDataAnalyzeManager(context).analyzeSleep(times, airs, movements));
        return times.get(0);
    }
}
