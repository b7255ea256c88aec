package com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio;

/**
 * One saved sound clip of the night, a row of AUDIO_FILES; the day page plays it from its path.
 */
public class AudioClip {
    /**
     * Final, so a clip's path can't change after construction.
     */
    private final String filePath;

    public AudioClip(String filePath, double volume, double maxLevel, double passFilter, long timestamp) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
