/*
 * Runs one sleep-data download from the connected device as a polled state machine. run()
 * registers the receiver, asks BluetoothController to start the transfer, then checks the shared
 * volatile state every 200 ms. The receiver moves that state as notification, packet and analysis
 * broadcasts arrive, and hands each data packet to handlePacket. handlePacket reads a two-byte
 * size header, collects packets until that many bytes have arrived and wraps them in a
 * SleepDataPacket. run() then starts a PacketAnalyzeThread on it, waits for its outcome, and maps
 * the end state to one THREAD_DATATRANSFER_* broadcast before unregistering.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DataTransferThread extends Thread {

    /**
     * Set when run() starts and again on each accepted data packet, so the 6 s limit in run()
     * counts from the latest packet; it also becomes the end time passed to SleepDataPacket.
     */
    private long startTime;

    /**
     * Data packets after the size header, in arrival order; replaced by a new list on each
     * notification-enable success.
     */
    private ArrayList<byte[]> packets;

    private int packetCount; // packet count
    private int receivedSize; // current received data size
    /**
     * expectedSize comes only from the two-byte first packet, and receivedSize counts only the
     * data packets after it.
     */
    private int expectedSize; // expected total data size

    /**
     * Built by handlePacket once expectedSize bytes have arrived; run() hands it to
     * PacketAnalyzeThread and reads its timestamps for the no-sleep-data result.
     */
    private SleepDataPacket packet; // processed data packets

    // state constants
    private final int STATE_INITIAL = 1;
    private final int STATE_DONE_WRITE_NOTIFICATION = 2;
    private final int STATE_TRANSFERRING_DATA = 3;
    private final int STATE_DONE_TRANSFER = 4;
    private final int STATE_REQUESTED_ANALYZE = 5;
    private final int STATE_FINISHED = 6;

    // error state constants
    private final int ERROR_DATA_SHORT = 21;
    /**
     * Error codes share the state field with the states above and are turned into result
     * broadcasts only after the loop in run().
     */
    private final int ERROR_PACKET_LOSS = 22;
    private final int ERROR_NO_SLEEP_DATA = 23;
    private final int ERROR_ANALYZE = 24;

    private volatile int state;
    private volatile boolean running;

    private Context context;
    private BluetoothController bluetoothManager;
    /**
     * Runs on the broadcast thread and writes state and running while run() polls them, so both
     * are volatile. That is why run() only reads them every 200 ms and does not wait on them.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch(intent.getAction()) {
                case "BLE_DATASYNC_NOTIFICATIONENABLE_SUCCESS":
                    // Resetting here means a repeated enable success starts the collection over
                    // and drops any packets already gathered.
                    packets = new ArrayList<byte[]>();
                    receivedSize = 0;
                    packetCount = 0;
                    state = STATE_TRANSFERRING_DATA;
                    break;
                case "BLE_DATASYNC_NOTIFICATIONENABLE_FAIL":
                    // Taking DONE_WRITE_NOTIFICATION (2) back to INITIAL (1) makes the next pass
                    // of run() send the transfer request again.
                    state--; // rollback
                    break;
                case "BLE_DATASYNC_READ_PACKET":
                    // Packets are ignored outside the transfer phase, including any that arrive
                    // after STATE_DONE_TRANSFER.
                    if (state == STATE_TRANSFERRING_DATA) {
                        startTime = System.currentTimeMillis();
                        handlePacket(intent.getByteArrayExtra("data"));
                    }
                    break;
                case "THREAD_DATAANALYZE_FINISH":
                    state = STATE_FINISHED;
                    break;
                case "THREAD_DATAANALYZE_ERROR":
                    state = ERROR_ANALYZE;
                    running = false;
                    break;
                case "THREAD_DATAANALYZE_NOSLEEPDATA":
                    state = ERROR_NO_SLEEP_DATA;
                    running = false;
                    break;
                default:
                    break;
            }
        }
    };

    public IntentFilter createIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_DATASYNC_NOTIFICATIONENABLE_SUCCESS");
        intentFilter.addAction("BLE_DATASYNC_NOTIFICATIONENABLE_FAIL");
        intentFilter.addAction("BLE_DATASYNC_READ_PACKET");
        intentFilter.addAction("THREAD_DATAANALYZE_FINISH");
        intentFilter.addAction("THREAD_DATAANALYZE_ERROR");
        intentFilter.addAction("THREAD_DATAANALYZE_NOSLEEPDATA");
        return intentFilter;
    }

    public DataTransferThread(Context context) {
        super();
        this.context = context;
        this.bluetoothManager = BluetoothController.getInstance(this.context);
    }

    /**
     * Called from the receiver for each packet while transferring. The first packet is a header:
     * one byte is a device error, two bytes give the total size, and any other length stops the
     * run. Later packets are appended until their lengths add up to that size.
     */
    public void handlePacket(byte[] data) {
        LogHelper.debug("DataTransferThread", "dataLength = " +  data.length);

        if (packetCount == 0) {
            // first packet
            packetCount++;

            if (data.length == 1) {
                // error message from the device
                LogHelper.debug("DataTransferThread", "errorMessage = " + (int)data[0]);
                state = ERROR_DATA_SHORT;
                running = false;
            } else if (data.length == 2) {
                // Big-endian size; the mask drops the sign extension of data[0]. Example: bytes
                // 0x01, 0x2C give 256 + 44 = 300.
                expectedSize = ((data[0] << 8) & 0xFF00) + (data[1] & 0xFF);
                receivedSize = 0;
                LogHelper.debug("DataTransferThread", "expectedPacketSize = " + expectedSize);
            } else {
                // wrong message
                LogHelper.debug("DataTransferThread", "First packet data size error");
                // State is left at TRANSFERRING_DATA here, so run() reports this as packet loss.
                running = false;
            }
        } else {
            // data packets
            packetCount++;

            receivedSize += data.length;
            LogHelper.debug("DataTransferThread", "receivedPacketSize = " + receivedSize);

            packets.add(data);

            // Uses >= so a final packet that overshoots the size still completes; e.g. with 300
            // expected, packets of 120, 120 and 80 bytes finish at 320.
            if (receivedSize >= expectedSize) {

                Log.d("DataTransferThread", "All packets arrived");

                byte[] dataArray;

                try {
                    ByteArrayOutputStream ms = new ByteArrayOutputStream();

                    for (int i = 0; i < packets.size(); i++)
                        ms.write(packets.get(i));

                    dataArray = ms.toByteArray();

                    // startTime was just set to this last packet's arrival time, and
                    // SleepDataPacket counts the record times back from it.
                    packet = new SleepDataPacket(dataArray, startTime);

                } catch (IOException e) {
                    Log.d("DataTransferThread", "Error during spreading packets");
                    state = ERROR_ANALYZE;
                    running = false;
                    return;
                }

                // Set only after packet is assigned, so run() never starts analysis without a
                // packet.
                state = STATE_DONE_TRANSFER;
            }
        }
    }

    @Override
    public void run()
    {
        LogHelper.debug("DataTransferThread", "DataTransfer Start");

        // Registered before the request is sent so the notification-enable answer cannot arrive
        // unheard.
        bluetoothManager.registerReceiver(receiver, createIntentFilter());

        startTime = System.currentTimeMillis();
        state = STATE_INITIAL;
        running = true;

        while(running) {
            switch (state) {
                case STATE_INITIAL :
                    // Marks a transfer in progress in preferences on each INITIAL pass; the flag
                    // is cleared after the loop however it ends.
                    AppPreferences.getInstance(context).saveDataTransferring(true);
                    LogHelper.debug("DataTranferThread", "currentState : INITIAL");
                    // The state goes back to INITIAL when the request is refused, so it is retried on
                    // the next pass. It is set first, as the answer may come before the call returns.
                    state = STATE_DONE_WRITE_NOTIFICATION;
                    if (!bluetoothManager.requestDataTransfer()) {
                        state = STATE_INITIAL;
                    }
                    break;
                case STATE_DONE_WRITE_NOTIFICATION:
                    LogHelper.debug("DataTranferThread", "currentState : DONE_WRITE_NOTIFICATION_DESCRIPTION");
                    break;
                case STATE_TRANSFERRING_DATA:
                    LogHelper.debug("DataTranferThread", "currentState : TRANSFERRING_DATA");
                    break;
                case STATE_DONE_TRANSFER:
                    LogHelper.debug("DataTranferThread", "currentState : DONE_TRANSFER");

                    PacketAnalyzeThread analyzeThread = new PacketAnalyzeThread(context, packet);
                    // Set before start() so the analyze thread's finish or error broadcast, which
                    // writes state, is not overwritten by this line.
                    state = STATE_REQUESTED_ANALYZE;
                    analyzeThread.start();
                    // falls through
                case STATE_REQUESTED_ANALYZE:
                    LogHelper.debug("DataTranferThread", "currentState : REQUESTED_ANALYZE");
                    break;
                case STATE_FINISHED:
                    running = false;
                    break;

            }

            // Stops after 6 s without a packet in any state, including while waiting for analysis,
            // since startTime is not reset once the transfer completes.
            if (System.currentTimeMillis() - startTime > 6000) {
                running = false;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LogHelper.debug("DataTranferThread", "Sleep interrupted");
                LogHelper.debug("DataTranferThread", e.getMessage());
            }
        }

        AppPreferences.getInstance(context).saveDataTransferring(false);

        // Reached after a timeout mid-transfer or a malformed header packet, both of which leave
        // this state.
        if (state == STATE_TRANSFERRING_DATA) {
            state = ERROR_PACKET_LOSS;
        }

        Intent resultIntent;


        switch (state) {
            case ERROR_PACKET_LOSS :
                LogHelper.debug("DataTransferThread", "FINISHED :: PACKET_LOSS");
                resultIntent = bluetoothManager.makeIntent("THREAD_DATATRANSFER_PACKETLOSS", null);
                break;
            case ERROR_DATA_SHORT :
                LogHelper.debug("DataTransferThread", "FINISHED :: DATA_SHORT");
                resultIntent = bluetoothManager.makeIntent("THREAD_DATATRANSFER_DATAISSHORT", null);
                break;
            case ERROR_NO_SLEEP_DATA :
                LogHelper.debug("DataTransferThread", "FINISHED :: NO_SLEEPDATA");
                bluetoothManager.saveTransferHistory(System.currentTimeMillis());
                bluetoothManager.clearFirmwareData(System.currentTimeMillis());
                resultIntent = bluetoothManager.makeIntent("THREAD_DATATRANSFER_NOSLEEPDATA", null);
                // The broadcast carries the first and last timestamps of the transferred records.
                resultIntent.putExtra("startTime", packet.getTimestamps().get(0));
                resultIntent.putExtra("endTime", packet.getTimestamps().get(packet.getTimestamps().size() - 1));
                break;
            case STATE_FINISHED:
                LogHelper.debug("DataTransferThread", "FINISHED :: FINISHED_ANALYZE");
                bluetoothManager.saveTransferHistory(System.currentTimeMillis());
                bluetoothManager.clearFirmwareData(System.currentTimeMillis());
                resultIntent = bluetoothManager.makeIntent("THREAD_DATATRANSFER_SUCCESS", null);
                break;
            case ERROR_ANALYZE:
                LogHelper.debug("DataTransferThread", "FINISHED :: ANALYZE_ERROR");
            // ERROR_ANALYZE falls through to report a plain failure, the same as any state not
            // listed, such as a timeout in INITIAL or while waiting for analysis.
            default:
                resultIntent = bluetoothManager.makeIntent("THREAD_DATATRANSFER_FAIL", null);
                break;
        }

        bluetoothManager.sendBroadcast(resultIntent);

        bluetoothManager.unregisterReceiver(receiver);

        LogHelper.debug("DataTransferThread", "DataTransfer End");
    }
}
