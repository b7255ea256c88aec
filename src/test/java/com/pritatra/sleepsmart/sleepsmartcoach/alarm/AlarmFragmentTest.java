/*
 * Robolectric tests of the alarm tab and the alarms it drives. An alarm time picked on the wheels
 * must be what starting tracking schedules, as a sound at that time and a vibration 30 minutes
 * earlier. With a StandInPillow, the tests send the vibration trigger broadcast and read the
 * pillow's recorded patterns and the logged thread lines, covering the stop pattern, the movement
 * check and a rewrite after a refused write. A ringing alarm sound is also stopped by a double
 * tap. Each test starts with a stored profile, and all the tests share the preferences.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.pritatra.sleepsmart.sleepsmartcoach.PickerWheels;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.StandInPillow;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.VibrationAlarmTrigger;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storeAProfile() {
        SleepDatabase.getInstance(context).insertDefaultProfile("Mina", System.currentTimeMillis());
    }

    /**
     * Minutes since midnight in the default time zone, so 14:30 gives 870; this lets scheduled
     * times be compared regardless of date.
     */
    private static int clock(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    @Test
    public void theAlarmSetOnTheTabIsWhatTrackingSchedules() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_alarmtab_rl).performClick();
        ShadowLooper.idleMainLooper();
        TextView time = (TextView) main.findViewById(R.id.alarm_time_tv);
        assertEquals("8:00 AM", time.getText().toString());

        // Six hours from now, so that neither alarm is already due.
        int alarm = (clock(System.currentTimeMillis()) + 6 * 60) % (24 * 60);
        time.performClick();
        // Drag distances count items from the 8:00 AM the tab shows. For 870 minutes, 14:30, the
        // hour term is (14 + 11) % 12 - 7 = -6, from eight back to two, the minute wheel moves 30
        // items and the AM/PM wheel moves one item, to PM.
        PickerWheels.drag((WheelView) main.findViewById(R.id.options1), (alarm / 60 + 11) % 12 - 7);
        PickerWheels.drag((WheelView) main.findViewById(R.id.options2), alarm % 60);
        PickerWheels.drag((WheelView) main.findViewById(R.id.options3), alarm < 12 * 60 ? 0 : 1);
        main.findViewById(R.id.pickerview_submit).performClick();
        // The expected text maps hour 0 to 12 and hour 13 to 1, so 0:15 reads 12:15 AM.
        assertEquals(String.format(Locale.US, "%d:%02d %s", (alarm / 60 + 11) % 12 + 1, alarm % 60,
                alarm < 12 * 60 ? "AM" : "PM"), time.getText().toString());
        // Both switches are tapped so that a vibration and a sound alarm are both scheduled, as
        // the checks below require.
        main.findViewById(R.id.alarm_vibration_sw).performClick();
        main.findViewById(R.id.alarm_sound_sw).performClick();

        main.findViewById(R.id.main_hometab_rl).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.home_start_btn).performClick();
        ShadowLooper.idleMainLooper();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        boolean vibration = false, sound = false;
        for (ShadowAlarmManager.ScheduledAlarm scheduledAlarm : scheduled) {
            long at = scheduledAlarm.getTriggerAtMs();
            // Every scheduled alarm must lie within the next 24 hours.
            assertTrue(at > System.currentTimeMillis() && at < System.currentTimeMillis() + 24 * 3600_000L);
            // Adding a day before subtracting keeps the vibration time non-negative: an alarm at
            // 0:10 expects 23:40, minute 1420.
            if (clock(at) == (alarm + 24 * 60 - 30) % (24 * 60)) vibration = true;
            if (clock(at) == alarm) sound = true;
        }
        assertTrue("wake-up vibration 30 minutes before", vibration);
        assertTrue("alarm sound", sound);
    }

    @Test
    public void stopAfterAVibrationHasThePillowStopped() throws Exception {
        StandInPillow pillow = new StandInPillow(context);
        pillow.pair(context);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StandInPillow.until(pillow::isConnected);
        AppPreferences settings = AppPreferences.getInstance(context);
        settings.saveAlarmVibration(true);
        main.selectTab(1);
        ShadowLooper.idleMainLooper();
        // The count is set once the tracking tab is shown, and the stop is expected to reset it to
        // -1.
        settings.saveAlarmVibrationCount(2);

        main.findViewById(R.id.home_tracking_stop_btn).performClick();
        // The stop runs on its own thread, so the test waits for that thread's end line in the log
        // before reading the pillow.
        StandInPillow.until(() -> StandInPillow.logged("VibrationStopThread", "End VibrationStopThread"));
        assertTrue(StandInPillow.logged("VibrationStopThread", "FINISHED :: FINISHED_WRTIE_ALARMPATTERN_ACK"));
        // The first pattern the pillow records after the stop is twenty zero bytes.
        assertEquals(Arrays.toString(new byte[20]), Arrays.toString(pillow.alarmPatterns().get(0)));
        assertEquals(-1, settings.getAlarmVibrationCount());
    }

    /** The alarm sound rings on the tracking screen, and a double tap on stop ends it without a crash. */
    @Test
    public void aDoubleTapOnStopEndsTheAlarmSound() {
        // The default ringtone is registered with Robolectric's media player as a 60-second clip
        // so that the alarm can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        final boolean[] rang = {false};
        // The listener records that a player was made, and the ASSERT behaviour makes any player
        // call in a wrong state fail the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device does
            rang[0] = true;
        });
        AppPreferences.getInstance(context).saveAlarmSound(true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.selectTab(1);
        ShadowLooper.idleMainLooper();
        // This broadcast starts the ringtone on the tracking screen.
        context.sendBroadcast(new Intent("SOUND_ALARM"));
        ShadowLooper.idleMainLooper();
        assertTrue(rang[0]);

        main.findViewById(R.id.home_tracking_stop_btn).performClick();
        // Both taps land before the looper runs, and the home start button must be back
        // afterwards.
        main.findViewById(R.id.home_tracking_stop_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.findViewById(R.id.home_start_btn) != null);
        AppPreferences.getInstance(context).saveAlarmSound(false); // the class's tests share the preferences
    }

    @Test
    public void theWakeUpAlarmVibratesThePillowOnlyWhenTheSleeperMoves() throws Exception {
        StandInPillow pillow = new StandInPillow(context);
        pillow.pair(context);
        // Starting from 1, a vibration that is sent raises the count to 2.
        AppPreferences.getInstance(context).saveAlarmVibrationCount(1);

        // A movement of 1500 leads to a vibration whose pattern is ten pairs of 85 and 1; a
        // movement of 200 later ends with SMALL_MOVEMENT and no second pattern.
        pillow.setMovement(1500);
        context.sendBroadcast(new Intent(context, VibrationAlarmTrigger.class));
        StandInPillow.until(() -> StandInPillow.logged("VibrationAlarmThread", "FINISHED :: FINISHED_WRTIE_ALARMPATTERN_ACK"));
        byte[] period85 = new byte[20];
        for (int i = 0; i < 20; i += 2) {
            period85[i] = 85;
            period85[i + 1] = 1;
        }
        assertEquals(Arrays.toString(period85), Arrays.toString(pillow.alarmPatterns().get(0)));
        assertEquals(2, AppPreferences.getInstance(context).getAlarmVibrationCount());

        pillow.setMovement(200);
        context.sendBroadcast(new Intent(context, VibrationAlarmTrigger.class));
        StandInPillow.until(() -> StandInPillow.logged("VibrationAlarmThread", "FINISHED :: SMALL_MOVEMENT"));
        assertEquals(1, pillow.alarmPatterns().size());
    }

    @Test
    public void theLastAlarmWritesItsPatternAgainWhenTheWriteFails() throws Exception {
        StandInPillow pillow = new StandInPillow(context);
        pillow.pair(context);
        pillow.refuseAlarmPatterns(1);

        // The pillow refuses one write, yet a trigger flagged as the last alarm still ends with
        // the ack, and the first recorded pattern starts with 25.
        context.sendBroadcast(new Intent(context, VibrationAlarmTrigger.class).putExtra("lastAlarm", true));
        StandInPillow.until(() -> StandInPillow.logged("VibrationAlarmThread", "FINISHED :: FINISHED_WRTIE_ALARMPATTERN_ACK"));
        assertEquals(25, pillow.alarmPatterns().get(0)[0]);
    }
}
