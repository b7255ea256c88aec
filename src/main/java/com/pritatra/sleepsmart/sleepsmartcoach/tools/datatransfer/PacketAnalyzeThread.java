/*
 * Stores, uploads and analyzes one SleepDataPacket on its own thread and reports the outcome by
 * broadcast: THREAD_DATAANALYZE_FINISH on success, and NOSLEEPDATA or ERROR for the matching
 * failures. DataTransferThread's receiver turns these broadcasts into its end state. The raw rows
 * are written in one database transaction that run() opens and the finally block ends.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

public class PacketAnalyzeThread extends Thread {

    private SQLiteDatabase database;
    private SleepDataPacket packet;

    private BluetoothController bluetoothManager;
    private Context context;

    public PacketAnalyzeThread(Context context, SleepDataPacket packet) {
        super();
        this.context = context;
        this.packet = packet;
        this.bluetoothManager = BluetoothController.getInstance(context);
        this.database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    @Override
    public void run()
    {
        Log.d("PacketAnalyzeThread", "RUN");

        database.beginTransaction();

        try {
            // Each record was expanded into two one-minute entries, so there are twice
            // getPacketCount() rows; e.g. 20 records give 40 rows.
            for (int i = 0; i < packet.getPacketCount() * 2; i++) {
                ContentValues values = new ContentValues();
                values.put("START_DATE", packet.getStartTime());
                values.put("TIME_STAMP", packet.getTimestamp(i));
                values.put("AIR_AVG",  packet.getAirAvg(i));
                values.put("AIR_MAXSUBMIN",  packet.getAirMaxSubMin(i));
                long newRowId = database.insert("PILLOW_MINUTE_DATA", null, values);

                if (newRowId == -1) {
                    Log.d("PacketAnalyzeThread", "Error during saving raw data");
                    // Leaves the transaction unmarked, so endTransaction in finally rolls back the
                    // rows already inserted.
                    throw new Exception("DB ERROR");
                }
            }

            // Marked before upload and analysis, so a later analysis failure still commits the raw
            // rows when finally ends the transaction.
            database.setTransactionSuccessful();

            CloudDataUploader dataUploader = CloudDataUploader.getInstance(context);
            dataUploader.saveSleepData(packet.getTimestamps(), packet.getAirAvgs(), packet.getAirMaxSubMins());

            SleepDataAnalyzeManager analyzeManager = new SleepDataAnalyzeManager(context);

            int result = analyzeManager.analyzeSleep(packet.getTimestamps(), packet.getAirAvgs(), packet.getAirMaxSubMins());

            // Codes follow SleepDataAnalyzeManager.analyzeSleep; any code other than -1 and -2 is
            // treated as success and leads to FINISH.
            switch (result) {
                case 1 : // Finished
                    break;
                case -1 : // No data
                    throw new Exception("NO DATA");
                case -2 : // DB error
                    throw new Exception("DB ERROR");
            }
        } catch (Exception e) {
            Intent statusIntent;

            // String.valueOf turns a null message into "null" so the switch cannot throw. Such
            // exceptions, like any other unknown message, send no broadcast, and the return skips
            // FINISH, leaving DataTransferThread to end by its timeout.
            switch (String.valueOf(e.getMessage())) {
                case "NO DATA":
                    statusIntent = bluetoothManager.makeIntent("THREAD_DATAANALYZE_NOSLEEPDATA", null);
                    bluetoothManager.sendBroadcast(statusIntent);
                    break;
                case "DB ERROR":
                    statusIntent = bluetoothManager.makeIntent("THREAD_DATAANALYZE_ERROR", null);
                    bluetoothManager.sendBroadcast(statusIntent);
                    break;
                default: // unknown error. do nothing
                    break;
            }

            return;
        } finally {
            database.endTransaction();
        }

         Intent statusIntent = bluetoothManager.makeIntent("THREAD_DATAANALYZE_FINISH", null);
         bluetoothManager.sendBroadcast(statusIntent);

    }
}
