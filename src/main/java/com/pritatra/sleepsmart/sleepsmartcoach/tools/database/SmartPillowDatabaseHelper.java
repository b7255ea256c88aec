/*
 * Defines the SQLite schema for the sleep app and hands out one shared open-helper for it. Each
 * table is described by a CREATE TABLE IF NOT EXISTS string held in a field, and onCreate runs all
 * nineteen of them when the database file is first created. onUpgrade and onDowngrade both fall
 * back to onCreate. Because every statement is guarded by IF NOT EXISTS, replaying them on an
 * existing file only adds tables that are missing and never alters or drops existing ones. Callers
 * get the helper through getInstance, which builds it once with the first Context passed in and
 * records the database file path.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and manages the SmartPillow database tables.
 */
public class SmartPillowDatabaseHelper extends SQLiteOpenHelper {

    //Singleton reference
    private static SmartPillowDatabaseHelper instance;

    //Database file path
    public String databasePath = "";

    /*********************************************************
     * Constant Strings : SQL statements for tables in DB
     ********************************************************/

    //DEVICE CONNECT TABLE: keeps track of connect dates, mac addresses and names of pillows
    private String deviceConnectSql =
            "CREATE TABLE IF NOT EXISTS " + "DEVICE_CONNECT" + " (" +
                    "CONNECT_DATE" + " DATE," +
                    "MAC_ADDRESS" + " TEXT," +
                    "DEVICE_NAME" + " TEXT," +
                    "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //PROFILE TABLE: information about the sleeper
    private String profileSql =
            "CREATE TABLE IF NOT EXISTS " + "PROFILE" + " (" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "P_NAME_FIRST" + " TEXT," +
                    "P_AGE" + " DATE," +
                    "P_GENDER" + " TEXT," +
                    "P_HEIGHT_IN" + " DOUBLE," +
                    "P_HEIGHT_CM" + " DOUBLE," +
                    "P_WEIGHT_LBS" + " DOUBLE," +
                    "P_WEIGHT_KGS" + " DOUBLE," +
                    "P_IDEAL_SLEEP_AMOUNT" + " DATE," +
                    "P_WAKE_TIME" + " DATE," +
                    "P_DATE" + " DATE," +
                    "P_BMI" + " DOUBLE"
                    + ");";

    //AUDIO DATA TABLE: Contains Device Audio Data
    private String audioDataSql =
            "CREATE TABLE IF NOT EXISTS " + "AUDIO_DATA" + " (" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "AUDIO_AVG_DB_REPORTED" + " DOUBLE," +
                    "AUDIO_DATE" + " DATE," +
                    "SLEEP_DATA_GENERAL_NUMBER" + " INTEGER"
                    + ");";

    //SLEEP DATA GENERAL TABLE: Contains general sleep information associated with a particular number day/night
    private String sleepDataGeneralSql =
            "CREATE TABLE IF NOT EXISTS " + "SLEEP_DATA_GENERAL" + " (" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "PILLOW_TIME_START" + " DATE," +
                    "PILLOW_TIME_END" + " DATE," +
                    "PILLOW_TIME_DURATION" + " DATE," +
                    "PILLOW_MOTION_SCORE" + " DOUBLE," +
                    "TIME_OF_HEAD_NOT_ON_PILLOW" + " DATE," +
                    "TIME_OF_HEAD_ON_PILLOW" + " DATE," +
                    "WAKE_COUNT_PILLOW" + " INTEGER," +
                    "WAKE_DURATION_PILLOW" + " STRING," +
                    "SLEEP_TIME_START" + " DATE," +
                    "SLEEP_TIME_END" + " DATE," +
                    "SLEEP_DURATION" + " DATE," +
                    "SLEEP_TIME_TOTAL" + " DATE," +
                    "SLEEP_MOTION_SCORE" + " DOUBLE," +
                    "WAKE_COUNT_SLEEP" + " INTEGER," +
                    "WAKE_DURATION_SLEEP" + " STRING," +
                    "SLEEP_BANK_DAILY" + " DATE," +
                    "SLEEP_BANK_ACCUM" + " DATE," +
                    "SDG_DATE" + " DATE," +
                    "NUMBER" + " INTEGER"
                    + ");";

    //ALARM TABLE: Keeps track of current alarm information
    private String alarmTableSql =
            "CREATE TABLE IF NOT EXISTS " + "ALARM_TABLE" + " (" +
                    "ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TIME_STAMP" + " DATE," +
                    "ALARM_INFO" + " TEXT," +
                    "VIBRATION_INTENSITY" + " INTEGER," +
                    "ALARM_TIME" + " DATE," +
                    "SOUND_VOLUME" + " INTEGER"
                    + ");";

    //PILLOW STREAMING: raw transmitted air data
    private String pillowStreamingSql =
            "CREATE TABLE IF NOT EXISTS " + "PILLOW_STREAMING" + "(" +
                    "START_DATE" + " DATE," +
                    "TIME_STAMP" + " DATE," +
                    "AIR_RAW_DATA" + " INTEGER," +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //PILLOW MINUTE DATA: minute-by-minute averaged receive data
    private String pillowMinuteDataSql =
            "CREATE TABLE IF NOT EXISTS " + "PILLOW_MINUTE_DATA" + "(" +
                    "START_DATE" + " DATE," +
                    "TIME_STAMP" + " DATE," +
                    "AIR_AVG" + " INTEGER," +
                    "AIR_MAXSUBMIN" + " INTEGER," +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //Audio MINUTE DATA: minute-by-minute averaged audio data
    private String audioMinuteDataSql =
            "CREATE TABLE IF NOT EXISTS " + "AUDIO_MINUTE_DATA" + "(" +
                    "START_DATE" + " DATE," +
                    "TIME_STAMP" + " DATE," +
                    "AUDIO_AVG" + " DOUBLE," +
                    "AUDIO_MAX" + " DOUBLE," +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //AUDIO FILES: information about recorded audio files
    private String audioFilesSql =
            "CREATE TABLE IF NOT EXISTS " + "AUDIO_FILES" + "(" +
                    "START_DATE" + " DATE," +
                    "TIME_STAMP" + " DATE," +
                    "PATH" + " STRING," +
                    "AVG_AUDIO_LEVEL" + " DOUBLE," +
                    "MAX_AUDIO_LEVEL" + " DOUBLE," +
                    "NOISE_AREA" + " DOUBLE," +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //ALARM USAGE HISTORY: For saving previous Alarm sets
    private String alarmUsageHistorySql =
            "CREATE TABLE IF NOT EXISTS " + "ALARM_USAGE_HISTORY" + "(" +
                    "TIME_STAMP" + " DATE," +
                    "ALARM_TIME" + " DATE," +
                    "VIBRATION_INTENSITY" + " INTEGER," +
                    "REPEAT" + " TEXT," +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ");";

    //PILLOW THRESHOLD: thresholds associated with each day
    private String pillowThresholdSql =
            "CREATE TABLE IF NOT EXISTS " + "PILLOW_THRESHOLD" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TIME_STAMP" + " DATE," +
                    "SDG_DATE" + " DATE," +
                    "THRESHOLD" + " INTEGER"
                    + ");";

    //PILLOW DATA TRANSFER HISTORY: timestamps of data transfers from the pillow
    private String pillowDataTransferHistorySql =
            "CREATE TABLE IF NOT EXISTS " + "PILLOW_DATA_TRANSFER_HISTORY" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TIME_STAMP" + " DATE"
                    + ");";

    //CONVERSATION LOG: messages, images and emojis of the conversation between user and computer
    private String conversationLogSql =
            "CREATE TABLE IF NOT EXISTS " + "CONVERSATION_LOG" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "MESSAGE" + " TEXT," +
                    "IMAGE_PATH" + " TEXT," +
                    "EMOJI" + " TEXT," +
                    "LOG_DATE" + " DATE," +
                    "USER_ID" + " INTEGER"
                    + ");";

    //EMOJI LOG for LOGING EMOJIS
    private String emojiLogSql =
            "CREATE TABLE IF NOT EXISTS " + "EMOJI_LOG" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "HAPPY" + " BOOLEAN," +
                    "NEUTRAL" + " BOOLEAN," +
                    "SAD" + " BOOLEAN," +
                    "POORSLEEP" + " BOOLEAN," +
                    "STRESSED" + " BOOLEAN," +
                    "TIRED" + " BOOLEAN," +
                    "EXERCISE" + " BOOLEAN," +
                    "TRAVEL" + " BOOLEAN," +
                    "SICK" + " BOOLEAN," +
                    "FRUITSVEG" + " BOOLEAN," +
                    "ALCOHOL" + " BOOLEAN," +
                    "CAFFEINE" + " BOOLEAN," +
                    "LOG_DATE" + " DATE"
                    + ");";

    //COACHING LOG: coaching recommendations given to the user
    private String coachingLogSql =
            "CREATE TABLE IF NOT EXISTS " + "COACHING_LOG" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TYPE" + " INTEGER," +
                    "REC_ID" + " INTEGER," +
                    "RECOMMENDATION" + " TEXT," +
                    "LOG_DATE" + " DATE"
                    + ");";

    //SLEEP RANGE for LOGING Reference Ranges
    private String sleepRangeSql =
            "CREATE TABLE IF NOT EXISTS " + "SLEEP_RANGE" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "RANGE_7D_PILLOW_TIME_START_BEGIN" + " DATE," +
                    "RANGE_7D_PILLOW_TIME_START_END" + " DATE," +
                    "RANGE_7D_PILLOW_TIME_END_BEGIN" + " DATE," +
                    "RANGE_7D_PILLOW_TIME_END_END" + " DATE," +
                    "RANGE_7D_PILLOW_TIME_DURATION_SHORT" + " DATE," +
                    "RANGE_7D_PILLOW_TIME_DURATION_LONG" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_START_BEGIN" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_START_END" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_END_BEGIN" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_END_END" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_DURATION_SHORT" + " DATE," +
                    "RANGE_7D_SLEEP_TIME_DURATION_LONG" + " DATE," +
                    "RANGE_DATE_BEGIN" + " DATE," +
                    "RANGE_DATE_END" + " DATE"
                    + ");";

    //SLEEP DATA WEEK TABLE: for weekly data
    private String sleepDataWeekSql =
        "CREATE TABLE IF NOT EXISTS " + "SLEEP_DATA_WEEK" + "(" +
                "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "PILLOW_TIME_START_WEEK" + " DATE," +
                "PILLOW_TIME_END_WEEK" + " DATE," +
                "PILLOW_TIME_DURATION_WEEK" + " DATE," +
                "PILLOW_MOTION_SCORE_WEEK" + " DOUBLE," +
                "TIME_OF_HEAD_NOT_ON_PILLOW_WEEK" + " DATE," +
                "TIME_OF_HEAD_ON_PILLOW_WEEK" + " DATE," +
                "WAKE_COUNT_PILLOW_WEEK" + " INTEGER," +
                "WAKE_DURATION_PILLOW_WEEK" + " DATE," +
                "SLEEP_TIME_START_WEEK" + " DATE," +
                "SLEEP_TIME_END_WEEK" + " DATE," +
                "SLEEP_DURATION_WEEK" + " DATE," +
                "SLEEP_TIME_TOTAL_WEEK" + " DATE," +
                "SLEEP_TIME_TOTAL_WEEK_WEIGHTED" + " DATE," +
                "SLEEP_MOTION_SCORE_WEEK" + " DOUBLE," +
                "WAKE_COUNT_SLEEP_WEEK" + " INTEGER," +
                "WAKE_DURATION_SLEEP_WEEK" + " DATE," +
                "SLEEP_BANK_DAILY_WEEK" + " DATE," +
                "SLEEP_BANK_ACCUM_WEEK" + " DATE," +
                "SDG_DATE_WEEK" + " DATE"
                + ");";

    //SLEEP DATA MONTH TABLE: for monthly data
    private String sleepDataMonthSql =
            "CREATE TABLE IF NOT EXISTS " + "SLEEP_DATA_MONTH" + "(" +
                    "COLUMN_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "PILLOW_TIME_START_MONTH" + " DATE," +
                    "PILLOW_TIME_END_MONTH" + " DATE," +
                    "PILLOW_TIME_DURATION_MONTH" + " DATE," +
                    "PILLOW_MOTION_SCORE_MONTH" + " DOUBLE," +
                    "TIME_OF_HEAD_NOT_ON_PILLOW_MONTH" + " DATE," +
                    "TIME_OF_HEAD_ON_PILLOW_MONTH" + " DATE," +
                    "WAKE_COUNT_PILLOW_MONTH" + " INTEGER," +
                    "WAKE_DURATION_PILLOW_MONTH" + " DATE," +
                    "SLEEP_TIME_START_MONTH" + " DATE," +
                    "SLEEP_TIME_END_MONTH" + " DATE," +
                    "SLEEP_DURATION_MONTH" + " DATE," +
                    "SLEEP_TIME_TOTAL_MONTH" + " DATE," +
                    "SLEEP_TIME_TOTAL_MONTH_WEIGHTED" + " DATE," +
                    "SLEEP_MOTION_SCORE_MONTH" + " DOUBLE," +
                    "WAKE_COUNT_SLEEP_MONTH" + " INTEGER," +
                    "WAKE_DURATION_SLEEP_MONTH" + " DATE," +
                    "SLEEP_BANK_DAILY_MONTH" + " DATE," +
                    "SLEEP_BANK_ACCUM_MONTH" + " DATE," +
                    "SDG_DATE_MONTH" + " DATE"
                    + ");";

    //CHAT STATE: For keeping track of last state
    private String chatStateSql =
            "CREATE TABLE IF NOT EXISTS " + "CHAT_STATE" + "(" +
                    "ROW_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "STATE" + " INTEGER," +
                    "STATE_ID" + " INTEGER," +
                    "STATE_DATE" + " DATE"
                    + ");";

    // Singleton
    private SmartPillowDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares schema version 3 with the version stored in the file: no file
        // triggers onCreate, a lower stored version triggers onUpgrade and a higher one triggers
        // onDowngrade. The null argument selects the default cursor factory.
        super(context, "SmartPillow.db", null, 3);
        // getDatabasePath only resolves where the file lives under the app's database directory
        // and does not open the database, so the file may not exist yet when this path is read.
        databasePath = context.getDatabasePath("SmartPillow.db").getPath();
    }
    /**
     * Returns the one shared helper and builds it on the first call. The Context given on later
     * calls is not used, so the path and context always come from whichever caller arrived first.
     */
    public static SmartPillowDatabaseHelper getInstance(Context context) {
        // This unlocked first check lets every call after creation return without taking the class
        // lock.
        if (instance == null) {
            // Locking on the class object serializes the threads that saw null at the same moment.
            synchronized (SmartPillowDatabaseHelper.class) {
                // The second check inside the lock stops a thread that waited for the lock from
                // building a second helper after another thread has already set instance.
                if (instance == null) {
                    // Constructing the helper does not open or create the database;
                    // SQLiteOpenHelper defers that to the first getWritableDatabase or
                    // getReadableDatabase call.
                    instance = new SmartPillowDatabaseHelper(context);
                }
            }
        }
        // All callers get the same helper, and with it the database object that the helper caches
        // once it is opened.
        return instance;
    }

    //Setup Database
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only when there is no database file yet, on the first
        // getWritableDatabase or getReadableDatabase call, and afterwards stores version 3 in the
        // file. onUpgrade reuses this method, which is why each statement has to stay repeatable
        // through IF NOT EXISTS. None of the strings has a REFERENCES clause, so the order of
        // these calls does not affect creation.
        db.execSQL(deviceConnectSql);
        // SQLite chooses type affinity from the declared name: the DATE columns here get NUMERIC
        // affinity and the DOUBLE columns get REAL. A date is therefore stored as whatever text or
        // number the caller inserts, since SQLite has no separate date storage type.
        db.execSQL(profileSql);
        db.execSQL(audioDataSql);
        // The AUTOINCREMENT primary key keeps ids strictly increasing and never reuses the id of a
        // deleted row. SQLite keeps this counter in its sqlite_sequence table, and the same holds
        // for every table declared with AUTOINCREMENT here.
        db.execSQL(sleepDataGeneralSql);
        db.execSQL(alarmTableSql);
        // PILLOW_STREAMING, like several tables below, declares its primary key as the last
        // column. Column order only affects the positional order of SELECT * results and of an
        // INSERT without a column list.
        db.execSQL(pillowStreamingSql);
        db.execSQL(pillowMinuteDataSql);
        db.execSQL(audioMinuteDataSql);
        db.execSQL(audioFilesSql);
        db.execSQL(alarmUsageHistorySql);
        db.execSQL(pillowThresholdSql);
        db.execSQL(pillowDataTransferHistorySql);
        db.execSQL(conversationLogSql);
        // SQLite has no boolean storage class, so the BOOLEAN columns of EMOJI_LOG get NUMERIC
        // affinity. True and false are kept as 1 and 0 when inserted as such.
        db.execSQL(emojiLogSql);
        // CHAT_STATE is created here, before COACHING_LOG, even though its string is declared
        // after the week and month tables. Since no table refers to another, this order has no
        // effect.
        db.execSQL(chatStateSql);
        db.execSQL(coachingLogSql);
        // SLEEP_RANGE has fourteen DATE columns besides its key. A column added to this string
        // reaches only new installs, because onUpgrade leaves an existing SLEEP_RANGE table
        // exactly as it was.
        db.execSQL(sleepRangeSql);
        // The week and month tables repeat the SLEEP_DATA_GENERAL columns with a suffix and add a
        // weighted total column, but they have no NUMBER column.
        db.execSQL(sleepDataWeekSql);
        // This is the last table created. A new table needs its own execSQL call in this method,
        // because onUpgrade and onDowngrade both rely on onCreate to bring existing files up to
        // date.
        db.execSQL(sleepDataMonthSql);
    }

    //Downgrades are handled like upgrades
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The framework's default onDowngrade throws an exception when the stored version is
        // higher than 3, so the file could not be opened. Routing to onUpgrade instead only
        // creates missing tables and keeps the existing tables and data in place, after which the
        // helper stores version 3.
        onUpgrade(db,oldVersion,newVersion);
    }

    //Only creates missing tables; existing tables are kept unchanged
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, and onCreate is replayed, so only tables missing
        // from the file are added. For example, a version 1 file that lacks CHAT_STATE gains an
        // empty CHAT_STATE table when it is opened. A table that already exists keeps its old
        // columns even if its string above now lists new ones, because IF NOT EXISTS skips the
        // whole statement.
        onCreate(db);
    }
}
