/*
 * Runs one vibration-alarm exchange with the Bluetooth device on its own thread. run() registers a
 * receiver, then polls an integer state every 200 ms. The loop sends requests through the shared
 * BluetoothController, and the receiver moves the state forward or back as controller broadcasts
 * arrive. A normal alarm first reads the device's last data and vibrates only when the decoded
 * movement exceeds the threshold; the last alarm writes a fixed pattern straight away. The loop
 * ends on a terminal state, when the device has no history, or after one minute, and every outcome
 * except a missing history reschedules the wake-up alarm.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.AlarmScheduler;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import java.nio.ByteBuffer;

public class VibrationAlarmThread extends Thread {

    private Context context;
    private long startTime;
    private BluetoothController bleDevice;

    /**
     * Written from the receiver and read by the polling loop, so volatile.
     */
    private volatile int state;
    private volatile boolean running;

    /**
     * States 1 to 7 are consecutive, so a failure broadcast can rewind one step with state--.
     * States 21 and 22 are terminal outcomes outside that run, read only after the loop ends.
     */
    private final int stateInitial = 1;
    private final int stateRequested = 2;
    private final int stateDoneConnect = 3;
    private final int stateWriteLastData = 4;
    private final int stateReadLastDataAck = 5;
    private final int stateWriteAlarmPattern = 6;
    private final int stateFinishedWriteAck = 7;
    private final int stateNoHistory = 21;
    private final int stateSmallMovement = 22;

    /**
     * Compared against the movement decoded from the last-data reply; the alarm vibrates only when
     * movement is strictly greater than this value.
     */
    private final int movementThreshold = 1000;
    private int movement = 0;
    /**
     * When true, the movement read is skipped and a fixed pattern is written straight after
     * connecting.
     */
    private boolean lastAlarm;

    private AppPreferences counter;

    public VibrationAlarmThread(Context context, boolean lastAlarm) {
        this.context = context;
        bleDevice = BluetoothController.getInstance(context);
        this.lastAlarm = lastAlarm;
        this.counter = AppPreferences.getInstance(context);
    }

    /**
     * The actions listed here must cover every broadcast the receiver below switches on, or that
     * reply is never seen and the loop waits until the one-minute timeout.
     */
    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLE_CONNECT_SUCCESS");
        filter.addAction("BLE_CONNECT_FAIL");
        filter.addAction("BLE_NO_DEVICE_HISTORY");
        filter.addAction("BLE_LASTDATA_READ_SUCCESS");
        filter.addAction("BLE_LASTDATA_READ_FAIL");
        filter.addAction("BLE_ALARMPATTERN_WRITE_SUCCESS");
        filter.addAction("BLE_ALARMPATTERN_WRITE_FAIL");
        return filter;
    }

    /**
     * Broadcasts arrive on a different thread from the polling loop, so the receiver only changes
     * state and running. The loop performs all controller requests.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BLE_CONNECT_SUCCESS":
                    // A connect success counts only while a connection is awaited, so a late or
                    // duplicate success cannot jump the state forward from a later step.
                    if (state == stateRequested) {
                        state = stateDoneConnect;
                    }
                    break;
                // Worked rewinds: a connect failure in state 2 goes to 1, which requests a new
                // connection; a read failure in state 4 goes to 3, which sends the last-data
                // request again.
                case "BLE_CONNECT_FAIL":
                case "BLE_LASTDATA_READ_FAIL":
                    // Step back so the previous state retries
                    state--;
                    break;
                case "BLE_ALARMPATTERN_WRITE_FAIL":
                    // Back to the step that wrote the pattern, which the last alarm skips to
                    state = lastAlarm ? stateDoneConnect : stateReadLastDataAck;
                    break;
                // Missing history ends the loop at once, and after the loop this outcome skips
                // rescheduling.
                case "BLE_NO_DEVICE_HISTORY":
                    state = stateNoHistory;
                    running = false;
                    break;
                case "BLE_LASTDATA_READ_SUCCESS": {
                    byte[] data = intent.getByteArrayExtra("data");
                    // A missing or short payload leaves the state at stateWriteLastData, so the
                    // loop keeps waiting until the timeout.
                    if (data == null || data.length < 6) {
                        Log.d("VibrationAlarmThread", "lastdata too short");
                        break;
                    }
                    // Bytes 3 to 5 are read low byte first into a 24-bit unsigned value, with a
                    // zero top byte keeping it non-negative; for example data[3]=0x10,
                    // data[4]=0x02, data[5]=0x00 gives 0x000210 = 528.
                    movement = ByteBuffer.wrap(new byte[] {0x00, data[5],
                            data[4], data[3]}).getInt();
                    Log.d("VibrationAlarmThread", "movement : " + movement);
                    state = stateReadLastDataAck;
                    break;
                }
                case "BLE_ALARMPATTERN_WRITE_SUCCESS":
                    state = stateFinishedWriteAck;
                    break;
            }
        }
    };

    @Override
    public void run() {
        Log.d("VibrationAlarmThread", "Start VibrationAlarmThread");
        // The receiver is registered before the first connect request so that no reply can arrive
        // unheard.
        context.registerReceiver(receiver, createFilter());

        // Start time for the one-minute limit checked on each pass of the loop.
        startTime = System.currentTimeMillis();

        state = stateInitial;
        running = true;

        while (running) {

            switch (state) {
                case stateInitial:
                    Log.d("VibrationAlarmThread", "currentState : INITIAL");
                    // The state is set before the request so a success broadcast that arrives
                    // quickly already finds stateRequested and is accepted.
                    state = stateRequested;
                    bleDevice.connectDeviceInHistory();
                    break;
                // Waiting states do nothing; only a broadcast or the timeout moves them on.
                case stateRequested:
                    Log.d("VibrationAlarmThread", "currentState : REQUESTED_CONNECT");
                    break;
                case stateDoneConnect:
                    Log.d("VibrationAlarmThread", "currentState : DONE_CONNECT");
                    // A failed write leaves the state at stateDoneConnect, so the same write is
                    // retried on the next poll, 200 ms later.
                    if (lastAlarm) {
                        Log.d("VibrationAlarmThread", "lastAlarm");
                        if (bleDevice.writeAlarmPatternPacket(new byte[]{25, 1, 25, 1, 25, 1, 25, 1, 25, 1, 25, 1, 25, 1, 25, 1, 25, 1})) {
                            state = stateWriteAlarmPattern;
                            context.getSharedPreferences("SleepSmart", 0).edit().putInt("alarmVibrationCount", 6).apply();
                        }
                        break;
                    }
                    // A false return keeps the state at stateDoneConnect, so the request is
                    // retried on the next poll.
                    if (bleDevice.writeLastData())
                        state = stateWriteLastData;
                    break;
                case stateWriteLastData:
                    Log.d("VibrationAlarmThread", "currentState : DONE_WRITE_LASTDATA");
                    break;
                case stateReadLastDataAck:
                    Log.d("VibrationAlarmThread", "currentState : DONE_READ_LASTDATA_ACK");
                    if (movement > movementThreshold) {
                        // The stored count is clamped to 5 so the period never drops below 25.
                        int alarmVibrationCount = counter.getAlarmVibrationCount();
                        if (alarmVibrationCount > 5) {
                            alarmVibrationCount = 5;
                        }
                        // Each repeated alarm shortens the vibration period
                        int calculatedPeriod = 100 - (alarmVibrationCount * 15);
                        // Worked values: count 0 gives 100, count 2 gives 70, and count 5 or more
                        // gives 25, which are all within a byte.
                        Log.d("VibrationAlarmThread", "period : " + calculatedPeriod);
                        if (bleDevice.writeAlarmPatternPacket(new byte[]{(byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1,
                                (byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1,
                                (byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1,
                                (byte) calculatedPeriod, 1, (byte) calculatedPeriod, 1})) {
                            state = stateWriteAlarmPattern;
                            // The count is saved only after a write is accepted. A clamped count
                            // of 5 is saved as 6.
                            counter.saveAlarmVibrationCount(++alarmVibrationCount);
                        }
                    } else {
                        // Movement at or below the threshold ends the run without vibrating.
                        state = stateSmallMovement;
                        running = false;
                    }
                    break;
                case stateWriteAlarmPattern:
                    Log.d("VibrationAlarmThread", "currentState : DONE_WRITE_ALARMPATTERN");
                    break;
                case stateFinishedWriteAck:
                    Log.d("VibrationAlarmThread", "currentState : FINISHED_WRITE_ALARMPATTERN_ACK");
                    running = false;
                    break;
            }

            // The limit is checked after each state step, so the loop runs at most about 300 polls
            // of 200 ms before it stops, whatever the state.
            if (System.currentTimeMillis() - startTime > DateUtils.MINUTE_IN_MILLIS) {
                running = false;
            }
            try {
                // An interrupt is only logged. The loop goes on until running is false.
                sleep(200);
            } catch (InterruptedException e) {
                Log.d("VibrationAlarmThread", "Sleep interrupted");
                Log.d("VibrationAlarmThread", e.getMessage());
            }
        }

        // The state left after the loop picks the outcome. Every state except stateNoHistory,
        // including timeouts in a waiting state, reschedules the wake-up alarm.
        switch (state) {
            case stateFinishedWriteAck:
                Log.d("VibrationAlarmThread", "FINISHED :: FINISHED_WRTIE_ALARMPATTERN_ACK");
                new AlarmScheduler(context).rescheduleWakeupAlarm();
                break;
            case stateNoHistory:
                Log.d("VibrationAlarmThread", "FINISHED :: NO_BT_HISTORY");
                break;
            case stateSmallMovement:
                Log.d("VibrationAlarmThread", "FINISHED :: SMALL_MOVEMENT");
                new AlarmScheduler(context).rescheduleWakeupAlarm();
                break;
            default:
                Log.d("VibrationAlarmThread", "FINISHED :: FAIL");
                new AlarmScheduler(context).rescheduleWakeupAlarm();
                break;
        }
        // The receiver is unregistered only here, after the outcome is handled.
        context.unregisterReceiver(receiver);
        Log.d("VibrationAlarmThread", "End VibrationAlarmThread");
    }
}
