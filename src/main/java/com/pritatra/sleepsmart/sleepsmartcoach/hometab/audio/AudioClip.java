package com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio;

/**
 * One saved sound clip of the night, a row of AUDIO_FILES.
 */
public class AudioClip {
    private final String filePath;
    private final double volume;
    private final double maxLevel;
    private final double passFilter;
    private final long timestamp;

    public AudioClip(String filePath, double volume, double maxLevel, double passFilter, long timestamp) {
        this.filePath = filePath;
        this.volume = volume;
        this.maxLevel = maxLevel;
        this.passFilter = passFilter;
        this.timestamp = timestamp;
    }

    public String getFilePath() {
        return filePath;
    }
}
