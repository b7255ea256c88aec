/*
 * Robolectric tests of the data tab's day, week and month pages, run with native graphics so the
 * charts really draw into bitmaps. Each test clears the shared database, stores demo nights a
 * chosen number of days back, and opens the data tab in a fresh main activity. It then reads
 * views, chart data, or what the Recorder canvas captured. The month and week tests pin nights to
 * calendar dates through daysAgo and check where bars land against date labels: across a year
 * change, in a Monday-first locale, past noon, and over a daylight-saving change.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.pritatra.sleepsmart.sleepsmartcoach.DemoNights;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.datatab.week.WeekViewPagerAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataFragmentTest {

    /** A canvas that keeps the texts drawn on it, with their x, and the bounds of the filled paths (bars, lines). */
    private static class Recorder extends Canvas {
        /**
         * These lists run in parallel: texts.get(i) was drawn at textX.get(i), in drawing order.
         */
        final ArrayList<String> texts = new ArrayList<>();
        final ArrayList<Float> textX = new ArrayList<>();
        /**
         * Only FILL_AND_STROKE paths are kept, so the tests read index 0 as the first bar or line
         * drawn in that style.
         */
        final ArrayList<RectF> filled = new ArrayList<>();

        /**
         * Draws the view at once into a new ARGB bitmap of the given size. Field initializers run
         * right after super(), so the lists exist before view.draw fills them.
         */
        Recorder(View view, int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textX.add(x);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            RectF bounds = new RectF();
            // The bounds are taken with exact=true and are in bitmap pixels, so their centerX can
            // be compared with label positions.
            path.computeBounds(bounds, true);
            if (paint.getStyle() == Paint.Style.FILL_AND_STROKE) filled.add(bounds);
            super.drawPath(path, paint);
        }

        /**
         * Returns the x of the first time the text was drawn; text that was never drawn makes
         * indexOf return -1, and get then throws.
         */
        float x(String text) {
            return textX.get(texts.indexOf(text));
        }
    }

    /**
     * Counts whole days from the given date to now. Calendar.set keeps the current time of day, so
     * the gap is whole days give or take a daylight-saving hour, which rounding absorbs: 25 days
     * less one hour is 24.96 days, which rounds to 25. Months are zero-based, as in
     * Calendar.OCTOBER.
     */
    private static int daysAgo(int year, int month, int day) {
        Calendar then = Calendar.getInstance();
        then.set(year, month, day);
        return Math.round((System.currentTimeMillis() - then.getTimeInMillis()) / 86400000f);
    }

    /** Opens the data tab on the given tab (0 day, 1 week, 2 month) and returns its pager. */
    private static ViewPager openDataTab(int tab) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_datatab_rl).performClick();
        ShadowLooper.idleMainLooper();
        ((TabLayout) main.findViewById(R.id.data_tab_tl)).getTabAt(tab).select();
        ShadowLooper.idleMainLooper();
        return (ViewPager) main.findViewById(R.id.data_content_vp);
    }

    /**
     * Shows the page and lets the pager settle, then asks the adapter for the fragment at that
     * position to reach its view.
     */
    private static View page(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        ShadowLooper.idleMainLooper();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
    }

    @Before
    public void clearTheNights() {
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables(); // the class's tests share one database
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theDayPageShowsTheStoredNight() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DemoNights.storeProfile(context, 9, 7);
        long evening = DemoNights.store(context, R.raw.nights_1, 2);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        main.findViewById(R.id.main_datatab_rl).performClick();
        ShadowLooper.idleMainLooper();

        SimpleDateFormat clock = new SimpleDateFormat("h:mm a", Locale.US);
        // The range runs from 100 to 600 minutes after the stored evening, which is 500 minutes:
        // the 8 hr 20 m of pillow time below, of which 454 minutes, 7 hr 34 m, were asleep.
        assertEquals(clock.format(new Date(evening + 100 * 60000L)) + " - " + clock.format(new Date(evening + 600 * 60000L)),
                text(main, R.id.data_day_pillowtimerange_tv));
        assertEquals("7 hr 34 m", text(main, R.id.data_day_totalsleeptime_tv));
        assertEquals("8 hr 20 m", text(main, R.id.data_day_totalpillowtime_tv));
        assertEquals("1 time", text(main, R.id.data_day_timeswokenup_tv));
        // The chart spans 21:00 to 08:00, from an hour before the ideal bedtime to an hour after waking.
        assertEquals(660, ((LineChart) main.findViewById(R.id.data_day_pressurechart_linechart)).getData()
                .getDataSetByIndex(0).getEntryCount());
        // Index 1 is read, so the motion chart must hold at least two data sets, and the second
        // must have entries for this night.
        BarChart motion = (BarChart) main.findViewById(R.id.data_day_motionchart_barchart);
        assertEquals(true, motion.getData().getDataSetByIndex(1).getEntryCount() > 0);
    }

    @Test
    public void theMonthPageDrawsNovemberAndDecember() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DemoNights.storeProfile(context, 8, 7);
        // The 10th of the last December that has passed, and 20 days before it.
        Calendar december = Calendar.getInstance();
        // Goes back a year unless today is after December 10th. On December 5th, 2025 this picks
        // December 10th, 2024; on December 15th, 2025 or in March 2026 it picks December 10th,
        // 2025.
        if (december.get(Calendar.MONTH) != Calendar.DECEMBER || december.get(Calendar.DAY_OF_MONTH) <= 10) {
            december.add(Calendar.YEAR, -1);
        }
        december.set(Calendar.MONTH, Calendar.DECEMBER);
        december.set(Calendar.DAY_OF_MONTH, 10);
        int daysAgo = Math.round((System.currentTimeMillis() - december.getTimeInMillis()) / 86400000f);
        // nights_2 lands 20 days earlier, on November 20th, so the two nights span November and
        // December.
        DemoNights.store(context, R.raw.nights_2, daysAgo + 20);
        DemoNights.store(context, R.raw.nights_3, daysAgo);
        // Gives each stored night a 40 dB sound row at its own date, one per row of
        // SLEEP_DATA_GENERAL, so the sound-level chart has data to draw.
        SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase().execSQL("INSERT INTO AUDIO_DATA "
                + "(AUDIO_AVG_DB_REPORTED, AUDIO_DATE, SLEEP_DATA_GENERAL_NUMBER) SELECT 40, SDG_DATE, NUMBER FROM SLEEP_DATA_GENERAL");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_datatab_rl).performClick();
        ShadowLooper.idleMainLooper();
        ((TabLayout) main.findViewById(R.id.data_tab_tl)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();

        ViewPager pager = (ViewPager) main.findViewById(R.id.data_content_vp);
        // Walks back from the last page until a title ends in that December; that page is then
        // expected to cover both months.
        int page = pager.getAdapter().getCount() - 1;
        String year = String.valueOf(december.get(Calendar.YEAR));
        while (!(((PageTitleProvider) pager.getAdapter()).getPageTitle(page)).endsWith("December, " + year)) page--;
        pager.setCurrentItem(page);
        ShadowLooper.idleMainLooper();
        assertEquals("November, " + year + " - December, " + year, ((PageTitleProvider) pager.getAdapter()).getPageTitle(page));
        View month = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        // Drawing both month charts into bitmaps checks only that they draw without throwing.
        month.findViewById(R.id.data_month_sleepscorechart_mcbc).draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        month.findViewById(R.id.data_month_soundlevelchart_msbc).draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void monthPagesJoinDecemberToJanuaryAndKeepSundayWeeksInAMondayFirstLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Germany counts weeks from Monday, yet the bars must still follow Sunday-to-Saturday
        // weeks. The finally block restores the locale even when an assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            Context context = RuntimeEnvironment.getApplication();
            DemoNights.storeProfile(context, 8, 7);
            // One night in August and two six days apart across the year change give exactly two
            // month pages.
            DemoNights.store(context, R.raw.nights_1, daysAgo(2025, Calendar.AUGUST, 1));
            DemoNights.store(context, R.raw.nights_2, daysAgo(2025, Calendar.DECEMBER, 28));
            DemoNights.store(context, R.raw.nights_3, daysAgo(2026, Calendar.JANUARY, 3));
            SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase().execSQL("INSERT INTO AUDIO_DATA "
                    + "(AUDIO_AVG_DB_REPORTED, AUDIO_DATE, SLEEP_DATA_GENERAL_NUMBER) SELECT 40, SDG_DATE, NUMBER FROM SLEEP_DATA_GENERAL");
            ViewPager pager = openDataTab(2);
            PageTitleProvider titles = (PageTitleProvider) pager.getAdapter();
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals("August, 2025", titles.getPageTitle(0));
            assertEquals("December, 2025 - January, 2026", titles.getPageTitle(1));

            int[] charts = {R.id.data_month_sleepscorechart_mcbc, R.id.data_month_soundlevelchart_msbc, R.id.data_month_sleeptimechart_mtbc};
            for (int chart : charts) {
                // August 1st, a Friday, lies in the month's first Sunday-to-Saturday week, whatever weeks the locale counts.
                Recorder august = new Recorder(page(pager, 0).findViewById(chart), 600, 400);
                // The first filled bar must be centred within one pixel of the 08/01 label.
                assertEquals(august.x("08/01"), august.filled.get(0).centerX(), 1f);
                // The week of December 28th to January 3rd is one bar under "12/28"; January's Sundays follow it.
                Recorder winter = new Recorder(page(pager, 1).findViewById(chart), 600, 400);
                assertTrue(winter.texts.containsAll(Arrays.asList("12/01", "12/28", "01/04", "01/25")));
                assertEquals(winter.x("12/28"), winter.filled.get(0).centerX(), 1f);
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theWeekPageDrawsSleepPastNoonIntoTheNextDayAndRedrawsTheSameScoreLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DemoNights.storeProfile(context, 8, 7);
        long evening = DemoNights.store(context, R.raw.nights_1, daysAgo(2025, Calendar.OCTOBER, 15));
        // Sets the end time of every stored night, here the only one, to 17 hours after its
        // evening.
        SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase().execSQL(
                "UPDATE SLEEP_DATA_GENERAL SET SLEEP_TIME_END = ?", new Object[]{evening + 17 * 3600000L});
        View week = page(openDataTab(1), 0);

        // Wednesday's sleep runs to the chart's bottom; the part after Thursday noon tops Thursday's column.
        Recorder times = new Recorder(week.findViewById(R.id.data_week_sleeptimechart_wtbc), 700, 900);
        // October 15th, 2025 is a Wednesday. Exactly two filled bars are expected: Wednesday's
        // column and the overflow into Thursday's.
        assertEquals(2, times.filled.size());
        assertEquals(times.x("10/15"), times.filled.get(0).centerX(), 1f);
        assertEquals(times.x("10/16"), times.filled.get(1).centerX(), 1f);

        View scores = week.findViewById(R.id.data_week_sleepscorechart_wssv);
        // The score view is drawn at 700 by 400, then at double size, then at 700 by 400 again.
        // Its first filled path must match exactly, so nothing from the larger draw may carry
        // over.
        RectF first = new Recorder(scores, 700, 400).filled.get(0);
        new Recorder(scores, 1400, 800);
        assertEquals(first, new Recorder(scores, 700, 400).filled.get(0));
    }

    @Test
    public void aWeekOverADaylightSavingChangeIsOnePageFromSundayMidnight() {
        TimeZone zone = TimeZone.getDefault();
        // Berlin leaves daylight saving on October 26th, 2025, so that Sunday lasts 25 hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            SQLiteDatabase db = SmartPillowDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
            Calendar day = Calendar.getInstance();
            // clear() zeroes every time field, so each date set below is local midnight.
            day.clear();
            // The lenient Calendar rolls October 32nd over to November 1st, the Saturday that ends
            // the week.
            for (int date : new int[]{26, 27, 32}) {
                day.set(2025, Calendar.OCTOBER, date);
                db.execSQL("INSERT INTO SLEEP_DATA_GENERAL (SDG_DATE, NUMBER) VALUES (?, 1)", new Object[]{day.getTimeInMillis()});
            }
            WeekViewPagerAdapter weeks = new WeekViewPagerAdapter(null, db);
            // All three dates, from the 25-hour Sunday to the following Saturday, must share a
            // single page titled by those two days.
            assertEquals(1, weeks.getCount());
            assertEquals("26 Oct, 2025 - 01 Nov, 2025", weeks.getPageTitle(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
