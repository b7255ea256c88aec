/*
 * Robolectric tests of the main screen against a StandInPillow. Each test starts with a paired
 * pillow, a stored profile and a saved pillow name, and the screen counts as open only once its
 * status text reads connected. Taps on the status chip switch the link off and on. A pillow out of
 * range, or one without its service, ends in a toast naming the pillow as not found. Tracking is
 * checked by the pressure chart's newest point after a pressure change and by the stream ending
 * with the countdown, and the location listener count is checked across the screen's life.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.StandInPillow;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInPillow pillow;
    private ActivityMain main;
    /**
     * The connection status label; the tests compare its text with the connection strings to learn
     * the state of the link.
     */
    private TextView status;

    /** A paired pillow in reach: the main screen connects to it when it opens. */
    @Before
    public void openTheAppBesideThePillow() throws Exception {
        pillow = new StandInPillow(context);
        pillow.pair(context);
        // The profile and the saved pillow name are in place before the screen is built; that name
        // is what the not-found toasts show.
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        AppPreferences.getInstance(context).savePillowName("Mina's Pillow");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        status = (TextView) main.findViewById(R.id.main_blestatustext_tv);
        // Each test begins from a connected link, so its first chip tap is a disconnect.
        StandInPillow.until(() -> context.getString(R.string.connection_pillow_connected).equals(status.getText().toString()));
    }

    @Test
    public void theChipDisconnectsAndConnectsAndReportsAPillowOutOfRange() throws Exception {
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        StandInPillow.until(() -> context.getString(R.string.connection_pillow_disconnected).equals(status.getText().toString()));
        assertEquals(false, pillow.isConnected());
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        StandInPillow.until(() -> context.getString(R.string.connection_pillow_connected).equals(status.getText().toString()));
        assertEquals(1, pillow.openLinks()); // the link of the first connect is closed
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        StandInPillow.until(() -> !pillow.isConnected());

        // With the pillow out of range, the tap shows the trying-to-connect text at once, before
        // any looper time passes, and then falls back to disconnected.
        pillow.setInRange(false);
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        assertEquals(context.getString(R.string.connection_trying_to_connect), status.getText().toString());
        StandInPillow.until(() -> context.getString(R.string.connection_pillow_disconnected).equals(status.getText().toString()));
        // Sixty seconds of main-looper time let the failed search finish and post its toast; the
        // status must still read disconnected afterwards.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("Mina's Pillow is not found", ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.connection_pillow_disconnected), status.getText().toString());
    }

    @Test
    public void aPillowWithoutItsServiceIsReportedNotFound() throws Exception {
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        StandInPillow.until(() -> !pillow.isConnected());
        // The pillow is in range but lacks its service, and the result is the same not-found toast
        // as for a pillow out of range.
        pillow.leaveOutService();
        main.findViewById(R.id.main_blestatuscontainer_ll).performClick();
        StandInPillow.until(() -> "Mina's Pillow is not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.connection_pillow_disconnected), status.getText().toString());
    }

    @Test
    public void theTrackingScreenPlotsThePressureThePillowStreamsUntilTheCountdownEnds() throws Exception {
        main.findViewById(R.id.home_start_btn).performClick();
        // The main looper is idled so the work posted by the start tap runs before the test waits
        // on the pillow's stream.
        ShadowLooper.idleMainLooper();
        StandInPillow.until(pillow::isStreaming);
        // The chart is the first child of its container, so it is found by position and not by id.
        LineChart chart = (LineChart) ((LinearLayout) main.findViewById(R.id.home_tracking_content_pressurechartcontainer_ll)).getChildAt(0);
        // More than two entries means a first reading is plotted, and the later value is measured
        // from that reading.
        StandInPillow.until(() -> chart.getData().getEntryCount() > 2);

        // A squeeze of 16384 counts, 4 hPa, is 3.0 mmHg above the first reading.
        pillow.setPressure(pillow.getPressure() + 16384);
        LineDataSet pressure = chart.getData().getDataSetByIndex(0);
        // The newest point must land within 0.01 of 3.0, because the float result is not compared
        // exactly.
        StandInPillow.until(() -> Math.abs(pressure.getEntryForIndex(pressure.getEntryCount() - 1).getY() - 3.0f) < 0.01f);

        // Six one-second steps of main-looper time run the countdown out, after which the pillow
        // must have stopped streaming.
        for (int second = 0; second < 6; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(false, pillow.isStreaming());
    }

    /** The location updates that the main screen asks for end with it. */
    @Test
    public void theLocationUpdatesEndWithTheScreen() {
        // With fine location granted, building the screen registers exactly one location listener,
        // and the pause, stop and destroy sequence must remove it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }
}
