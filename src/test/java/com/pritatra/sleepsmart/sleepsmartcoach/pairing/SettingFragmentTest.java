package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SmartTransferTrigger;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
        options.performItemClick(options.getChildAt(2), 2, 2);
        for (int i = 0; i < 400 && !AppPreferences.getInstance(context).isDataPreset(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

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
        main.findViewById(R.id.setting_profile_save_btn).performClick();
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(ActivityMain.class).setup();
        int transfers = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SmartTransferTrigger.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertEquals("07:15", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs())));
                transfers++;
            }
        }
        assertEquals(1, transfers);
    }
}
