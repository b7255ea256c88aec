package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {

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
        assertEquals(clock.format(new Date(evening + 100 * 60000L)) + " - " + clock.format(new Date(evening + 600 * 60000L)),
                text(main, R.id.data_day_pillowtimerange_tv));
        assertEquals("7 hr 34 m", text(main, R.id.data_day_totalsleeptime_tv));
        assertEquals("8 hr 20 m", text(main, R.id.data_day_totalpillowtime_tv));
        assertEquals("1 time", text(main, R.id.data_day_timeswokenup_tv));
        // The chart spans 21:00 to 08:00, from an hour before the ideal bedtime to an hour after waking.
        assertEquals(660, ((LineChart) main.findViewById(R.id.data_day_pressurechart_linechart)).getData()
                .getDataSetByIndex(0).getEntryCount());
        BarChart motion = (BarChart) main.findViewById(R.id.data_day_motionchart_barchart);
        assertEquals(true, motion.getData().getDataSetByIndex(1).getEntryCount() > 0);
    }

    @Test
    public void theMonthPageDrawsNovemberAndDecember() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DemoNights.storeProfile(context, 8, 7);
        // The 10th of the last December that has passed, and 20 days before it.
        Calendar december = Calendar.getInstance();
        if (december.get(Calendar.MONTH) != Calendar.DECEMBER || december.get(Calendar.DAY_OF_MONTH) <= 10) {
            december.add(Calendar.YEAR, -1);
        }
        december.set(Calendar.MONTH, Calendar.DECEMBER);
        december.set(Calendar.DAY_OF_MONTH, 10);
        int daysAgo = Math.round((System.currentTimeMillis() - december.getTimeInMillis()) / 86400000f);
        DemoNights.store(context, R.raw.nights_2, daysAgo + 20);
        DemoNights.store(context, R.raw.nights_3, daysAgo);
        SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase().execSQL("INSERT INTO AUDIO_DATA "
                + "(AUDIO_AVG_DB_REPORTED, AUDIO_DATE, SLEEP_DATA_GENERAL_NUMBER) SELECT 40, SDG_DATE, NUMBER FROM SLEEP_DATA_GENERAL");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_datatab_rl).performClick();
        ShadowLooper.idleMainLooper();
        ((TabLayout) main.findViewById(R.id.data_tab_tl)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();

        ViewPager pager = (ViewPager) main.findViewById(R.id.data_content_vp);
        int page = pager.getAdapter().getCount() - 1;
        String year = String.valueOf(december.get(Calendar.YEAR));
        while (!(((PageTitleProvider) pager.getAdapter()).getPageTitle(page)).endsWith("December, " + year)) page--;
        pager.setCurrentItem(page);
        ShadowLooper.idleMainLooper();
        assertEquals("November, " + year + " - December, " + year, ((PageTitleProvider) pager.getAdapter()).getPageTitle(page));
        View month = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        month.findViewById(R.id.data_month_sleepscorechart_mcbc).draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        month.findViewById(R.id.data_month_soundlevelchart_msbc).draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }
}
