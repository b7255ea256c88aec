/*
 * Starts a vibration-alarm run when its broadcast fires, passing the intent's lastAlarm flag
 * (false when absent) to a new VibrationAlarmThread so the Bluetooth exchange runs off the
 * receiver's thread.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class VibrationAlarmTrigger extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Fabric.with(context.getApplicationContext(), new Crashlytics());
        Log.d("VibrationAlarmTrigger", "Triggered");
        boolean lastAlarm = intent.getBooleanExtra("lastAlarm", false);
        Log.d("VibrationAlarmTrigger", "lastAlarm : " + lastAlarm);
        // The application context is used because the thread registers its own receiver, and a
        // manifest receiver's context does not allow that.
        VibrationAlarmThread thread = new VibrationAlarmThread(context.getApplicationContext(), lastAlarm);
        thread.start();
    }
}
