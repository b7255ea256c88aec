/*
 * Writes the user's identity, button times, emoji logs, profile and sleep samples into a Firebase
 * Realtime Database tree under /user/<deviceId>/. One shared instance is built by getInstance,
 * which reads the user name and device ID from AppPreferences once at that moment. Each save
 * method builds a map from slash-separated paths to values and hands it to updateChildren, so a
 * call rewrites only the paths it names and leaves sibling nodes in place. getInstance must run
 * before any save method, and the cached deviceId and userName are never reassigned afterwards.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.database;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperUserProfile;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase Uploader
 *
 * Info: Class responsible for talking to firebase.
 */

public class CloudDataUploader {
    /**
     * Null until the first getInstance call; every later call returns this same object, whatever
     * context is passed then.
     */
    private static volatile CloudDataUploader instance = null;

    private Context appContext;
    private DatabaseReference database;
    private AppPreferences session;
    /**
     * Node name for this device under /user, used as the second segment of every path written
     * below.
     */
    private String deviceId;
    private String userName;

    /**
     * Node names that make up the database paths; changing one makes new writes land at a
     * different path from existing records.
     */
    private final String userKey = "user";
    private final String deviceIdKey = "deviceID";
    private final String userNameKey = "userName";
    private final String sleepDataKey = "sleepData";
    private final String emojiLogKey = "emojiLog";
    private final String profileKey = "profile";
    private final String buttonTimeKey = "buttonTime";
    private final String startButtonKey = "startButton";
    private final String wakeButtonKey = "wakeButton";
    private final String timeStampKey = "timeStamp";
    private final String pressureKey = "pressure";
    private final String movementKey = "movement";

    private final String ageKey = "age";
    private final String genderKey = "gender";
    private final String heightInchKey = "heightInch";
    private final String heightCmKey = "heightCM";
    private final String weightLbsKey = "weightLbs";
    private final String weightKgKey = "weightKG";
    private final String idealSleepAmountKey = "idealSleepAmount";
    private final String wakeTimeKey = "wakeTime";

    private final String happyKey = "happy";
    private final String neutralKey = "neutral";
    private final String sadKey = "sad";
    private final String poorSleepKey = "poorsleep";
    private final String stressedKey = "stressed";
    private final String tiredKey = "tired";
    private final String exerciseKey = "exercise";
    private final String travelKey = "travel";
    private final String sickKey = "sick";
    private final String fruitsVegKey = "fruitsveg";
    private final String alcoholKey = "alcohol";
    private final String caffeineKey = "caffeine";
    private final String dateKey = "date";

    private CloudDataUploader() { }

    /**
     * Double-checked locking. The volatile instance is published only after its fields are set.
     */
    public static CloudDataUploader getInstance(Context appContext) {
        if (instance == null) {
            synchronized (CloudDataUploader.class) {
                if (instance == null) {
                    CloudDataUploader created = new CloudDataUploader();
                    created.appContext = appContext;
                    // getReference() with no argument points at the database root, which is why
                    // every path built below begins with "/".
                    created.database = FirebaseDatabase.getInstance().getReference();
                    created.session = AppPreferences.getInstance(appContext);
                    // Copied once here, so a later change to the stored user name or device ID is
                    // not seen by this instance.
                    created.userName = created.session.getUserName();
                    created.deviceId = created.session.getDeviceId();
                    instance = created;
                }
            }
        }
        return instance;
    }

    public void saveUserInfo() {
        Map<String, Object> childUpdates = new HashMap<>();
        // With deviceId "abc" the token is "/user/abc/", so this writes /user/abc/deviceID and
        // /user/abc/userName in one update.
        String token = "/" + userKey + "/" + deviceId + "/";

        childUpdates.put(token + deviceIdKey, deviceId);
        childUpdates.put(token + userNameKey, userName);
        database.updateChildren(childUpdates);
    }

    public void saveButtonTimes(long start, long wake) {
        Map<String, Object> childUpdates = new HashMap<>();
        // Each pair is keyed by its start time: start=1000, wake=2000 writes
        // /user/abc/buttonTime/1000/startButton=1000 and .../wakeButton=2000, and a later call
        // with the same start overwrites that pair.
        String token = "/" + userKey + "/" + deviceId + "/" + buttonTimeKey + "/" + start + "/";

        childUpdates.put(token + startButtonKey, start);
        childUpdates.put(token + wakeButtonKey, wake);
        database.updateChildren(childUpdates);
    }

    public void saveEmojiLog(WrapperEmojiLog emojiLog) {
        //Timestamp is the key, each emoji log can be reached by its timestamp
        final Long timestamp = emojiLog.getDate();

        // The map is written as one value at its path, so it replaces the whole node for that
        // timestamp; the date is stored both as the node key and as the "date" field.
        Map<String, Object> data = new HashMap<>();
        data.put(happyKey,      emojiLog.isHappy());
        data.put(neutralKey,    emojiLog.isNeutral());
        data.put(sadKey,        emojiLog.isSad());
        data.put(poorSleepKey,  emojiLog.isPoorSleep());
        data.put(stressedKey,   emojiLog.isStressed());
        data.put(tiredKey,      emojiLog.isTired());
        data.put(exerciseKey,   emojiLog.isExercise());
        data.put(travelKey,     emojiLog.isTravel());
        data.put(sickKey,       emojiLog.isSick());
        data.put(fruitsVegKey,  emojiLog.isFruitsVeg());
        data.put(alcoholKey,    emojiLog.isAlcohol());
        data.put(caffeineKey,   emojiLog.isCaffeine());
        data.put(dateKey,       emojiLog.getDate());

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + userKey + "/" +deviceId + "/" + emojiLogKey + "/" + timestamp, data);

        database.updateChildren(childUpdates);
    }

    public void saveUserProfile(WrapperUserProfile userProfile) {
        Map<String, Object> childValues = new HashMap<>();
        childValues.put(userNameKey, userProfile.getName());
        childValues.put(ageKey, userProfile.getAge());
        childValues.put(genderKey, userProfile.getGender());
        childValues.put(heightInchKey, userProfile.getHeightInch());
        childValues.put(heightCmKey, userProfile.getHeightCM());
        childValues.put(weightLbsKey, userProfile.getWeightLbs());
        childValues.put(weightKgKey, userProfile.getWeightKGs());
        childValues.put(idealSleepAmountKey, userProfile.getIdealSleepAmount());
        childValues.put(wakeTimeKey, userProfile.getWakeTime());

        Map<String, Object> childUpdates = new HashMap<>();
        // The whole profile node is replaced on each call, so a field left out of this map would
        // be removed from the stored profile.
        childUpdates.put("/" + userKey + "/" + deviceId + "/" + profileKey, childValues);

        database.updateChildren(childUpdates);
    }

    public void saveSleepData(ArrayList<Long> timestamp, ArrayList<Integer> pressureValues, ArrayList<Integer> movement) {
        //key for this data is first timestamp of this data
        Long key = timestamp.get(0);

        // The three lists are copied over the length of the timestamp list, so pressure or
        // movement lists shorter than it throw IndexOutOfBoundsException and longer ones have
        // their extra entries dropped.
        List<Long> timestampList = new ArrayList<>(timestamp.size());
        List<Integer> pressureList = new ArrayList<>(timestamp.size());
        List<Integer> movementList = new ArrayList<>(timestamp.size());

        for (int i = 0; i < timestamp.size(); ++i) {
            timestampList.add(timestamp.get(i));
            pressureList.add(pressureValues.get(i));
            movementList.add(movement.get(i));
        }

        Map<String, Object> childValues = new HashMap<>();
        childValues.put(timeStampKey, timestampList);
        childValues.put(pressureKey, pressureList);
        childValues.put(movementKey, movementList);

        Map<String, Object> childUpdates = new HashMap<>();
        // An empty timestamp list has already thrown at get(0); otherwise the batch is stored
        // under /user/<deviceId>/sleepData/<first timestamp>, replacing any batch with the same
        // first timestamp.
        childUpdates.put("/" + userKey + "/" + deviceId + "/" + sleepDataKey + "/" + key, childValues);
        database.updateChildren(childUpdates);
    }
}
