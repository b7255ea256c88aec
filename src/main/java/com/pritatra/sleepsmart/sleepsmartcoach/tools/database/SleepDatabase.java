/*
 * Keeps the app's single SQLite handle and turns its model objects into rows and back: profiles,
 * chat state and conversation messages, coaching and emoji logs, daily sleep and audio summaries,
 * device connections and transfer times. getInstance must be called first; it opens the writable
 * database once, and every later call returns the same object, so all callers share one handle.
 * Insert methods build ContentValues and return SQLite row IDs or -1. Readers run raw queries,
 * rebuild wrapper objects by column position and close each cursor before returning. The sleep,
 * audio and log readers look back over a fixed 32-day window, and clearAllTables wipes the
 * measurement and log tables but leaves the profile, chat state, device and transfer tables.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChartMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.IconMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ImageMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.TextMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.ChatManager.ChatState;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio.AudioLevelHistory;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperCoachingLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SleepDatabase {

    /**
     * Volatile so that a thread skipping the lock in getInstance sees the instance only after its
     * database field has been written.
     */
    private static volatile SleepDatabase instance;

    /**
     * Writable handle set once in getInstance and shared by every method; nothing in this class
     * closes it.
     */
    private SQLiteDatabase database;

    /**
     * Private so getInstance is the only way to obtain an object.
     */
    private SleepDatabase() {
    }

    /**
     * Double-checked locking. The outer check avoids taking the lock once the instance exists, and
     * the inner one stops two threads that both saw null from opening the database twice. Only the
     * first call's context is used and later contexts are ignored. If the helper throws, instance
     * stays null and the next call tries again.
     */
    public static SleepDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SleepDatabase.class) {
                if (instance == null) {
                    SleepDatabase created = new SleepDatabase();
                    created.database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
                    // published only once it holds its handle
                    instance = created;
                }
            }
        }

        return instance;
    }

    /**
     * Writes one CHAT_STATE row from the state's phase, ID and timestamp and returns the new row
     * ID or -1. getLatestChatState reads back the row with the highest ROW_ID.
     */
    public long insertChatState(ChatState state) {
        Log.d(getClass().getSimpleName(), "Inserted chatState : " + state.getPhase());
        Log.d(getClass().getSimpleName(), "Inserted stateid : " + state.getStateID());

        ContentValues values = new ContentValues();

        //Chat state
        values.put("STATE", state.getPhase());
        //Chat state ID
        values.put("STATE_ID", state.getStateID());
        //Date
        values.put("STATE_DATE", state.getTimestamp());

        return database.insert("CHAT_STATE", null, values);
    }

    /**
     * Picks the columns from the message's runtime type. Each branch fills its own content column
     * plus LOG_DATE and USER_ID and leaves the other content columns null, which is how
     * getConversationLog later tells the kinds apart.
     */
    public long insertConversationMessage(ChatMessage msg) {
        ContentValues values = new ContentValues();

        if (msg instanceof TextMessage) {
            values.put("MESSAGE", (String) msg.getContent());
            values.put("LOG_DATE", msg.getTimestamp());
            values.put("USER_ID", msg.getSender());
        }
        else if (msg instanceof IconMessage) {
            values.put("EMOJI", (String) msg.getContent());
            values.put("LOG_DATE", msg.getTimestamp());
            values.put("USER_ID", msg.getSender());
        }
        // get image path here
        else if (msg instanceof ImageMessage) {
            // The image's resource ID, kept as text
            values.put("IMAGE_PATH", String.valueOf(msg.getContent()));
            values.put("LOG_DATE", msg.getTimestamp());
            values.put("USER_ID", msg.getSender());
        }
        else if (msg instanceof ChartMessage) {
            // Chart messages store only the date and the sender.
            values.put("LOG_DATE", msg.getTimestamp());
            values.put("USER_ID", msg.getSender());
        }

        // Returns the new row ID, or -1 when SQLite rejects the insert.
        return database.insert("CONVERSATION_LOG", null, values);
    }

    /**
     * Stores one coaching recommendation with its type, ID and date; getCoachingLogs reads these
     * back by column position.
     */
    public long insertCoachingLog(WrapperCoachingLog wrapper) {
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("TYPE", wrapper.getType());
        values.put("REC_ID", wrapper.getRecID());
        values.put("RECOMMENDATION", wrapper.getRecommendation());
        values.put("LOG_DATE", wrapper.getDate());

        return database.insert("COACHING_LOG", null, values);
    }

    /*
     * Stores the daily sleep data and, if given, its audio summary.
     * Returns 0 on success and -1 if an insert failed.
     */
    public long insertSleepData(WrapperDailySleepData wrapperData, WrapperSoundData audioData, WrapperUserProfile profile) {

        // Checking number of records on same date
        long SDGDate = wrapperData.getSDGDate();
        // Counts the rows already stored for this date so the new row can be numbered after them;
        // SELECT * is used here only for its row count.
        Cursor cursor = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL WHERE SDG_DATE = ?",
                new String[]{String.valueOf(SDGDate)});

        // Starts at 1 and adds the existing count. With two rows already on this date the new row
        // gets NUMBER 3, and with none it gets 1.
        int numRecordsOnSameDate = 1;

        if (cursor.moveToFirst()) {
            numRecordsOnSameDate += cursor.getCount();
        }

        cursor.close();

        ContentValues values = new ContentValues();

        /*
         * Pillow data
         */
        values.put("PILLOW_TIME_START", wrapperData.getPillowTimeStart());
        values.put("PILLOW_TIME_END", wrapperData.getPillowTimeEnd());
        values.put("PILLOW_TIME_DURATION", wrapperData.getPillowTimeDuration());
        values.put("PILLOW_MOTION_SCORE", wrapperData.getPillowMotionScore());
        values.put("TIME_OF_HEAD_NOT_ON_PILLOW", wrapperData.getTimeOfHeadNotOnPillow());
        values.put("TIME_OF_HEAD_ON_PILLOW", wrapperData.getTimeOfHeadOnPillow());

        //Pillow wake data
        values.put("WAKE_COUNT_PILLOW",
                wrapperData.getPillowWakeCount());

        // Wake durations are joined as text, each followed by the separator, so durations 30 and
        // 45 become "30__/__45__/__"; getSleepData splits this back. A wake count of zero gives an
        // empty string.
        StringBuilder pillowWakeDurationStr = new StringBuilder();
        for (int i = 0; i < wrapperData.getPillowWakeCount(); i++) {
            pillowWakeDurationStr.append(Long.toString(wrapperData.getPillowWakeDuration(i)));
            pillowWakeDurationStr.append("__/__");
        }

        values.put("WAKE_DURATION_PILLOW",
                pillowWakeDurationStr.toString());


        /*
         * Sleep data
         */
        values.put("SLEEP_TIME_START", wrapperData.getSleepTimeStart());
        values.put("SLEEP_TIME_END", wrapperData.getSleepTimeEnd());
        values.put("SLEEP_DURATION", wrapperData.getSleepDuration());
        values.put("SLEEP_TIME_TOTAL", wrapperData.getSleepTimeTotal());
        values.put("SLEEP_MOTION_SCORE", wrapperData.getSleepMotionScore());

        //Sleep wake data
        values.put("WAKE_COUNT_SLEEP",
                wrapperData.getSleepWakeCount());

        // Same encoding as the pillow wake durations; getSleepData reads it back from a later
        // column.
        StringBuilder sleepWakeDurationStr = new StringBuilder();
        for (int i = 0; i < wrapperData.getSleepWakeCount(); i++) {
            sleepWakeDurationStr.append(Long.toString(wrapperData.getSleepWakeDuration(i)));
            sleepWakeDurationStr.append("__/__");
        }

        values.put("WAKE_DURATION_SLEEP",
                sleepWakeDurationStr.toString());

        // Difference between the profile's ideal amount and the night's total. Ideal 480 and total
        // 420 give 60, and a night longer than the ideal gives a negative value. The profile must
        // not be null.
        long sleepBank = profile.getIdealSleepAmount() - wrapperData.getSleepTimeTotal();

        values.put("SLEEP_BANK_DAILY", sleepBank);

        // The accumulated column receives the same daily value here; no earlier rows are added in.
        values.put("SLEEP_BANK_ACCUM", sleepBank);


        values.put("SDG_DATE", SDGDate);

        // NUMBER, together with SDG_DATE, tells this row apart from other rows on the same date
        // and links it to its AUDIO_DATA row.
        values.put("NUMBER", numRecordsOnSameDate);


        long rowId = database.insert("SLEEP_DATA_GENERAL", null, values);
        // On failure nothing else is written and the caller gets -1.
        if (rowId == -1) {
            return rowId;
        }

        /*
         * Audio data
         */
        if (audioData != null) {
            // A fresh ContentValues, so no sleep columns carry over into the audio insert.
            values = new ContentValues();

            values.put("AUDIO_AVG_DB_REPORTED",
                    audioData.getAverageSoundDecibel());

            // The audio row takes its date from the sound data rather than from wrapperData, while
            // its number comes from the sleep row just written.
            values.put("AUDIO_DATE", audioData.getSDGDate());

            values.put("SLEEP_DATA_GENERAL_NUMBER", numRecordsOnSameDate);

            rowId = database.insert("AUDIO_DATA", null, values);
            // The sleep row stays stored when this insert fails, because the two inserts are not
            // run in one transaction.
            if (rowId == -1) {
                return rowId;
            }
        }

        return 0;
    }

    /**
     * Stores the twelve flags of one emoji log and its date. Each boolean is saved as 1 or 0,
     * which getEmojiLogs turns back into a boolean with a greater-than-zero test.
     */
    public long insertEmojiLog(WrapperEmojiLog wrapper) {
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("HAPPY", wrapper.isHappy());
        values.put("NEUTRAL", wrapper.isNeutral());
        values.put("SAD", wrapper.isSad());

        values.put("POORSLEEP", wrapper.isPoorSleep());
        values.put("STRESSED", wrapper.isStressed());
        values.put("TIRED", wrapper.isTired());

        values.put("EXERCISE", wrapper.isExercise());
        values.put("TRAVEL", wrapper.isTravel());
        values.put("SICK", wrapper.isSick());

        values.put("FRUITSVEG", wrapper.isFruitsVeg());
        values.put("ALCOHOL", wrapper.isAlcohol());
        values.put("CAFFEINE", wrapper.isCaffeine());

        values.put("LOG_DATE", wrapper.getDate());

        return database.insert("EMOJI_LOG", null, values);
    }

    /**
     * Adds a new PROFILE row rather than updating one. Readers take the row with the latest
     * P_DATE, so each call with a newer date replaces the profile they see.
     */
    public long insertProfile(WrapperUserProfile profile) {
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("P_NAME_FIRST", profile.getName());
        values.put("P_AGE", profile.getAge());
        values.put("P_GENDER", profile.getGender());

        // Height and weight are stored in both unit systems exactly as the profile reports them;
        // no conversion happens here.
        values.put("P_HEIGHT_IN", profile.getHeightInch());
        values.put("P_HEIGHT_CM", profile.getHeightCM());

        values.put("P_WEIGHT_LBS", profile.getWeightLbs());
        values.put("P_WEIGHT_KGS", profile.getWeightKGs());

        values.put("P_IDEAL_SLEEP_AMOUNT", profile.getIdealSleepAmount());

        values.put("P_WAKE_TIME", profile.getWakeTime());

        values.put("P_DATE", profile.getDate());

        values.put("P_BMI", profile.getBMI());

        return database.insert("PROFILE", null, values);
    }

    /**
     * Creates a profile that holds only a first name and a date. Each unknown numeric field gets
     * its type's MAX_VALUE, and getLatestProfile reads these back unchanged, so its callers see
     * MAX_VALUE until a full profile with a later date is inserted.
     */
    public long insertDefaultProfile(String firstName, long date) {
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("P_NAME_FIRST", firstName);
        values.put("P_AGE", Long.MAX_VALUE);
        values.put("P_GENDER", "");

        values.put("P_HEIGHT_IN", Double.MAX_VALUE);
        values.put("P_HEIGHT_CM", Double.MAX_VALUE);

        values.put("P_WEIGHT_LBS", Double.MAX_VALUE);
        values.put("P_WEIGHT_KGS", Double.MAX_VALUE);

        values.put("P_IDEAL_SLEEP_AMOUNT", Long.MAX_VALUE);

        values.put("P_WAKE_TIME", Long.MAX_VALUE);

        values.put("P_DATE", date);

        values.put("P_BMI", Double.MAX_VALUE);

        return database.insert("PROFILE", null, values);
    }

    /**
     * Writes a conversation row from raw fields. Unlike insertConversationMessage, it sets all
     * three content columns, so a caller passing more than one non-null content gets whichever
     * kind getConversationLog checks first: emoji, then image, then text.
     */
    public long insertConversationEntry(String message, String imagePath, String emoji, long date, int userID) {
        if (database == null) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("MESSAGE", message);
        values.put("IMAGE_PATH", imagePath);
        values.put("EMOJI", emoji);
        values.put("LOG_DATE", date);
        values.put("USER_ID", userID);

        return database.insert("CONVERSATION_LOG", null, values);

    }

    /**
     * Returns the per-minute audio samples whose timestamps fall in the closed range from
     * startTime to endTime, oldest first, as three parallel lists in AudioLevelHistory.
     */
    public AudioLevelHistory getAudioMinuteData(long startTime, long endTime) {
        if (database == null) {
            return null;
        }

        String[] args = new String[]{String.valueOf(startTime), String.valueOf(endTime)};

        String sql = "SELECT TIME_STAMP, AUDIO_AVG, AUDIO_MAX FROM AUDIO_MINUTE_DATA WHERE TIME_STAMP >= ? AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC";
        Cursor cursor = database.rawQuery(sql, args);


        AudioLevelHistory history = new AudioLevelHistory(cursor.getCount());
        // When no row matches, the result is null rather than an empty history, so callers must
        // check for null.
        if (cursor.moveToFirst()) {
            do {
                history.timestamps.add(cursor.getLong(0));
                history.averageLevels.add(cursor.getDouble(1));
                history.maxLevels.add(cursor.getDouble(2));
            } while (cursor.moveToNext());

            cursor.close();
            return history;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Rebuilds every stored conversation message. The query has no ORDER BY, so rows come back in
     * whatever order SQLite returns them; the result is an empty list when the table is empty.
     */
    public ArrayList<ChatMessage> getConversationLog() {
        if (database == null) {
            return null;
        }

        Cursor cursor = database.rawQuery(
                "SELECT * FROM CONVERSATION_LOG", null);

        ArrayList<ChatMessage> conversations = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                // Column positions follow the table layout: 1 is MESSAGE, 3 is EMOJI, 4 is
                // LOG_DATE and 5 is USER_ID. A row with an emoji becomes an icon message and a row
                // with an image an image message. Every other row, including chart rows, which keep
                // no chart, becomes a text message built from column 1.
                if (cursor.getString(3) != null) {
                    conversations.add(new IconMessage(cursor.getInt(5), cursor.getLong(4), cursor.getString(3)));
                } else if (cursor.getString(2) != null) {
                    // The image column holds the resource ID that insertConversationMessage saved
                    // as text, read back here as an int.
                    conversations.add(new ImageMessage(cursor.getInt(5), cursor.getLong(4), cursor.getInt(2), false));
                } else {

                    conversations.add(new TextMessage(cursor.getInt(5), cursor.getLong(4), cursor.getString(1)));
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return conversations;
    }

    /**
     * Appends one transfer timestamp, and getLastTransferTime returns the largest one stored. The
     * method returns true whenever execSQL returns, since a failed statement throws an
     * SQLException instead.
     */
    public boolean saveTransferHistory(long lastTransferDate) {
        LogHelper.debug(getClass().getSimpleName(), "save data transfer history");

        // The timestamp is bound as a parameter, so the locale's digits never reach the SQL text.
        String sql = "INSERT INTO PILLOW_DATA_TRANSFER_HISTORY (TIME_STAMP) VALUES (?);";
        database.execSQL(sql, new Object[]{lastTransferDate});

        LogHelper.debug(getClass().getSimpleName(), "save data transfer history TO DB SUCCESS");
        return true;
    }

    /**
     * Records the device's address, its name and the current time; getLastDeviceAddress picks the
     * row with the latest CONNECT_DATE. The return value tells only whether a device was given,
     * because the insert's row ID is not checked.
     */
    public boolean saveDeviceInfo(BluetoothDevice device) {

        if (device != null) {
            LogHelper.debug(getClass().getSimpleName(), "saveDeviceInfoInDB : macAddr = " + device.getAddress());

            ContentValues values = new ContentValues();
            values.put("CONNECT_DATE", System.currentTimeMillis());
            values.put("MAC_ADDRESS", device.getAddress());
            values.put("DEVICE_NAME", device.getName());
            database.insert("DEVICE_CONNECT", null, values);
            // ret will be -1 if fail
            LogHelper.debug(getClass().getSimpleName(), "saveDeviceInfoInDB INSERT DEVICE INFORMATION TO DB SUCCESS");
            return true;
        }

        LogHelper.debug(getClass().getSimpleName(), "saveDeviceInfoInDB INSERT DEVICE INFORMATION TO DB FAIL");
        return false;
    }

    /**
     * Reads the row with the highest ROW_ID and passes columns 1 to 3 to ChatState by position.
     * Returns null when the table is empty.
     */
    public ChatState getLatestChatState() {

        if (database == null) {
            return null;
        }

        Cursor cursor = database.rawQuery(
                "SELECT * FROM CHAT_STATE ORDER BY ROW_ID DESC LIMIT 1", null);

        if (cursor.moveToFirst()) {
            ChatState latestChatState = new ChatState(cursor.getInt(1), cursor.getInt(2), cursor.getLong(3));
            cursor.close();
            return latestChatState;
        }

        cursor.close();


        return null;
    }


    /**
     * Reads columns by position, so the column order of PROFILE must match these indices. The
     * newest P_DATE wins, and null means no profile exists.
     */
    public WrapperUserProfile getLatestProfile() {
        if (database == null) {
            return null;
        }

        Cursor cursor = database.rawQuery(
                "SELECT * FROM PROFILE ORDER BY P_DATE DESC LIMIT 1", null);

        if (cursor.moveToFirst()) {
            WrapperUserProfile latestProfile = new WrapperUserProfile();
            latestProfile.setName(cursor.getString(1));
            latestProfile.setAge(cursor.getLong(2));
            latestProfile.setGender(cursor.getString(3));
            latestProfile.setHeight(cursor.getDouble(4), cursor.getDouble(5));
            latestProfile.setWeight(cursor.getDouble(6), cursor.getDouble(7));
            latestProfile.setIdealSleepAmount(cursor.getLong(8));
            latestProfile.setWakeTime(cursor.getLong(9));
            latestProfile.setDate(cursor.getLong(10));
            latestProfile.setBMI(cursor.getDouble(11));

            cursor.close();
            return latestProfile;
        }

        cursor.close();

        return null;
    }

    /**
     * A lighter query that returns just the first name of the newest profile by P_DATE, or null
     * when there is none.
     */
    public String getLatestFirstName() {
        if (database == null) {
            return null;
        }

        Cursor cursor = database.rawQuery(
                "SELECT P_NAME_FIRST FROM PROFILE ORDER BY P_DATE DESC LIMIT 1", null);

        if (cursor.moveToFirst()) {
            String name = cursor.getString(0);
            cursor.close();
            return name;
        }

        cursor.close();

        return null;
    }

    public ArrayList<WrapperEmojiLog> getEmojiLogs() {
        if (database == null) {
            return null;
        }

        // Last 32 days
        long then = System.currentTimeMillis() - 2764800000L;
        // The window is 32 × 86,400,000 ms, counted back from the current clock, and rows come
        // back ordered by COLUMN_ID.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM EMOJI_LOG WHERE LOG_DATE >= ? ORDER BY COLUMN_ID",
                new String[]{String.valueOf(then)}
        );

        ArrayList<WrapperEmojiLog> logs = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                WrapperEmojiLog log = new WrapperEmojiLog();

                // Each flag column holds an integer, and any value above zero reads as true.
                log.setHappy(cursor.getInt(1) > 0);
                log.setNeutral(cursor.getInt(2) > 0);
                log.setSad(cursor.getInt(3) > 0);

                log.setPoorSleep(cursor.getInt(4) > 0);
                log.setStressed(cursor.getInt(5) > 0);
                log.setTired(cursor.getInt(6) > 0);

                log.setExercise(cursor.getInt(7) > 0);
                log.setTravel(cursor.getInt(8) > 0);
                log.setSick(cursor.getInt(9) > 0);

                log.setFruitsVeg(cursor.getInt(10) > 0);
                log.setAlcohol(cursor.getInt(11) > 0);
                log.setCaffeine(cursor.getInt(12) > 0);

                log.setDate(cursor.getLong(13));

                logs.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return logs;
    }

    /**
     * Returns the coaching logs from the same 32-day window, ordered by COLUMN_ID. When none
     * match, the result is an empty list, not null.
     */
    public ArrayList<WrapperCoachingLog> getCoachingLogs() {
        if (database == null) {
            return null;
        }

        // Last 32 days
        long then = System.currentTimeMillis() - 2764800000L;
        Cursor cursor = database.rawQuery(
                "SELECT * FROM COACHING_LOG WHERE LOG_DATE >= ? ORDER BY COLUMN_ID",
                new String[]{String.valueOf(then)}
        );

        ArrayList<WrapperCoachingLog> logs = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                WrapperCoachingLog log = new WrapperCoachingLog();

                log.setType(cursor.getInt(1));
                log.setRecID(cursor.getInt(2));
                log.setRecommendation(cursor.getString(3));

                log.setDate(cursor.getLong(4));

                logs.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return logs;
    }

    /**
     * Rebuilds the daily sleep records dated in the last 32 days. Positions 3 and 11 and any past
     * 15 are not read, so the wrapper gets start and end times, totals, motion scores and wake
     * metrics only.
     */
    public ArrayList<WrapperDailySleepData> getSleepData() {
        if (database == null) {
            return null;
        }

        // Last 32 days
        long then = System.currentTimeMillis() - 2764800000L;
        Cursor cursor = database.rawQuery(
                "SELECT * FROM SLEEP_DATA_GENERAL WHERE SDG_DATE >= ? ORDER BY COLUMN_ID",
                new String[]{String.valueOf(then)}
        );

        ArrayList<WrapperDailySleepData> logs = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                WrapperDailySleepData log = new WrapperDailySleepData();

                log.setPillowTimeStartAndEnd(cursor.getLong(1), cursor.getLong(2));
                log.setPillowMotionScore(cursor.getDouble(4));
                // Head-on time is column 6 and head-off time is column 5, passed in that order.
                log.setTimeOfHeadOnPillowAndNot(cursor.getLong(6), cursor.getLong(5));

                // StringTokenizer treats each of '_' and '/' as a delimiter and skips runs of
                // them, so "30__/__45__/__" yields 30 and 45, and an empty string yields no
                // values.
                StringTokenizer st = new StringTokenizer(cursor.getString(8), "__/__");
                ArrayList<Long> wakeDurations = new ArrayList<>(st.countTokens());

                while (st.hasMoreTokens()) {
                    wakeDurations.add(Long.valueOf(st.nextToken()));
                }

                // The stored count is passed alongside the parsed list rather than derived from
                // the list's size.
                log.setPillowWakeMetrics(cursor.getInt(7), wakeDurations);

                log.setSleepTimeStartAndEnd(cursor.getLong(9), cursor.getLong(10));
                log.setSleepTimeTotal(cursor.getLong(12));
                log.setSleepMotionScore(cursor.getDouble(13));

                // Same decoding for the sleep wake durations in column 15, with the count taken
                // from column 14.
                st = new StringTokenizer(cursor.getString(15), "__/__");
                wakeDurations = new ArrayList<>(st.countTokens());

                while (st.hasMoreTokens()) {
                    wakeDurations.add(Long.valueOf(st.nextToken()));
                }

                log.setSleepWakeMetrics(cursor.getInt(14), wakeDurations);

                logs.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return logs;
    }

    /**
     * Returns the audio summaries dated in the last 32 days with their average level and date; the
     * link back to the sleep row's number is not read.
     */
    public ArrayList<WrapperSoundData> getAudioData() {
        if (database == null) {
            return null;
        }

        // Last 32 days
        long then = System.currentTimeMillis() - 2764800000L;
        Cursor cursor = database.rawQuery(
                "SELECT * FROM AUDIO_DATA WHERE AUDIO_DATE >= ? ORDER BY COLUMN_ID",
                new String[]{String.valueOf(then)}
        );

        ArrayList<WrapperSoundData> logs = new ArrayList<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                WrapperSoundData log = new WrapperSoundData();

                log.setAverageSoundDecibel(cursor.getDouble(1));

                log.setSDGDate(cursor.getLong(2));

                logs.add(log);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return logs;
    }

    /**
     * Returns the newest transfer timestamp, or -1 when none has been saved.
     */
    public long getLastTransferTime() {
        long when = -1;

        if (database != null) {
            Cursor cursor = database.rawQuery(
                    "SELECT TIME_STAMP FROM PILLOW_DATA_TRANSFER_HISTORY ORDER BY TIME_STAMP DESC LIMIT 1",
                    null
            );

            if (cursor.moveToFirst()) {
                when = cursor.getLong(0);
            }

            cursor.close();
        }

        return when;
    }

    /**
     * Returns the MAC address of the most recent connection by CONNECT_DATE. The initial default
     * is returned when no device row exists.
     */
    public String getLastDeviceAddress() {
        String address = "";

        if (database != null) {
            Cursor cursor = database.rawQuery(
                    "SELECT MAC_ADDRESS FROM DEVICE_CONNECT ORDER BY CONNECT_DATE DESC LIMIT 1",
                    null
            );

            if (cursor.moveToFirst()) {
                address = cursor.getString(0);
            }

            cursor.close();
        }

        return address;
    }

    /**
     * Deletes every row of the measurement, conversation and log tables. PROFILE, CHAT_STATE,
     * DEVICE_CONNECT and PILLOW_DATA_TRANSFER_HISTORY are left untouched, so the profile, chat
     * progress, last connected device and last transfer time survive.
     */
    public void clearAllTables() {
        database.execSQL("DELETE FROM AUDIO_DATA");
        database.execSQL("DELETE FROM SLEEP_DATA_GENERAL");
        database.execSQL("DELETE FROM PILLOW_MINUTE_DATA");
        database.execSQL("DELETE FROM AUDIO_MINUTE_DATA");
        database.execSQL("DELETE FROM AUDIO_FILES");
        database.execSQL("DELETE FROM CONVERSATION_LOG");
        database.execSQL("DELETE FROM EMOJI_LOG");
        database.execSQL("DELETE FROM COACHING_LOG");
    }

}
