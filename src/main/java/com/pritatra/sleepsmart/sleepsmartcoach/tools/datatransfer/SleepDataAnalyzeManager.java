/*
 * Runs the native pressure and sound analyzers over one night's minute data and saves one sleep
 * record per detected session. The constructor loads the latest user profile and gives its wake
 * time and ideal sleep amount to the pressure analyzer. analyzeSleep then splits the data into
 * sessions, analyzeSound fills a parallel list of sound results from stored audio, and
 * saveAnalysisResults writes each session with its sound result. analyzeSleep returns 1 on
 * success, -1 when no sleep is found, or -2 when an insert fails.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio.AudioLevelHistory;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperPressureAnalyzer;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundAnalyzer;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import java.util.ArrayList;

public class SleepDataAnalyzeManager {
    private SleepDatabase dataStore;

    private WrapperPressureAnalyzer pressureAnalyzer;
    private WrapperSoundAnalyzer soundAnalyzer;

    private ArrayList<WrapperDailySleepData> sleepSessions;
    private ArrayList<WrapperSoundData> soundDataList;
    private WrapperUserProfile userProfile;

    public SleepDataAnalyzeManager(Context context) {
        this.dataStore = SleepDatabase.getInstance(context);

        pressureAnalyzer = new WrapperPressureAnalyzer();
        soundAnalyzer = new WrapperSoundAnalyzer();

        userProfile = dataStore.getLatestProfile();

        // Long.MAX_VALUE marks an unset profile value. Both values are then set to 8 h.
        if (this.userProfile.getWakeTime() == Long.MAX_VALUE
                || this.userProfile.getIdealSleepAmount() == Long.MAX_VALUE) {
            userProfile.setWakeTime(8 * DateUtils.HOUR_IN_MILLIS);
            userProfile.setIdealSleepAmount(8 * DateUtils.HOUR_IN_MILLIS);
        }

        // The analyzer gets the profile targets only here, in the constructor, so later profile
        // changes need a new manager.
        pressureAnalyzer.setIdealSleepMetrics(userProfile.getWakeTime(),
                userProfile.getIdealSleepAmount());
    }

    /**
     * Builds soundDataList with one entry per session. An entry is null where no audio history
     * exists for the session's pillow time range or where the analyzer does not return 1, so index
     * i always pairs with session i.
     */
    private void analyzeSound(ArrayList<WrapperDailySleepData> sessions) {
        final String TAG = "SleepDataAnalyzeManager";

        Log.d("SleepDataAnalyzeManager", "Sound Analyze START");

        soundDataList = new ArrayList<>(sessions.size());

        for (int i = 0; i < sessions.size(); i++) {
            // Adding null first keeps the slot for session i even when the sound analysis is
            // skipped.
            soundDataList.add(null);

            AudioLevelHistory history = dataStore.getAudioMinuteData(sessions.get(i).getPillowTimeStart(),
                    sessions.get(i).getPillowTimeEnd());

            if (history != null) {
                Log.d(TAG, "Sound data Exists, i = " + i);

                if (soundAnalyzer.analyzeSoundData(history.timestamps,
                        history.averageLevels,
                        history.maxLevels,
                        sessions.get(i).getPillowTimeStart(),
                        sessions.get(i).getPillowTimeEnd()) == 1) {
                    soundDataList.set(i, soundAnalyzer.getSoundData());

                    Log.d(TAG, "Sound analyze success, decibel = " + soundAnalyzer.getAverageSoundDecibel());
                } else {
                    Log.d(TAG, "Sound analyze fail");
                }
            }
        }

        Log.d("SleepDataAnalyzeManager", "Sound Analyze END");
    }

    private boolean saveAnalysisResults(ArrayList<WrapperDailySleepData> sessions, ArrayList<WrapperSoundData> sounds) {
        for (int i = 0; i < sessions.size(); i++) {
            // Stops at the first insert returning -1; sessions after it are not attempted, and
            // ones before it are not rolled back here.
            if (dataStore.insertSleepData(sessions.get(i), sounds.get(i), userProfile) == -1) {
                return false;
            }
        }

        return true;
    }

    public int analyzeSleep(ArrayList<Long> timestamps, ArrayList<Integer> airAvgs, ArrayList<Integer> airMaxSubMins) {
        final String TAG = "SleepDataAnalyzeManager";

        LogHelper.debug(TAG, "Analyze Start");

        // Result -1 means no sleep was found; on 1 the sessions are copied out of the analyzer by
        // index, up to getSleepCount().
        int result = this.pressureAnalyzer.analyzePressure(timestamps, airAvgs, airMaxSubMins);

        if (result == -1) {
            Log.d(TAG, "No sleep data");
            return -1;
        } else if (result == 1) { // success
            Log.d(TAG, "Sleep Count = " + pressureAnalyzer.getSleepCount());
            sleepSessions = new ArrayList<>(pressureAnalyzer.getSleepCount());

            for (int i = 0; i < pressureAnalyzer.getSleepCount(); i++) {
                sleepSessions.add(pressureAnalyzer.getDailySleepData(i));
            }
        }

        analyzeSound(sleepSessions);

        // A session list with no entries makes both loops do nothing and still returns 1.
        if (saveAnalysisResults(sleepSessions, soundDataList)) {
            return 1;
        } else {
            return -2;
        }
    }

}
