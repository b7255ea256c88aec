/*
 * Sends one pattern of twenty zero bytes to the Bluetooth device on a background thread. run()
 * registers a receiver and polls an integer state every 200 ms. The loop asks the shared
 * BluetoothController to connect and then write, while controller broadcasts move the state
 * forward or rewind it one step for a retry. The loop stops when the write is acknowledged, when
 * the device has no history, or after 15 seconds. Each outcome is only logged, with no alarm
 * rescheduling.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class VibrationStopThread extends Thread {

    private Context context;
    private long startTime;
    private BluetoothController bleDevice;

    private volatile int state;
    private volatile boolean running;

    /**
     * States 1 to 5 are consecutive so state-- in the receiver returns to the step that issues the
     * failed request. stateNoHistory sits apart as a terminal outcome.
     */
    private final int stateInitial = 1;
    private final int stateRequested = 2;
    private final int stateDoneConnect = 3;
    private final int stateWriteAlarmPattern = 4;
    private final int stateFinishedWriteAck = 5;
    private final int stateNoHistory = 21;

    public VibrationStopThread(Context context) {
        this.context = context;
        bleDevice = BluetoothController.getInstance(context);
    }

    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLE_CONNECT_SUCCESS");
        filter.addAction("BLE_CONNECT_FAIL");
        filter.addAction("BLE_NO_DEVICE_HISTORY");
        filter.addAction("BLE_ALARMPATTERN_WRITE_SUCCESS");
        filter.addAction("BLE_ALARMPATTERN_WRITE_FAIL");
        return filter;
    }

    /**
     * Runs on a different thread from the polling loop and only changes state and running. All
     * requests to the controller come from the loop.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BLE_CONNECT_SUCCESS":
                    // A connect success is accepted only while a connection is awaited, so a stray
                    // success cannot skip ahead.
                    if (state == stateRequested) {
                        state = stateDoneConnect;
                    }
                    break;
                // Worked rewinds: a connect failure in state 2 returns to 1, which reconnects; a
                // write failure in state 4 returns to 3, which writes the pattern again.
                case "BLE_CONNECT_FAIL":
                case "BLE_ALARMPATTERN_WRITE_FAIL":
                    // Step back so the previous state retries
                    state--;
                    break;
                case "BLE_NO_DEVICE_HISTORY":
                    state = stateNoHistory;
                    running = false;
                    break;
                case "BLE_ALARMPATTERN_WRITE_SUCCESS":
                    state = stateFinishedWriteAck;
                    break;
            }
        }
    };

    @Override
    public void run() {
        Log.d("VibrationStopThread", "Start VibrationStopThread");
        // Registered before the connect request so an early reply is not missed.
        context.registerReceiver(receiver, createFilter());

        startTime = System.currentTimeMillis();

        state = stateInitial;
        running = true;

        while (running) {

            switch (state) {
                case stateInitial:
                    Log.d("VibrationStopThread", "currentState : INITIAL");
                    // The state is set before the request so a prompt success broadcast finds
                    // stateRequested and is accepted.
                    state = stateRequested;
                    bleDevice.connectDeviceInHistory();
                    break;
                case stateRequested:
                    Log.d("VibrationStopThread", "currentState : REQUESTED_CONNECT");
                    break;
                case stateDoneConnect:
                    Log.d("VibrationStopThread", "currentState : DONE_CONNECT");
                    // A false return leaves the state at stateDoneConnect, so the write is tried
                    // again on the next poll.
                    if (bleDevice.writeAlarmPatternPacket(new byte[] {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
                            0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}))
                        state = stateWriteAlarmPattern;
                case stateWriteAlarmPattern:
                    Log.d("VibrationStopThread", "currentState : DONE_WRITE_ALARMPATTERN");
                    break;
                case stateFinishedWriteAck:
                    Log.d("VibrationStopThread", "currentState : FINISHED_WRITE_ALARMPATTERN_ACK");
                    running = false;
                    break;
            }

            // A fixed 15-second limit, about 75 polls, stops the loop whatever state it is in.
            if (System.currentTimeMillis() - startTime > 15000) {
                running = false;
            }
            try {
                sleep(200);
            } catch (InterruptedException e) {
                Log.d("VibrationStopThread", "Sleep interrupted");
                Log.d("VibrationStopThread", e.getMessage());
            }
        }

        // The final state only picks the log line. Any state other than the two named ones,
        // including a timeout, is logged as a failure.
        switch (state) {
            case stateFinishedWriteAck:
                Log.d("VibrationStopThread", "FINISHED :: FINISHED_WRTIE_ALARMPATTERN_ACK");
                break;
            case stateNoHistory:
                Log.d("VibrationStopThread", "FINISHED :: NO_BT_HISTORY");
                break;
            default:
                Log.d("VibrationStopThread", "FINISHED :: FAIL");
                break;
        }
        // Unregistered only after the loop and outcome, so the receiver stays active for the whole
        // exchange.
        context.unregisterReceiver(receiver);
        Log.d("VibrationStopThread", "End VibrationStopThread");
    }
}
