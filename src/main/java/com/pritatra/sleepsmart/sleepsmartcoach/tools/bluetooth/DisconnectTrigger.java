/*
 * Closes the Bluetooth link when this receiver fires: it starts crash reporting, then fetches the
 * shared BluetoothController.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class DisconnectTrigger extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Fabric.with(context.getApplicationContext(), new Crashlytics());
        Log.d("DisconnectTrigger", "Triggered");
        BluetoothController controller = BluetoothController.getInstance(context);
        // The check means a broadcast that arrives with no open link makes no disconnect call.
        if (controller.isConnected()) {
            controller.disconnect();
        }
    }
}
