/*
 * Feeds minute-by-minute pillow readings to SleepDataAnalyzeManager.analyzeSleep and checks what
 * it writes to SLEEP_DATA_GENERAL and AUDIO_DATA. The readings are three parallel lists of time,
 * air value and movement, filled from a demo night CSV resource or generated in the test.
 * analyzeSleep returns 1 when the demo night is stored and -1 when a day has no sleep. Audio
 * minute rows are inserted before the analysis so that the stored sleep gets a sound summary. A
 * profile is inserted before each test.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SleepDataAnalyzeManagerTest {

    private static final long MINUTE = 60000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
    /**
     * The three lists stay index-aligned: entry i of each belongs to the same minute.
     */
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<Integer> airs = new ArrayList<>();
    private final ArrayList<Integer> movements = new ArrayList<>();

    @Before
    public void onboard() {
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
    }

    /**
     * Skips the header line, then reads each CSV line as a time in milliseconds, an air value and
     * a movement value.
     */
    private void readDemoNight(int res) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(res), "UTF-8"));
        reader.readLine();
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split(",");
            times.add(Long.valueOf(fields[0]));
            airs.add(Integer.valueOf(fields[1]));
            movements.add(Integer.valueOf(fields[2]));
        }
    }

    @Test
    public void aDemoNightIsStoredAsOneSleepWithItsSound() throws Exception {
        readDemoNight(R.raw.nights_1);
        long evening = times.get(0);
        // Audio minutes cover minutes 100 to 599 after the first reading, 500 rows in all: 200 at
        // 36.0 and then 300 at 40.0.
        for (long t = evening + 100 * MINUTE; t < evening + 600 * MINUTE; t += MINUTE) {
            ContentValues minute = new ContentValues();
            minute.put("START_DATE", evening);
            minute.put("TIME_STAMP", t);
            minute.put("AUDIO_AVG", t < evening + 300 * MINUTE ? 36.0 : 40.0);
            minute.put("AUDIO_MAX", 45.0);
            database.insert("AUDIO_MINUTE_DATA", null, minute);
        }

        assertEquals(1, new SleepDataAnalyzeManager(context).analyzeSleep(times, airs, movements));

        Cursor sleep = database.rawQuery("SELECT PILLOW_TIME_START, PILLOW_TIME_END, PILLOW_TIME_DURATION, SLEEP_TIME_START,"
                + " SLEEP_TIME_END, SLEEP_TIME_TOTAL, WAKE_COUNT_PILLOW, WAKE_DURATION_PILLOW, WAKE_COUNT_SLEEP,"
                + " SLEEP_MOTION_SCORE, SDG_DATE, NUMBER, TIME_OF_HEAD_ON_PILLOW FROM SLEEP_DATA_GENERAL", null);
        assertEquals(1, sleep.getCount());
        sleep.moveToFirst();
        // The pillow span runs from minute 100 to minute 600, 500 minutes, the same range as the
        // audio minutes.
        assertEquals(evening + 100 * MINUTE, sleep.getLong(0));
        assertEquals(evening + 600 * MINUTE, sleep.getLong(1));
        assertEquals(500 * MINUTE, sleep.getLong(2));
        // Sleep runs from minute 124 to minute 586. Its total leaves out the 8 minutes of the one
        // wake: 462 − 8 = 454 minutes.
        assertEquals(evening + 124 * MINUTE, sleep.getLong(3));
        assertEquals(evening + 586 * MINUTE, sleep.getLong(4));
        assertEquals((586 - 124 - 8) * MINUTE, sleep.getLong(5));
        assertEquals(1, sleep.getInt(6));
        // WAKE_DURATION_PILLOW is text: the wake length in milliseconds followed by __/__.
        assertEquals(8 * MINUTE + "__/__", sleep.getString(7));
        assertEquals(1, sleep.getInt(8));
        assertTrue(sleep.getDouble(9) > 60 && sleep.getDouble(9) < 100);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(evening);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // SDG_DATE is local midnight of the day of the first reading, in the default time zone.
        assertEquals(day.getTimeInMillis(), sleep.getLong(10));
        // Time with the head on the pillow is the 500-minute span less the 8-minute wake, 492
        // minutes.
        assertEquals(492 * MINUTE, sleep.getLong(12));
        sleep.close();

        Cursor sound = database.rawQuery("SELECT AUDIO_AVG_DB_REPORTED, AUDIO_DATE, SLEEP_DATA_GENERAL_NUMBER FROM AUDIO_DATA", null);
        assertEquals(1, sound.getCount());
        sound.moveToFirst();
        // The reported level is the mean over the 500 audio minutes: (200 × 36 + 300 × 40) / 500 =
        // 38.4.
        assertEquals((200 * 36.0 + 300 * 40.0) / 500, sound.getDouble(0), 0.001);
        assertEquals(day.getTimeInMillis(), sound.getLong(1));
        // The audio row points at sleep number 1 and carries the same day as the sleep.
        assertEquals(1, sound.getInt(2));
        sound.close();
    }

    @Test
    public void aDayWithNobodyOnThePillowHasNoSleep() {
        // A fixed start keeps the generated day independent of when the test runs.
        long start = 1_793_653_200_000L;
        for (int i = 0; i < 600; i++) {
            times.add(start + i * MINUTE);
            // Air steps through five levels 100 apart, each held for two minutes, while movement
            // stays at 120 for all 600 minutes.
            airs.add(4_150_000 + (i / 2 % 5) * 100);
            movements.add(120);
        }
        // Counting rows before and after shows that a day without sleep adds nothing to
        // SLEEP_DATA_GENERAL.
        Cursor before = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL", null);
        assertEquals(-1, new SleepDataAnalyzeManager(context).analyzeSleep(times, airs, movements));
        Cursor after = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL", null);
        assertEquals(before.getCount(), after.getCount());
        before.close();
        after.close();
    }
}
