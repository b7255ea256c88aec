package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
}
