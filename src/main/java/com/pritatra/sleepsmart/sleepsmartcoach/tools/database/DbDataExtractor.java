/*
 * Dumps five SQLite tables into CSV files under the app's external files directory, one subfolder
 * per table, all named with the same minute-resolution stamp taken when the extractor is built.
 * exportAll runs the five exports in a fixed order on a new thread and reports the outcome through
 * BluetoothController broadcasts. An IOException from any export ends the sequence and sends the
 * failure broadcast, so later tables are not written. Each export reads cursor columns by
 * position, so the CSV layout follows the table's column order, and a table with no rows produces
 * no file.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Database Extractor.
 *
 * Info: Extracts database information to csv files
 */

public class DbDataExtractor {
    /**
     * Obtained from the shared helper's writable database; every export queries through this one
     * handle.
     */
    private SQLiteDatabase database;
    private BluetoothController messenger;

    private String exportRoot;
    /**
     * Formatted as MMddyy_HHmm, so two extractors created within the same minute write the same
     * file names and the later export overwrites the earlier files.
     */
    private String fileStamp;

    public DbDataExtractor(Context appContext) {
        // getExternalFilesDir can return null when shared storage is unavailable, in which case
        // toString throws and no extractor is created.
        exportRoot = appContext.getExternalFilesDir(null).toString();
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy_HHmm", Locale.US);
        fileStamp = sdf.format(new Date(System.currentTimeMillis()));

        database = SmartPillowDatabaseHelper.getInstance(appContext).getWritableDatabase();
        messenger = BluetoothController.getInstance(appContext);
    }

    /** Extract from all tables and sends a completion broadcast **/
    public void exportAll() {
        Log.d("DBDataExtractor", "Data export start");
        // Runs on a new thread for each call, so the caller returns before any file is written.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only IOException is caught here; a runtime exception from an export ends the
                // thread without either broadcast.
                try {
                    exportPillowStreaming();
                    exportPillowMinuteData();
                    exportAudioMinuteData();
                    exportAudioFiles();
                    exportSleepDataGeneral();
                    Log.d("DBDataExtractor", "Data export sucess");
                    // Reached only after all five exports return normally.
                    messenger.sendBroadcast(messenger.makeIntent("THREAD_DATAEXPORT_SUCCESS", null));
                }
                catch (IOException ex) {
                    Log.d("DBDataExtractor", "Data export fail");
                    messenger.sendBroadcast(messenger.makeIntent("THREAD_DATAEXPORT_FAIL", null));
                    Log.d("DBDataExtractor", ex.toString());
                }
            }
        });
        t.start();
    }

    /** Retrieve pillow streaming data **/
    public void exportPillowStreaming() throws IOException {
        Log.d("DBDataExtractor", "extractPillowStreaming start");
        // Columns are read by position 0 to 3 below, matching the four header names.
        Cursor cursor = database.rawQuery("SELECT * FROM PILLOW_STREAMING ORDER BY TIME_STAMP", null);
        // moveToFirst is false for an empty table, so neither the file nor its header is created.
        if (cursor.moveToFirst()) {
            String startDate;
            String timeStamp;
            String rawValue;
            String columnID;

            // File(parent, child) gives <root>/PillowStreaming/<stamp>.csv; FileWriter does not
            // create the folder, so a missing PillowStreaming directory throws
            // FileNotFoundException, an IOException that fails the whole export.
            FileWriter fw = new FileWriter(new File(exportRoot + "/PillowStreaming", fileStamp + ".csv"));
            fw.write("StartDate,TimeStamp,AirRaw,ColumnID\n");
            do {
                startDate = Long.toString(cursor.getLong(0));
                timeStamp = Long.toString(cursor.getLong(1));
                rawValue = Integer.toString(cursor.getInt(2));
                columnID = Integer.toString(cursor.getInt(3));

                fw.write(startDate.concat(","));
                fw.write(timeStamp.concat(","));
                fw.write(rawValue.concat(","));
                fw.write(columnID.concat("\n"));
            }
            while (cursor.moveToNext());
            // The writer is closed only after the last row, so the file is complete once this
            // returns.
            fw.close();
        }

        Log.d("DBDataExtractor", "extractPillowStreaming end");
        cursor.close();
    }

    /** Retrieve pillow minute data **/
    private void exportPillowMinuteData() throws IOException {
        Log.d("DBDataExtractor", "extractPillowMinuteData start");
        // Rows are ordered by COLUMN_ID here, while the streaming export orders by TIME_STAMP.
        Cursor cursor = database.rawQuery("SELECT * FROM PILLOW_MINUTE_DATA ORDER BY COLUMN_ID", null);
        if (cursor.moveToFirst()) {
            String startDate;
            String timeStamp;
            String avgValue;
            String maxValue;
            String columnID;

            // Same layout as the streaming export: a missing PillowMinute folder throws and ends
            // the sequence.
            FileWriter fw = new FileWriter(new File(exportRoot + "/PillowMinute", fileStamp + ".csv"));
            fw.write("StartDate,TimeStamp,AirMed,AirMaxSubMin,ColumnID\n");
            do {
                startDate = Long.toString(cursor.getLong(0));
                timeStamp = Long.toString(cursor.getLong(1));
                avgValue = Integer.toString(cursor.getInt(2));
                maxValue = Integer.toString(cursor.getInt(3));
                columnID = Integer.toString(cursor.getInt(4));

                fw.write(startDate.concat(","));
                fw.write(timeStamp.concat(","));
                fw.write(avgValue.concat(","));
                fw.write(maxValue.concat(","));
                fw.write(columnID.concat("\n"));
            }
            while (cursor.moveToNext());
            fw.close();
        }

        Log.d("DBDataExtractor", "extractPillowMinuteData end");
        cursor.close();
    }

    /** Retrieve audio minute data **/
    private void exportAudioMinuteData() throws IOException {
        Log.d("DBDataExtractor", "extractAudioMinuteData start");
        // Five columns, read by position 0 to 4 below.
        Cursor cursor = database.rawQuery("SELECT * FROM AUDIO_MINUTE_DATA ORDER BY COLUMN_ID", null);
        if (cursor.moveToFirst()) {
            String startDate;
            String timeStamp;
            String avgValue;
            String maxValue;
            String columnID;

            // A single concatenated path gives the same location as the two-argument form used by
            // the pillow exports.
            FileWriter fw = new FileWriter(new File(exportRoot + "/AudioMinute/" + fileStamp + ".csv"));
            fw.write("StartDate,TimeStamp,AudioAvg,AudioMax,ColumnID\n");
            do {
                startDate = Long.toString(cursor.getLong(0));
                timeStamp = Long.toString(cursor.getLong(1));
                // Audio levels are read as doubles, so a stored 3 is written as "3.0".
                avgValue = Double.toString(cursor.getDouble(2));
                maxValue = Double.toString(cursor.getDouble(3));
                columnID = Integer.toString(cursor.getInt(4));

                fw.write(startDate.concat(","));
                fw.write(timeStamp.concat(","));
                fw.write(avgValue.concat(","));
                fw.write(maxValue.concat(","));
                fw.write(columnID.concat("\n"));
            }
            while (cursor.moveToNext());
            fw.close();
        }

        Log.d("DBDataExtractor", "extractAudioMinuteData end");
        cursor.close();
    }

    /** Retrieve audio file data **/
    private void exportAudioFiles() throws IOException {
        Log.d("DBDataExtractor", "extractAudioFiles start");
        // Seven columns, read by position 0 to 6 below.
        Cursor cursor = database.rawQuery("SELECT * FROM AUDIO_FILES ORDER BY TIME_STAMP", null);
        if (cursor.moveToFirst()) {
            String startDate;
            String timeStamp;
            String path;
            String avgAudio;
            String maxAudio;
            String audioLevel;
            String columnID;

            FileWriter fw = new FileWriter(new File(exportRoot + "/AudioFiles/" + fileStamp + ".csv"));
            fw.write("StartDate,TimeStamp,Path,AvgAudioLevel,MaxAudioLevel,NoiseArea,ColumnID\n");
            do {
                startDate = Long.toString(cursor.getLong(0));
                timeStamp = Long.toString(cursor.getLong(1));
                // getString returns null for a NULL column, and the concat on it below then throws
                // NullPointerException, which exportAll does not catch.
                path = cursor.getString(2);
                avgAudio = Double.toString(cursor.getDouble(3));
                maxAudio = Double.toString(cursor.getDouble(4));
                audioLevel = Double.toString(cursor.getDouble(5));
                columnID = Integer.toString(cursor.getInt(6));

                fw.write(startDate.concat(","));
                fw.write(timeStamp.concat(","));
                // Values are written without quoting, so a path containing a comma shifts the rest
                // of that row into extra CSV columns.
                fw.write(path.concat(","));
                fw.write(avgAudio.concat(","));
                fw.write(maxAudio.concat(","));
                fw.write(audioLevel.concat(","));
                fw.write(columnID.concat("\n"));
            }
            while (cursor.moveToNext());
            fw.close();
        }

        Log.d("DBDataExtractor", "extractAudioFiles end");
        cursor.close();
    }

    /** Retrieve sleep data general **/
    private void exportSleepDataGeneral() throws IOException {
        Log.d("DBDataExtractor", "extractSleepDataGeneral start");
        // Rows are sorted by SDG_DATE and then by NUMBER within the same date.
        Cursor cursor = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL ORDER BY SDG_DATE, NUMBER ASC", null);
        if (cursor.moveToFirst()) {
            FileWriter fw = new FileWriter(new File(exportRoot + "/SleepDataGeneral/" + fileStamp + ".csv"));
            // Nineteen header names, one for each cursor position 0 to 18 written in the loop
            // below.
            fw.write("COLUMN_ID," +
                    "PILLOW_TIME_START," +
                    "PILLOW_TIME_END," +
                    "PILLOW_TIME_DURATION," +
                    "PILLOW_MOTION_SCORE," +
                    "TIME_OF_HEAD_NOT_ON_PILLOW," +
                    "TIME_OF_HEAD_ON_PILLOW," +
                    "WAKE_COUNT_PILLOW," +
                    "WAKE_DURATION_PILLOW," +
                    "SLEEP_TIME_START," +
                    "SLEEP_TIME_END," +
                    "SLEEP_DURATION," +
                    "SLEEP_TIME_TOTAL," +
                    "SLEEP_MOTION_SCORE," +
                    "WAKE_COUNT_SLEEP," +
                    "WAKE_DURATION_SLEEP," +
                    "SLEEP_BANK_DAILY," +
                    "SLEEP_BANK_ACCUM," +
                    "SDG_DATE\n");
            do {
                fw.write(Integer.toString(cursor.getInt(0)).concat(","));
                fw.write(Long.toString(cursor.getLong(1)).concat(","));
                fw.write(Long.toString(cursor.getLong(2)).concat(","));
                fw.write(Long.toString(cursor.getLong(3)).concat(","));
                fw.write(Double.toString(cursor.getDouble(4)).concat(","));
                fw.write(Long.toString(cursor.getLong(5)).concat(","));
                fw.write(Long.toString(cursor.getLong(6)).concat(","));
                fw.write(Integer.toString(cursor.getInt(7)).concat(","));
                // Columns 8 and 15 are read as strings, not numbers; a NULL in either makes concat
                // throw.
                fw.write(cursor.getString(8).concat(","));
                fw.write(Long.toString(cursor.getLong(9)).concat(","));
                fw.write(Long.toString(cursor.getLong(10)).concat(","));
                fw.write(Long.toString(cursor.getLong(11)).concat(","));
                fw.write(Long.toString(cursor.getLong(12)).concat(","));
                fw.write(Double.toString(cursor.getDouble(13)).concat(","));
                // The column is read with getInt and widened to long, so values beyond the int
                // range do not survive.
                fw.write(Long.toString(cursor.getInt(14)).concat(","));
                fw.write(cursor.getString(15).concat(","));
                fw.write(Long.toString(cursor.getLong(16)).concat(","));
                fw.write(Long.toString(cursor.getLong(17)).concat(","));
                // The last column ends the row with a newline instead of a comma.
                fw.write(Long.toString(cursor.getLong(18)).concat("\n"));
            }
            while (cursor.moveToNext());
            fw.close();
        }

        Log.d("DBDataExtractor", "extractSleepDataGeneral end");
        cursor.close();
    }
}
