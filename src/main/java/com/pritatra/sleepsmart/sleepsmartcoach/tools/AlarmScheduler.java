/*
 * Schedules and cancels the app's AlarmManager broadcasts: a daily data-transfer trigger, the
 * vibration wake-up alarm, a sound alarm and a delayed disconnect. Each method builds an Intent
 * for its receiver, wraps it in a broadcast PendingIntent and hands it to AlarmManager with
 * RTC_WAKEUP. Each cancel method rebuilds the same Intent so that the cancel matches the pending
 * alarm. Times of day come from AppPreferences as milliseconds since midnight, are split into hour
 * and minute, and are turned into a wall-clock time for today by timeInMillisAt. AppPreferences
 * also holds the last transfer time and the vibration count, which these methods write.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.DisconnectTrigger;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.VibrationAlarmTrigger;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SmartTransferTrigger;

import java.util.Calendar;
import java.util.Locale;

/**
 * Most PendingIntents here share request code 1 but differ in receiver class or action, so they do
 * not replace one another. Extras are not part of that match, so the wake-up methods all address
 * one and the same pending alarm.
 */
public class AlarmScheduler {
    private Context context;
    private AppPreferences preferences;

    public AlarmScheduler(Context context) {
        this.context = context;
        preferences = AppPreferences.getInstance(context);
    }

    /**
     * Takes today's date in the default time zone, sets the clock fields, then adds the offset, so
     * the result can fall on another day: hour 0, minute 10 and offset -30 give 23:40 yesterday.
     * The millisecond field is never set, so results carry the sub-second part of the current
     * time.
     */
    private long timeInMillisAt(int hour, int minute, int seconds, int minuteOffset) {
        Calendar projectedTime = Calendar.getInstance(Locale.getDefault());
        projectedTime.set(Calendar.HOUR_OF_DAY, hour);
        projectedTime.set(Calendar.MINUTE, minute);
        projectedTime.set(Calendar.SECOND, seconds);
        projectedTime.add(Calendar.MINUTE, minuteOffset);
        return projectedTime.getTimeInMillis();
    }

    /**
     * Sets a daily repeating SmartTransferTrigger broadcast 15 minutes after the stored wake time.
     * It does this only when none is pending or the wake time has changed since the last
     * scheduling. Saving the transfer time at the end makes repeat calls with an unchanged wake
     * time do nothing.
     */
    public void scheduleSmartTransfer() {
        LogHelper.debug("SleepSmartAlarmManager", "reserveSmartTransfer");
        long wakeTime = preferences.getWakeTime();
        // wakeTime is milliseconds since midnight: 27,000,000 ms gives hour 7 and minute 30.
        int hour = (int) (wakeTime / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((wakeTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);

        // Both default to -1 when never saved, so the first call always schedules.
        int transferHour = preferences.getTransferHour();
        int transferMinute = preferences.getTransferMinute();
        Intent alarmIntent;
        PendingIntent alarmSender;

        alarmIntent = new Intent(context, SmartTransferTrigger.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent for this Intent and request code
        // 1, and returns null rather than creating one.
        alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmSender == null || hour != transferHour || minute != transferMinute) {
            LogHelper.debug("SleepSmartAlarmManager", "Scheduling");
            // With a 7:30 wake time this is 7:45 today; once 7:45 has passed it moves to 7:45
            // tomorrow, so the first trigger lies in the future.
            long projectedTime = timeInMillisAt(hour, minute, 0, 15);
            if (projectedTime <= System.currentTimeMillis()) {
                LogHelper.debug("SleepSmartAlarmManager", "Set SmartTransfer to tomorrow");
                projectedTime += DateUtils.DAY_IN_MILLIS;
            }

            // FLAG_UPDATE_CURRENT creates the PendingIntent or reuses the registered one, and
            // setRepeating replaces any alarm already set for it.
            alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, projectedTime, DateUtils.DAY_IN_MILLIS, alarmSender);

            preferences.saveTransferTime(hour, minute);
        }
    }

    /**
     * Sets a one-shot SmartTransferTrigger broadcast 15 minutes from now. Request code 2 keeps its
     * PendingIntent apart from the daily one under code 1, so it neither replaces that alarm nor
     * is found by the lookup in scheduleSmartTransfer.
     */
    public void rescheduleSmartTransfer() {
        LogHelper.debug("SleepSmartAlarmManager", "rescheduleSmartTransfer");
        Intent alarmIntent = new Intent(context, SmartTransferTrigger.class);
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * DateUtils.MINUTE_IN_MILLIS, alarmSender);
    }

    /**
     * Arms the first vibration 30 minutes before the stored alarm time and resets the vibration
     * count to 0. With a 7:00 alarm, a call at 6:00 fires at 6:30; a call at 6:45, inside the
     * window, fires at 6:48; a call at 7:10 fires at 6:30 tomorrow. The three branches cover every
     * value of the current time.
     */
    public void scheduleWakeupAlarm() {
        LogHelper.debug("SleepSmartAlarmManager", "reserveWakeupAlarm");
        long alarmTime = preferences.getAlarmTime();
        int hour = (int) (alarmTime / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((alarmTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        LogHelper.debug("SleepSmartAlarmManager", "hour : " + hour + ", minute : " + minute);

        Intent alarmIntent = new Intent(context, VibrationAlarmTrigger.class);
        alarmIntent.putExtra("lastAlarm", false);
        long projectedTime = timeInMillisAt(hour, minute, 0, -30);
        long alarmTimeToday = timeInMillisAt(hour, minute, 0, 0);

        if (System.currentTimeMillis() < projectedTime) {
            LogHelper.debug("SleepSmartAlarmManager", "Set to 30minutes before alarm");
        } else if (projectedTime <= System.currentTimeMillis() && System.currentTimeMillis() <= alarmTimeToday) {
            LogHelper.debug("SleepSmartAlarmManager", "Set to 3minutes after start");
            projectedTime = System.currentTimeMillis() + 3 * DateUtils.MINUTE_IN_MILLIS;
        } else if (alarmTimeToday < System.currentTimeMillis()) {
            LogHelper.debug("SleepSmartAlarmManager", "Set to tomorrow");
            projectedTime += DateUtils.DAY_IN_MILLIS;
        }

        // Matches the PendingIntent used by rescheduleWakeupAlarm and cancelWakeupAlarm, so each
        // call replaces the pending wake-up alarm, and FLAG_UPDATE_CURRENT swaps in this Intent's
        // lastAlarm extra.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExact fires at the given time instead of letting the system defer or batch it.
        am.setExact(AlarmManager.RTC_WAKEUP, projectedTime, alarmSender);
        preferences.saveAlarmVibrationCount(0);
    }

    /**
     * Sets the next vibration. Within two minutes either side of the alarm time it targets the
     * alarm time itself and marks that firing as the last one; otherwise it fires three minutes
     * from now with lastAlarm false. With a 7:00 alarm, a call at 6:59 targets 7:00 as the last
     * alarm, while a call at 6:40 targets 6:43.
     */
    public void rescheduleWakeupAlarm() {
        LogHelper.debug("SleepSmartAlarmManager", "rescheduleWakeupAlarm");
        long alarmTime = preferences.getAlarmTime();
        int hour = (int) (alarmTime / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((alarmTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        long wakeTime = timeInMillisAt(hour, minute, 0, 0);

        long projectedTime;
        Intent alarmIntent = new Intent(context, VibrationAlarmTrigger.class);
        if (wakeTime - 2 * DateUtils.MINUTE_IN_MILLIS <= System.currentTimeMillis()
                && System.currentTimeMillis() < wakeTime + 2 * DateUtils.MINUTE_IN_MILLIS) {
            //set last vibration
            alarmIntent.putExtra("lastAlarm", true);
            LogHelper.debug("SleepSmartAlarmManager", "Set last alarm");
            // Inside the window but after the alarm time, for example at 7:01, this time has
            // already passed, and AlarmManager delivers a trigger time in the past at once.
            projectedTime = timeInMillisAt(hour, minute, 0, 0);

        } else {
            alarmIntent.putExtra("lastAlarm", false);
            LogHelper.debug("SleepSmartAlarmManager", "Set alarm to 3minutes later");
            projectedTime = System.currentTimeMillis() + 3 * DateUtils.MINUTE_IN_MILLIS;
        }
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, projectedTime, alarmSender);
    }

    /**
     * FLAG_UPDATE_CURRENT creates a matching PendingIntent if none exists, so cancel always has
     * one to match. The count is then set to -1, which differs from the 0 that scheduling writes.
     */
    public void cancelWakeupAlarm() {
        LogHelper.debug("SleepSmartAlarmManager", "cancelWakeupAlarm");
        Intent alarmIntent = new Intent(context, VibrationAlarmTrigger.class);
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmSender);
        preferences.saveAlarmVibrationCount(-1);

    }

    /**
     * Fires the SOUND_ALARM broadcast once at the stored alarm time, today or, if that time has
     * been reached, tomorrow; a call at exactly 7:00 with a 7:00 alarm goes to tomorrow.
     */
    public void scheduleSoundAlarm() {
        LogHelper.debug("SleepSmartAlarmManager", "reserveSoundAlarm");
        long wakeTime = preferences.getAlarmTime();
        int hour = (int) (wakeTime / DateUtils.HOUR_IN_MILLIS);
        int minute = (int) ((wakeTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        long projectedTime = timeInMillisAt(hour, minute, 0, 0);
        if (System.currentTimeMillis() >= projectedTime) {
            projectedTime += DateUtils.DAY_IN_MILLIS;
        }

        // An action Intent rather than a component one, so it is matched by the SOUND_ALARM action
        // and its PendingIntent differs from the VibrationAlarmTrigger one despite the shared
        // request code.
        Intent alarmIntent = new Intent("SOUND_ALARM");
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.RTC_WAKEUP, projectedTime, alarmSender);
    }

    public void cancelSoundAlarm() {
        LogHelper.debug("SleepSmartAlarmManager", "cancelSoundAlarm");
        Intent alarmIntent = new Intent("SOUND_ALARM");
        PendingIntent alarmSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmSender);
    }

    /**
     * One-shot DisconnectTrigger broadcast two minutes from now; calling it again replaces the
     * pending one, so the two-minute delay restarts.
     */
    public void scheduleDisconnect() {
        LogHelper.debug("SleepSmartAlarmManager", "reserveDisconnect");
        Intent disconnectIntent = new Intent(context, DisconnectTrigger.class);
        PendingIntent disconnectSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * DateUtils.MINUTE_IN_MILLIS, disconnectSender);
    }

    public void cancelDisconnect() {
        LogHelper.debug("SleepSmartAlarmManager", "cancelDisconnect");
        // Rebuilds the Intent used by scheduleDisconnect so that cancel matches its alarm.
        Intent disconnectIntent = new Intent(context, DisconnectTrigger.class);
        PendingIntent disconnectSender = PendingIntent.getBroadcast(context.getApplicationContext(), 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(disconnectSender);
    }
}
