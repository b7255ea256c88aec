package com.pritatra.sleepsmart.sleepsmartcoach.datatab;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.pritatra.sleepsmart.sleepsmartcoach.DemoNights;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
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
}
