/*
 * Checks that CloudDataUploader writes the user record and an emoji log to Firebase Realtime
 * Database under a path built from the device id kept in AppPreferences. The preferences are
 * filled first, and the stored id and name are what show up in the written data. The records are
 * then read back from user/<id>. The log is keyed by its date in milliseconds, and mood flags that
 * were never set come back false.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudDataUploaderTest {

    @Test
    public void uploadsLandUnderTheDeviceIdThatThePreferencesKeep() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.saveImei("358240051111110");
        preferences.saveUserName("Mina");

        CloudDataUploader uploader = CloudDataUploader.getInstance(context);
        uploader.saveUserInfo();
        WrapperEmojiLog emojiLog = new WrapperEmojiLog();
        emojiLog.setCaffeine(true);
        emojiLog.setDate(1_800_000_000_000L);
        uploader.saveEmojiLog(emojiLog);

        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("user/358240051111110");
        assertEquals("358240051111110", user.child("deviceID").getValue());
        assertEquals("Mina", user.child("userName").getValue());
        // The emoji log comes back as a map of field names to values, with caffeine as the only
        // flag set to true.
        Map<String, Object> moods = (Map<String, Object>) user.child("emojiLog/1800000000000").getValue();
        assertEquals(true, moods.get("caffeine"));
        assertEquals(false, moods.get("happy"));
        assertEquals(1_800_000_000_000L, moods.get("date"));
    }
}
