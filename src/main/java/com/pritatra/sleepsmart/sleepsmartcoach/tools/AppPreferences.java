/*
 * Wraps one private SharedPreferences file, SleepSmart, behind a lazily created single instance,
 * with getters and setters for each setting. Times of day are stored as milliseconds since
 * midnight and the sleep amount as a duration in milliseconds; all three default to eight hours,
 * i.e. 08:00 or an eight-hour sleep. Each getter passes its own default for when the key is
 * absent. All writes but one use apply(), which updates memory at once and writes to disk in the
 * background.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Locale;

public class AppPreferences {

    private SharedPreferences preferences;

    /**
     * volatile, so a thread that reads a non-null instance also sees its preferences field already
     * set.
     */
    private static volatile AppPreferences instance;

    private AppPreferences() {
    }

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second, inside the lock, stops two racing threads from both creating one. Only the first
     * caller's context is used; contexts passed by later callers are ignored.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    AppPreferences created = new AppPreferences();

                    // MODE_PRIVATE limits the file to this app.
                    created.preferences = context.getSharedPreferences("SleepSmart", Context.MODE_PRIVATE);
                    // published only once it can be used
                    instance = created;
                }
            }
        }
        return instance;
    }

    public boolean isOnboardingFinished() {
        return preferences.getBoolean("onboardingFinished", false);
    }

    /**
     * 8 * HOUR_IN_MILLIS is 28,800,000, which AlarmScheduler splits into hour 8 and minute 0.
     */
    public long getWakeTime() {
        return preferences.getLong("wakeTime", 8 * DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * AlarmScheduler writes this after scheduling the daily transfer and compares it with the wake
     * time to decide whether to schedule again.
     */
    public void saveTransferTime(int hour, int minute) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt("transferHour", hour);
        preferencesEditor.putInt("transferMinute", minute);
        preferencesEditor.apply();
    }

    public int getTransferHour() {
        // -1 is never a real hour, so a value that was never saved never matches a wake time.
        return preferences.getInt("transferHour", -1);
    }

    public int getTransferMinute() {
        return preferences.getInt("transferMinute", -1);
    }

    public void saveAlarmTime(long alarmTime) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("alarmTime", alarmTime);
        preferencesEditor.apply();
    }

    /**
     * Read by the wake-up and sound alarms; it has the same 08:00 default as the wake time but its
     * own key, so changing one leaves the other as it is.
     */
    public long getAlarmTime() {
        return preferences.getLong("alarmTime", 8 * DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * AlarmScheduler writes 0 when it arms the wake-up alarm and -1 when it cancels it.
     */
    public void saveAlarmVibrationCount(int alarmVibration) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putInt("alarmVibrationCount", alarmVibration);
        preferencesEditor.apply();
    }

    public int getAlarmVibrationCount() {
        return preferences.getInt("alarmVibrationCount", 0);
    }

    public boolean isAlarmVibration() {
        return preferences.getBoolean("alarmVibration", false);
    }

    public boolean isAlarmSound() {
        return preferences.getBoolean("alarmSound", false);
    }

    public void savePillowName(String pillowName) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("pillowName", pillowName);
        preferencesEditor.apply();
    }

    public void saveAlarmVibration(boolean alarmVibration) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("alarmVibration", alarmVibration);
        preferencesEditor.apply();
    }

    public void saveAlarmSound(boolean alarmSound) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("alarmSound", alarmSound);
        preferencesEditor.apply();
    }

    public long getIdealSleepAmount() {
        return preferences.getLong("idealSleepAmount", 8 * DateUtils.HOUR_IN_MILLIS);
    }

    public boolean isDataTransferring() {
        return preferences.getBoolean("dataTransferring", false);
    }

    /**
     * commit() writes synchronously and returns only after the disk write, unlike the apply() used
     * elsewhere, so the flag is on disk before this method returns.
     */
    public void saveDataTransferring(boolean dataTransferPref) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("dataTransferring", dataTransferPref);
        preferencesEditor.commit();
    }

    public void saveUnits(String heightUnit, String weightUnit) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("heightUnit", heightUnit);
        preferencesEditor.putString("weightUnit", weightUnit);
        preferencesEditor.apply();
    }

    /**
     * Both values go in one edit, so they are applied together.
     */
    public void saveIdealSleepAndWakeTime(long idealSleepAmount, long wakeTime) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putLong("idealSleepAmount", idealSleepAmount);
        preferencesEditor.putLong("wakeTime", wakeTime);
        preferencesEditor.apply();
    }

    public String getHeightUnit() {
        return preferences.getString("heightUnit", "");
    }

    public String getWeightUnit() {
        return preferences.getString("weightUnit", "");
    }

    public String getPillowName() {
        return preferences.getString("pillowName", "");
    }

    /**
     * Stored as strings under period1, compare1, period2 and compare2, the keys that getPeriod and
     * getCompare rebuild from an index.
     */
    public void savePeriods(String period1, String compare1, String period2, String compare2) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("period1", period1);
        editor.putString("compare1", compare1);
        editor.putString("period2", period2);
        editor.putString("compare2", compare2);
        editor.apply();
    }

    public void saveDataPreset(boolean dataTransferPreset) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dataPreset", dataTransferPreset);
        editor.apply();
    }

    public boolean isDataPreset() {
        return  preferences.getBoolean("dataPreset", false);
    }

    public String getPeriod(int i) {
        // Locale.US keeps the digit ASCII under any default locale, so index 1 always yields the
        // key period1; a period that was never saved reads as 100.
        return preferences.getString(String.format(Locale.US,"period%d",i),"100");
    }

    public String getCompare(int i) {
        // A compare value that was never saved reads as 1.
        return preferences.getString(String.format(Locale.US,"compare%d",i),"1");
    }

    public void saveImei(String imei) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("imei", imei);
        editor.apply();
    }

    /**
     * Reads the value that saveImei stores under the imei key, or an empty string if it was never
     * saved.
     */
    public String getDeviceId() {
        return preferences.getString("imei", "");
    }

    public void saveSoundFiles(boolean checked) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saveSoundFiles", checked);
        editor.apply();
    }

    public boolean isSaveSoundFiles() {
        return  preferences.getBoolean("saveSoundFiles", false);
    }

    /**
     * Tutorial flags default to true, so each tutorial shows until its dismiss method runs; every
     * dismiss method only writes false.
     */
    public void dismissHomeTutorial() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("homeTutorial",false);
        editor.apply();
    }

    public boolean shouldShowHomeTutorial() {
        return preferences.getBoolean("homeTutorial",true);
    }

    public void dismissCoachTutorial() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("coachTutorial",false);
        editor.apply();
    }

    public boolean shouldShowCoachTutorial() {
        return preferences.getBoolean("coachTutorial",true);
    }

    public void dismissCoachEmojiTutorial() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("coachEmojiTutorial",false);
        editor.apply();
    }

    public boolean shouldShowCoachEmojiTutorial() {
        return preferences.getBoolean("coachEmojiTutorial",true);
    }

    public void dismissDataTutorial() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dataTutorial",false);
        editor.apply();
    }

    public boolean shouldShowDataTutorial() {
        return preferences.getBoolean("dataTutorial",true);
    }

    public void saveUserName(String userName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userName",userName);
        editor.apply();
    }
    public String getUserName() {
        return preferences.getString("userName", "");
    }
    /**
     * Uses the same key as getUserName and differs only in the fallback returned when no name is
     * saved.
     */
    public String getUserNameOrDefault() {
        return preferences.getString("userName", "imeiERR");
    }
}
