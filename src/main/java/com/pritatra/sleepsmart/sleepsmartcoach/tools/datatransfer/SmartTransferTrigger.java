/*
 * Receives the trigger broadcast, sets up crash reporting and starts one SmartTransferThread per
 * broadcast.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SmartTransferTrigger extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Crashlytics crashlytics = new Crashlytics();
        Fabric.with(context.getApplicationContext(), crashlytics);

        Log.d("SmartTransferTrigger", "Triggered");

        // onReceive returns right after start(); the thread gets the application context because
        // it keeps running after this call returns.
        SmartTransferThread smartTransferThread = new SmartTransferThread(context.getApplicationContext());
        smartTransferThread.start();
    }
}
