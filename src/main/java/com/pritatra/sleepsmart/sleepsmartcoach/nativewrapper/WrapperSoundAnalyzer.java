/*
 * Runs native sound analysis over parallel time, sound volume and ambient volume samples within a
 * given sleep window, then exposes an average decibel value and a sound data record. The record
 * comes back as a WrapperSoundData that does not own its native object. The analyzer is destroyed
 * when this wrapper is finalized.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

import java.util.ArrayList;

public class WrapperSoundAnalyzer {
    private long handle;

    public WrapperSoundAnalyzer() {
        this.handle = ConstructSoundAnalyzer();
    }

    /**
     * The sample count comes from timeData: shorter volume lists throw IndexOutOfBoundsException,
     * longer ones are cut, and null elements fail on unboxing. sleepStart and sleepEnd pass
     * through unchanged.
     */
    public int analyzeSoundData(ArrayList<Long> timeData, ArrayList<Double> soundVolumeData, ArrayList<Double> ambientVolumeData, long sleepStart, long sleepEnd) {
        int inputSize = timeData.size();
        long[] timeDataPrimitive = new long[inputSize];
        double[] soundVolumeDataPrimitive = new double[inputSize];
        double[] ambientVolumeDataPrimitive = new double[inputSize];
        for (int i = 0; i != timeDataPrimitive.length; i++) {
            timeDataPrimitive[i] = timeData.get(i);
            soundVolumeDataPrimitive[i] = soundVolumeData.get(i);
            ambientVolumeDataPrimitive[i] = ambientVolumeData.get(i);
        }
        return Analyze(this.handle, timeDataPrimitive, soundVolumeDataPrimitive, ambientVolumeDataPrimitive, inputSize, sleepStart, sleepEnd);
    }

    public WrapperSoundData getSoundData() {
        long nativeSoundData = GetSoundData(this.handle);
        // The borrowing constructor is used, so this wrapper will not free the analyzer's native
        // data.
        return new WrapperSoundData(nativeSoundData);
    }

    public double getAverageSoundDecibel() {
        return GetAverageSoundDecibel(this.handle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            DestructSoundAnalyzer(this.handle);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructSoundAnalyzer();

    private native void DestructSoundAnalyzer(long analyzerHandle);

    private native int Analyze(long analyzerHandle, long[] timeData, double[] soundVolumeData, double[] ambientVolumeData, int inputSize, long sleepStart, long sleepEnd);

    private native long GetSoundData(long analyzerHandle);

    private native double GetAverageSoundDecibel(long analyzerHandle);

    static {
        System.loadLibrary("WrapperSoundAnalyzer");
    }
}
