package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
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
        uploader.saveSleepData(new ArrayList<>(Arrays.asList(60000L, 120000L)),
                new ArrayList<>(Arrays.asList(8000000, 8000100)), new ArrayList<>(Arrays.asList(3, 40)));

        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("user/358240051111110");
        assertEquals("358240051111110", user.child("deviceID").getValue());
        assertEquals("Mina", user.child("userName").getValue());
        Map<String, Object> night = (Map<String, Object>) user.child("sleepData/60000").getValue();
        assertEquals(Arrays.asList(8000000, 8000100), night.get("pressure"));
        assertEquals(Arrays.asList(3, 40), night.get("movement"));
    }
}
