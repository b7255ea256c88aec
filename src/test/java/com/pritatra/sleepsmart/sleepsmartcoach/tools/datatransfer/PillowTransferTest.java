/*
 * Runs the transfer of stored nights from the paired pillow into the app's database in three ways:
 * from the home screen's transfer button, across a screen rebuild, and from the daily alarm with
 * the app closed. @Before pairs a new StandInPillow, inserts a profile and records row counts, so
 * each test asserts growth from those counts. Tests load nights into the pillow with keepNight,
 * start a transfer, then wait with StandInPillow.until for the database, the pillow's records, its
 * clock or a result dialog to change. One test changes the default locale, which is restored after
 * every test.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.StandInPillow;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AlarmScheduler;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PillowTransferTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInPillow pillow;
    /** The tests of this class share the app's database, which outlives each test. */
    private long minutes;
    private long nights;
    /**
     * Captured before any test sets a new default, so restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void pairThePillow() throws Exception {
        pillow = new StandInPillow(context);
        pillow.pair(context);
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        minutes = rows("PILLOW_MINUTE_DATA");
        nights = rows("SLEEP_DATA_GENERAL");
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Counts every row of the table through the shared database helper, whichever test inserted
     * it.
     */
    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase(), table);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Starts a transfer the way a user would: the home tab first, idled so its view exists, then
     * the transfer button. It returns without waiting for the transfer to finish.
     */
    private static void sync(ActivityMain main) {
        main.findViewById(R.id.main_hometab_rl).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.home_datatransfer_btn).performClick();
    }

    @Test
    public void syncFromHomeStoresTheNightClearsThePillowAndReportsNoSleepOrALostTransfer() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StandInPillow.until(pillow::isConnected);
        pillow.keepNight(context, R.raw.nights_1);

        sync(main);
        StandInPillow.until(() -> main.findViewById(R.id.data_tab_tl) != null);
        // The nights_1 night adds 660 minute rows and one night, and a full transfer leaves the
        // pillow with no night records.
        assertEquals(minutes + 660, rows("PILLOW_MINUTE_DATA"));
        assertEquals(nights + 1, rows("SLEEP_DATA_GENERAL"));
        assertEquals(0, pillow.nightRecords());
        // The pillow's clock, in seconds, is set to the phone's time during the transfer; 30
        // seconds of slack covers the test's run time.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - pillow.clock()) < 30);
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.setting_now), ((TextView) main.findViewById(R.id.setting_lastsync_tv)).getText().toString());

        // With keepEmptyNight(240) the transfer finds no sleep. The result dialog says so, and the
        // pillow is still cleared.
        pillow.keepEmptyNight(240);
        sync(main);
        StandInPillow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.transferresult_title_tv) != null);
        assertEquals(context.getString(R.string.dialog_alert_datatransfer_nosleep), text(ShadowDialog.getLatestDialog(), R.id.transferresult_message_tv));
        assertEquals(0, pillow.nightRecords());
        // Closes the result dialog so the next lookup of the latest dialog finds the new alert.
        ShadowDialog.getLatestDialog().findViewById(R.id.transferresult_button_btn).performClick();

        pillow.keepNight(context, R.raw.nights_2);
        // With the signal lost partway, the packet-loss alert shows, the pillow still holds 330
        // records and no night is added.
        pillow.loseSignalAfter(40);
        sync(main);
        StandInPillow.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_message_tv) != null);
        assertEquals(context.getString(R.string.dialog_alert_datatransfer_packetloss), text(ShadowDialog.getLatestDialog(), R.id.alert_message_tv));
        assertEquals(330, pillow.nightRecords());
        assertEquals(nights + 1, rows("SLEEP_DATA_GENERAL"));
    }

    /** A sync still running when the screen is rebuilt stores its night, and its result reaches no gone screen. */
    @Test
    public void aSyncOutlivingItsScreenStoresTheNight() throws Exception {
        // Granted, so that no permission dialog, shared by the class's screens, is rebuilt too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        StandInPillow.until(pillow::isConnected);
        pillow.keepNight(context, R.raw.nights_1);
        sync(screen.get());
        // Recreating destroys the first activity while the transfer still runs. The waits then
        // check that the night is stored and the pillow cleared anyway.
        screen.recreate();
        StandInPillow.until(() -> rows("SLEEP_DATA_GENERAL") == nights + 1);
        StandInPillow.until(() -> pillow.nightRecords() == 0);
        // A last idle runs any result posted back to the main thread after the first screen is
        // gone.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDailyTransferWithTheAppClosedConnectsTransfersClearsAndDisconnects() throws Exception {
        Locale.setDefault(new Locale("ar")); // a phone that writes Arabic-Indic digits
        pillow.keepNight(context, R.raw.nights_3);
        // An empty process list makes the app look not running when the alarm fires.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        new AlarmScheduler(context).scheduleSmartTransfer();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // Fires the first scheduled alarm, expected to be the smart transfer just scheduled.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        // A pillow clock above zero shows the transfer connected and set the time. The next wait,
        // for disconnection, shows that it ended.
        StandInPillow.until(() -> pillow.clock() > 0);
        StandInPillow.until(() -> !pillow.isConnected());
        assertEquals(0, pillow.nightRecords());
        assertEquals(nights + 1, rows("SLEEP_DATA_GENERAL"));
        // The transfer time saved in SleepDatabase must be within 30 seconds of now.
        assertTrue(System.currentTimeMillis() - SleepDatabase.getInstance(context).getLastTransferTime() < 30000);
    }
}
