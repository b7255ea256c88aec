/*
 * Drives the settings tab of ActivityMain end to end under Robolectric. Each test builds the
 * activity, opens the tab by clicking its tab view and idling the main looper, then presses a
 * settings control and checks the database, preferences, scheduled alarms, views or the
 * StandInPillow. Every test inserts a user profile into SleepDatabase before the activity is
 * built. Debug commands are reached through debugOption, which taps the debug list by position, so
 * these tests depend on the order of that list. Waits on background work go through
 * StandInPillow.until or a bounded polling loop.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.StandInPillow;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SmartTransferTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void theDebugPresetStoresTheFiveDemoNights() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.setting_debug_btn).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 of the debug list is the item that loads the demo nights. The view, position
        // and id passed are all 2, so the list's click listener sees one consistent item.
        options.performItemClick(options.getChildAt(2), 2, 2);
        main.selectTab(0); // the settings screen is left while the nights load
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds in all. Each round idles the
        // main looper so posted work can finish, and the loop stops once the preferences record
        // the preset as loaded.
        for (int i = 0; i < 400 && !AppPreferences.getInstance(context).isDataPreset(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // Counting distinct SDG_DATE values rather than rows checks that five separate nights were
        // stored, however many rows each night has.
        Cursor nights = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase()
                .rawQuery("SELECT DISTINCT SDG_DATE FROM SLEEP_DATA_GENERAL", null);
        assertEquals(5, nights.getCount());
        nights.close();
    }

    @Test
    public void theSavedProfileWakeTimeSetsTheDailyTransfer() {
        Context context = RuntimeEnvironment.getApplication();
        WrapperUserProfile profile = new WrapperUserProfile();
        profile.setName("Mina");
        profile.setGender("Female");
        profile.setAge(0L);
        profile.setHeight(65.0, 165.1);
        profile.setWeight(130.0, 59.0);
        // Times are in milliseconds: 8 × 3,600,000 is 8 hours of ideal sleep, and 7 × 3,600,000 is
        // a 7:00 wake time.
        profile.setIdealSleepAmount(8 * 3600_000L);
        profile.setWakeTime(7 * 3600_000L);
        profile.setDate(System.currentTimeMillis());
        SleepDatabase.getInstance(context).insertProfile(profile);
        AppPreferences.getInstance(context).saveUnits("ft,in", "lb");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.setting_profile_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Saving the profile unchanged through the profile screen is what schedules the daily
        // transfer checked below.
        main.findViewById(R.id.setting_profile_save_btn).performClick();
        ShadowLooper.idleMainLooper();

        // A second activity set up on the same application checks that starting the app again does
        // not add a transfer alarm beside the one the save created.
        Robolectric.buildActivity(ActivityMain.class).setup();
        int transfers = 0;
        // Only alarms whose pending intent targets SmartTransferTrigger are counted, so other
        // alarms the app schedules do not affect the total.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SmartTransferTrigger.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // The trigger is expected 15 minutes after the 7:00 wake time, shown as 07:15 in
                // the default time zone.
                assertEquals("07:15", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs())));
                transfers++;
            }
        }
        assertEquals(1, transfers);
    }

    @Test
    public void aNewPillowIsListedAfterItsScanAndATapPairsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInPillow pillow = new StandInPillow(context);
        // The package manager reports Bluetooth LE, so the setup flow goes on to scan instead of
        // closing at once.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.setting_setupnewpillow_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Advances the looper clock by 15 seconds so the scan's timed work runs and the found
        // device reaches the list.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        ListView devices = (ListView) main.findViewById(R.id.fragment_setting_blePairing_setup_listview);
        assertEquals(1, devices.getAdapter().getCount());
        TextView name = (TextView) devices.getChildAt(0).findViewById(R.id.devicelist_item_devicename_tv);
        assertEquals(StandInPillow.NAME, name.getText().toString());
        // Tapping the only row pairs with that pillow. The wait that follows ends once the home
        // screen's start button exists.
        devices.performItemClick(devices.getChildAt(0), 0, 0);

        StandInPillow.until(() -> main.findViewById(R.id.home_start_btn) != null);
        assertEquals(true, pillow.isConnected());
        // Pairing stores the pillow's address as the last device, and the main status text shows
        // the connected string.
        assertEquals(StandInPillow.ADDRESS, SleepDatabase.getInstance(context).getLastDeviceAddress());
        assertEquals(context.getString(R.string.connection_pillow_connected),
                ((TextView) main.findViewById(R.id.main_blestatustext_tv)).getText().toString());
    }

    /** Without Bluetooth LE the pillow setup goes back to the settings at once, its searching dialog too. */
    @Test
    public void withoutBluetoothLowEnergyThePillowSetupClosesAtOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new StandInPillow(context);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.setting_setupnewpillow_btn).performClick();
        // Only one second of looper time passes, so the setup has to close without any scan
        // timeout running out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The setup button still being found means the settings screen is back in place.
        assertTrue(main.findViewById(R.id.setting_setupnewpillow_btn) != null);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("DEVICE SEARCHING DIALOG"));
    }

    /**
     * Opens the debug list dialog from the settings tab, taps the item at position which, then
     * idles so that command's main-thread work runs. The settings tab must already be showing.
     */
    private static void debugOption(ActivityMain main, int which) {
        main.findViewById(R.id.setting_debug_btn).performClick();
        ShadowLooper.idleMainLooper();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(which), which, which);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsShowThePillowsBatteryAndReachItsDebugCommands() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInPillow pillow = new StandInPillow(context);
        // Pairing before the activity is built lets the app connect at start. The three values set
        // next are what the pillow reports for battery, pressure and movement.
        pillow.pair(context);
        pillow.setBattery(900);
        pillow.setPressure(4150272);
        pillow.setMovement(1001);
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StandInPillow.until(pillow::isConnected);
        main.findViewById(R.id.main_settingtab_rl).performClick();
        ShadowLooper.idleMainLooper();

        // 900 of 2047 at 2.5 V is 1.10 V, a fifth of the way from 1.0 to 1.5 V: a short red bar.
        View gauge = main.findViewById(R.id.setting_batterygauge_ll);
        StandInPillow.until(() -> gauge.getVisibility() == View.VISIBLE);
        // Traced: 900 / 2047 × 2.5 = 1.099 V, minus 1 is 0.099, divided by 0.5 is 0.198, and times
        // 34 is 6.7, so the width is 6. A full width of 34 would mean 1.5 V.
        assertEquals((int) (34 * (900 / 2047.0 * 2.5 - 1) / 0.5), gauge.getLayoutParams().width);

        // Item 3 opens a dialog with period and compare fields and a test button that sends an
        // alarm pattern to the pillow.
        debugOption(main, 3);
        View test = ShadowDialog.getLatestDialog().findViewById(R.id.test_button);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.test_period1)).setText("99999999999");
        test.performClick(); // a number past an int is not sent, and not kept
        // 99999999999 is over Integer.MAX_VALUE (2147483647), so the first period keeps its stored
        // value of 100.
        assertEquals("100", AppPreferences.getInstance(context).getPeriod(1));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.test_period1)).setText("60");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.test_compare2)).setText("3");
        test.performClick();
        StandInPillow.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The pattern sent is five repeats of one four-byte group. The 60 typed into the first
        // period leads each group, and the 3 typed into the second compare field ends it.
        assertEquals(Arrays.toString(new byte[]{60, 1, 100, 3, 60, 1, 100, 3, 60, 1, 100, 3, 60, 1, 100, 3, 60, 1, 100, 3}),
                Arrays.toString(pillow.alarmPatterns().get(0)));

        debugOption(main, 4);
        // Item 4 asks the pillow for its latest reading, which is logged under LastData. The
        // peak-to-peak and median values match the movement and pressure set before the activity
        // started.
        StandInPillow.until(() -> StandInPillow.logged("LastData", "peakToPeak : 1001"));
        assertEquals(true, StandInPillow.logged("LastData", "median : 4150272"));
        debugOption(main, 5);
        // Item 5 logs EnterOTA lines: the line keyed 1 carries the pillow's FIRMWARE value, and
        // the line keyed 0 first reads 0.
        StandInPillow.until(() -> StandInPillow.logged("EnterOTA", "1 : " + StandInPillow.FIRMWARE));
        assertEquals(true, StandInPillow.logged("EnterOTA", "0 : 0"));
        debugOption(main, 6);
        // After item 6, item 5 logs 0 : 1, so item 6 changes the value that item 5 reports under
        // key 0.
        debugOption(main, 5);
        StandInPillow.until(() -> StandInPillow.logged("EnterOTA", "0 : 1"));

        ContentValues clip = new ContentValues();
        clip.put("PATH", "clip.wav");
        clip.put("NOISE_AREA", 7.5);
        // One AUDIO_FILES row with a NOISE_AREA of 7.5 is written straight to the database, giving
        // the export a known value to find.
        SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase().insert("AUDIO_FILES", null, clip);
        debugOption(main, 0);
        StandInPillow.until(() -> StandInPillow.logged("DBDataExtractor", "Data export sucess"));
        // Item 0 exports CSV files to AudioFiles in the app's external files directory. The first
        // .csv found must have NoiseArea as column 5 of its header and 7.5 in that column of its
        // first data row.
        File[] export = new File(context.getExternalFilesDir(null), "AudioFiles").listFiles((dir, name) -> name.endsWith(".csv"));
        List<String> lines = Files.readAllLines(export[0].toPath());
        assertEquals("NoiseArea", lines.get(0).split(",")[5]);
        assertEquals("7.5", lines.get(1).split(",")[5]);
    }
}
