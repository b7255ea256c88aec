package com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio;

import java.util.ArrayList;

/**
 * The minute sound levels of a stretch of time, as rows of AUDIO_MINUTE_DATA: each minute's time
 * stamp with its average and maximum level in dB.
 */
public class AudioLevelHistory {
    /**
     * Parallel lists: index i of each belongs to the same minute, so add to all three together to
     * keep them aligned.
     */
    public final ArrayList<Long> timestamps;
    public final ArrayList<Double> averageLevels;
    public final ArrayList<Double> maxLevels;

    public AudioLevelHistory(int initialCapacity) {
        timestamps = new ArrayList<>(initialCapacity);
        averageLevels = new ArrayList<>(initialCapacity);
        maxLevels = new ArrayList<>(initialCapacity);
    }
}
