/*
 * Runs native pressure analysis over parallel time, pressure and zone samples and exposes the
 * outcome: a sleep count and per-night sleep records. analyzePressure converts the boxed lists to
 * primitive arrays for the native call. getDailySleepData returns records as WrapperDailySleepData
 * views that do not own their native objects.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

import java.util.ArrayList;

public class WrapperPressureAnalyzer {
    private long handle;

    public WrapperPressureAnalyzer() {
        this.handle = ConstructPressureAnalyzer();
    }

    public int getSleepCount() {
        return SleepCount(this.handle);
    }

    /**
     * The size of timeData sets the sample count. A shorter pressure or zone list throws
     * IndexOutOfBoundsException, longer ones are cut to that size, and a null element throws
     * NullPointerException when unboxed. With three times and four pressures, only the first three
     * pressures are sent.
     */
    public int analyzePressure(ArrayList<Long> timeData, ArrayList<Integer> pressureData, ArrayList<Integer> zoneData) {
        int inputSize = timeData.size();
        long[] timeDataPrimitive = new long[inputSize];
        int[] pressureDataPrimitive = new int[inputSize];
        int[] zoneDataPrimitive = new int[inputSize];
        for (int i = 0; i != timeDataPrimitive.length; i++) {
            timeDataPrimitive[i] = timeData.get(i);
            pressureDataPrimitive[i] = pressureData.get(i);
            zoneDataPrimitive[i] = zoneData.get(i);
        }
        return Analyze(this.handle, timeDataPrimitive, pressureDataPrimitive, zoneDataPrimitive, inputSize);
    }

    public WrapperDailySleepData getDailySleepData(int nPos) {
        long nativeDailySleepData = GetDailySleepData(this.handle, nPos);
        // Built with the borrowing constructor, so finalizing the record never destroys the
        // analyzer's native data.
        return new WrapperDailySleepData(nativeDailySleepData);
    }

    public void setIdealSleepMetrics(long idealSleepStart, long idealSleepEnd) {
        SetIdealSleepMetrics(this.handle, idealSleepStart, idealSleepEnd);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            DestructPressureAnalyzer(this.handle);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructPressureAnalyzer();

    private native void DestructPressureAnalyzer(long analyzerHandle);

    private native int SleepCount(long analyzerHandle);

    private native int Analyze(long analyzerHandle, long[] timeData, int[] pressureData, int[] zoneData, int inputSize);

    private native long GetDailySleepData(long analyzerHandle, int nPos);

    private native void SetIdealSleepMetrics(long analyzerHandle, long idealSleepStart, long idealSleepEnd);

    static {
        System.loadLibrary("WrapperPressureAnalyzer");
    }
}
