/*
 * Drives one background sync end to end: it connects to the device remembered by
 * BluetoothController, then starts a DataTransferThread and waits for its THREAD_DATATRANSFER_*
 * result. As in DataTransferThread, run() polls a volatile state every 200 ms while statusReceiver
 * moves it on broadcasts, and the receiver stays registered for the whole loop. After the loop,
 * the end state is logged and failures without their own error code get a retry alarm. The device
 * is then disconnected unless the app is running.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.AlarmScheduler;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;

public class SmartTransferThread extends Thread {

    /**
     * Set once at the start of run(); the 90 s limit counts from here and is never reset.
     */
    private long startTime;

    // state constants
    private final int STATE_INITIAL = 1;
    private final int STATE_REQUESTED_CONNECT = 2;
    private final int STATE_DONE_CONNECT = 3;
    private final int STATE_REQUESTED_TRANSFER = 4;
    private final int STATE_FINISHED_TRANSFER = 5;

    // error constants
    private final int ERROR_NO_BT_HISTORY = 21;
    /**
     * Each error code is set together with running = false and is logged after the loop without a
     * reschedule.
     */
    private final int ERROR_DATA_IS_SHORT = 22;
    private final int ERROR_DATA_TRANSFER_FAIL = 23;
    private final int ERROR_NO_SLEEP_DATA = 24;

    private volatile int state;
    private volatile boolean running;

    private Context context;
    private BluetoothController bluetoothManager;
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch(intent.getAction()) {
                case "BLE_CONNECT_SUCCESS":
                    // Accepted only while a connect is pending, so a connect event during a
                    // transfer does not start a second DataTransferThread.
                    if (state == STATE_REQUESTED_CONNECT) {
                        state = STATE_DONE_CONNECT;
                    }
                    break;
                case "BLE_CONNECT_FAIL":
                case "THREAD_DATATRANSFER_PACKETLOSS":
                    // A connect failure takes REQUESTED_CONNECT (2) back to INITIAL (1) to
                    // reconnect; packet loss takes REQUESTED_TRANSFER (4) back to DONE_CONNECT
                    // (3), so the next pass starts a fresh DataTransferThread.
                    state--; // rollback
                    break;
                case "BLE_NO_DEVICE_HISTORY":
                    state = ERROR_NO_BT_HISTORY;
                    running = false;
                    break;
                case "THREAD_DATATRANSFER_SUCCESS":
                    // Does not clear running; the loop stops on its next pass through the
                    // FINISHED_TRANSFER case.
                    state = STATE_FINISHED_TRANSFER;
                    break;
                case "THREAD_DATATRANSFER_DATAISSHORT":
                    state = ERROR_DATA_IS_SHORT;
                    running = false;
                    break;
                case "THREAD_DATATRANSFER_NOSLEEPDATA":
                    state = ERROR_NO_SLEEP_DATA;
                    running = false;
                    break;
                case "THREAD_DATATRANSFER_FAIL":
                    state = ERROR_DATA_TRANSFER_FAIL;
                    running = false;
                    break;
                default:
                    break;
            }
        }
    };

    public IntentFilter createIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_CONNECT_SUCCESS");
        intentFilter.addAction("BLE_CONNECT_FAIL");
        intentFilter.addAction("BLE_NO_DEVICE_HISTORY");
        intentFilter.addAction("THREAD_DATATRANSFER_SUCCESS");
        intentFilter.addAction("THREAD_DATATRANSFER_DATAISSHORT");
        intentFilter.addAction("THREAD_DATATRANSFER_PACKETLOSS");
        intentFilter.addAction("THREAD_DATATRANSFER_NOSLEEPDATA");
        intentFilter.addAction("THREAD_DATATRANSFER_FAIL");
        return intentFilter;
    }

    public SmartTransferThread(Context context) {
        super();
        this.context = context;
        this.bluetoothManager = BluetoothController.getInstance(this.context);
    }

    @Override
    public void run()
    {
        Log.d("SmartTransferThread", "Start SmartTransferThread");

        bluetoothManager.registerReceiver(statusReceiver, createIntentFilter());

        startTime = System.currentTimeMillis();
        state = STATE_INITIAL;
        running = true;

        while(running) {
            switch (state) {
                case STATE_INITIAL :
                    Log.d("SmartTransferThread", "currentState : INITIAL");
                    // State is set before the call so a quick connect answer, which checks for
                    // REQUESTED_CONNECT, is not lost.
                    state = STATE_REQUESTED_CONNECT;
                    bluetoothManager.connectDeviceInHistory();
                    break;
                case STATE_REQUESTED_CONNECT:
                    Log.d("SmartTransferThread", "currentState : REQUESTED_CONNECT");
                    break;
                case STATE_DONE_CONNECT:
                    Log.d("SmartTransferThread", "currentState : DONE_CONNECT");

                    // A new thread per attempt; DataTransferThread registers its own receiver and
                    // reports only by broadcast.
                    DataTransferThread dataTransferThread = new DataTransferThread(context);
                    dataTransferThread.start();

                    state = STATE_REQUESTED_TRANSFER;
                    break;
                case STATE_REQUESTED_TRANSFER:
                    Log.d("SmartTransferThread", "currentState : REQUESTED_TRANSFER");
                    break;
                case STATE_FINISHED_TRANSFER:
                    Log.d("SmartTransferThread", "currentState : FINISHED_TRANSFER");
                    running = false;
                    break;
            }

            // The limit is skipped while a transfer is requested, leaving DataTransferThread's own
            // 6 s limit and its final broadcast to end that phase.
            if (System.currentTimeMillis() - startTime > 90000) {
                // timeout
                if (state != STATE_REQUESTED_TRANSFER) {
                    running = false;
                }
            }

            try {
                Thread.sleep(200);
            } catch(InterruptedException e) {
                Log.d("SmartTransferThread", "Sleep interrupted");
                Log.d("SmartTransferThread", e.getMessage());
            }

        }

        // log the result; reschedule on failure
        switch (state) {
            case STATE_FINISHED_TRANSFER :
                Log.d("SmartTransferThread", "FINISHED :: FINISHED_TRANSFER");
                break;
            case ERROR_NO_BT_HISTORY :
                Log.d("SmartTransferThread", "FINISHED :: NO_BT_HISTORY");
                break;
            case ERROR_DATA_IS_SHORT:
                Log.d("SmartTransferThread", "FINISHED :: DATA_IS_SHORT");
                break;
            case ERROR_DATA_TRANSFER_FAIL:
                Log.d("SmartTransferThread", "FINISHED :: DATA_TRANSFER_FAIL");
                break;
            case ERROR_NO_SLEEP_DATA:
                Log.d("SmartTransferThread", "FINISHED :: NO_SLEEP_DATA");
                break;
            // Reached for states left by the timeout, such as INITIAL, REQUESTED_CONNECT or
            // DONE_CONNECT; only these outcomes schedule another attempt.
            default :
                Log.d("SmartTransferThread", "FINISHED :: FAIL");
                new AlarmScheduler(context).rescheduleSmartTransfer();
                break;
        }

        bluetoothManager.unregisterReceiver(statusReceiver);

        // Leaves the link open when AppUtils reports the app's own package as running.
        if (!AppUtils.isAppRunning(context, "com.pritatra.sleepsmart.sleepsmartcoach")) {
            bluetoothManager.disconnect();
        }

        Log.d("SmartTransferThread", "End SmartTransferThread");
    }
}
