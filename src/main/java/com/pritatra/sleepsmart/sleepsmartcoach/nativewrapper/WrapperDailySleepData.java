/*
 * Wraps one native record of a single night's sleep, either filled in here or borrowed from the
 * pressure analyzer. Through native calls keyed by the handle, it sets and reads the pillow and
 * sleep start and end times, totals, wake counts and durations, head-on-pillow times and motion
 * scores. Wake durations arrive as boxed lists and are copied into primitive arrays, sized by the
 * caller's count, before they cross to native code. Only an owning wrapper destroys its native
 * record when finalized.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

import java.util.ArrayList;

public class WrapperDailySleepData {
    private long handle;
    // Only data created here frees its native object; wrapped handles are owned elsewhere.
    private boolean ownsNative;

    public WrapperDailySleepData() {
        this.handle = ConstructDailySleepData();
        this.ownsNative = true;
    }

    /**
     * Used by WrapperPressureAnalyzer.getDailySleepData, so records produced by analysis are
     * viewed here without being freed.
     */
    public WrapperDailySleepData(long nativeDailySleepData) {
        this.handle = nativeDailySleepData;
        this.ownsNative = false;
    }

    /**
     * Lets WrapperCoachingEngine.insertDailySleepData pass the native record on.
     */
    protected long getHandle() {
        return this.handle;
    }

    public void setPillowMotionScore(double pillowMotionScore) {
        SetPillowMotionScore(this.handle, pillowMotionScore);
    }

    /**
     * The count, not the list, sets how many durations go native: missing or null entries become
     * 0, and entries past wakeCount are dropped. With wakeCount 3 and the list [120, null], the
     * array sent is [120, 0, 0]; with wakeCount 1 and [5, 6], it is [5]. A null list yields all
     * zeros, and a negative count throws NegativeArraySizeException.
     */
    public void setPillowWakeMetrics(int wakeCount, ArrayList<Long> pillowWakeDuration) {
        long[] primitivePillowWakeDuration = new long[wakeCount];
        for (int i = 0; i != primitivePillowWakeDuration.length; i++) {
            // Checking the list and each element here avoids the NullPointerException that
            // unboxing a null Long would throw.
            if (pillowWakeDuration != null && i < pillowWakeDuration.size() && pillowWakeDuration.get(i) != null) {
                primitivePillowWakeDuration[i] = pillowWakeDuration.get(i);
            }
        }
        // wakeCount travels with the array and equals its length.
        SetPillowWakeMetrics(this.handle, wakeCount, primitivePillowWakeDuration);
    }

    public void setSleepTimeTotal(long timeTotal) {
        SetSleepTimeTotal(this.handle, timeTotal);
    }

    public void setPillowTimeStartAndEnd(long timeStart, long timeEnd) {
        SetPillowTimeStartAndEnd(this.handle, timeStart, timeEnd);
    }

    public void setSleepMotionScore(double sleepMotionScore) {
        SetSleepMotionScore(this.handle, sleepMotionScore);
    }

    /**
     * Same rules as setPillowWakeMetrics: sleepWakeCount fixes the array length, and gaps or nulls
     * in the list are sent as 0.
     */
    public void setSleepWakeMetrics(int sleepWakeCount, ArrayList<Long> sleepWakeDuration) {
        long[] primitiveSleepWakeDuration = new long[sleepWakeCount];
        for (int i = 0; i != primitiveSleepWakeDuration.length; i++) {
            if (sleepWakeDuration != null && i < sleepWakeDuration.size() && sleepWakeDuration.get(i) != null) {
                primitiveSleepWakeDuration[i] = sleepWakeDuration.get(i);
            }
        }
        SetSleepWakeMetrics(this.handle, sleepWakeCount, primitiveSleepWakeDuration);
    }

    public void setSleepTimeStartAndEnd(long timeStart, long timeEnd) {
        SetSleepTimeStartAndEnd(this.handle, timeStart, timeEnd);
    }

    public void setTimeOfHeadOnPillowAndNot(long timeOfHeadOnPillow, long timeOfHeadNotOnPillow) {
        SetTimeOfHeadOnPillowAndNot(this.handle, timeOfHeadOnPillow, timeOfHeadNotOnPillow);
    }

    public long getPillowTimeStart() {
        return GetPillowTimeStart(this.handle);
    }

    public long getSleepTimeEnd() {
        return GetSleepTimeEnd(this.handle);
    }

    /**
     * Native errors are printed and swallowed so that super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.ownsNative) {
                DestructDailySleepData(this.handle);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    public long getTimeOfHeadOnPillow() {
        return GetTimeOfHeadOnPillow(this.handle);
    }

    public long getTimeOfHeadNotOnPillow() {
        return GetTimeOfHeadNotOnPillow(this.handle);
    }

    public int getPillowWakeCount() {
        return GetWakeCountPillow(this.handle);
    }

    public long getSleepTimeStart() {
        return GetSleepTimeStart(this.handle);
    }

    public long getSleepDuration() {
        return GetSleepDuration(this.handle);
    }

    public long getSleepTimeTotal() {
        return GetSleepTimeTotal(this.handle);
    }

    public double getSleepMotionScore() {
        return GetSleepMotionScore(this.handle);
    }

    public int getSleepWakeCount() {
        return GetWakeCountSleep(this.handle);
    }

    public long getPillowTimeDuration() {
        return GetPillowTimeDuration(this.handle);
    }

    public double getPillowMotionScore() {
        return GetPillowMotionScore(this.handle);
    }

    public long getSDGDate() {
        return GetSDGDate(this.handle);
    }

    public long getPillowTimeEnd() {
        return GetPillowTimeEnd(this.handle);
    }

    /**
     * numWake selects one wake by position and is forwarded unchanged; the Java side does not
     * compare it with getPillowWakeCount.
     */
    public long getPillowWakeDuration(int numWake) {
        return GetWakeDurationPillow(this.handle, numWake);
    }

    /**
     * Same as getPillowWakeDuration, but for wakes counted in the sleep period.
     */
    public long getSleepWakeDuration(int numWake) {
        return GetWakeDurationSleep(this.handle, numWake);
    }

    private native long ConstructDailySleepData();

    private native void DestructDailySleepData(long dataHandle);

    private native void SetPillowMotionScore(long dataHandle, double pillowMotionScore);

    private native void SetPillowWakeMetrics(long dataHandle, int wakeCount, long[] wakeDurations);

    private native void SetPillowTimeStartAndEnd(long dataHandle, long timeStart, long timeEnd);

    private native void SetSleepMotionScore(long dataHandle, double sleepMotionScore);

    private native void SetSleepWakeMetrics(long dataHandle, int wakeCount, long[] wakeDurations);

    private native void SetSleepTimeStartAndEnd(long dataHandle, long timeStart, long timeEnd);

    private native void SetSleepTimeTotal(long dataHandle, long timeTotal);

    private native void SetTimeOfHeadOnPillowAndNot(long dataHandle, long timeOfHeadOnPillow, long timeOfHeadNotOnPillow);

    private native long GetPillowTimeStart(long dataHandle);

    private native long GetPillowTimeEnd(long dataHandle);

    private native long GetTimeOfHeadOnPillow(long dataHandle);

    private native long GetTimeOfHeadNotOnPillow(long dataHandle);

    private native int GetWakeCountPillow(long dataHandle);

    private native long GetWakeDurationPillow(long dataHandle, int numWake);

    private native long GetSleepTimeStart(long dataHandle);

    private native long GetSleepTimeEnd(long dataHandle);

    private native long GetSleepTimeTotal(long dataHandle);

    private native long GetSleepDuration(long dataHandle);

    private native double GetSleepMotionScore(long dataHandle);

    private native int GetWakeCountSleep(long dataHandle);

    private native long GetWakeDurationSleep(long dataHandle, int numWake);

    private native long GetSDGDate(long dataHandle);

    private native long GetPillowTimeDuration(long dataHandle);

    private native double GetPillowMotionScore(long dataHandle);

    static {
        // Class initialization loads this library, so if the library is missing, the first use of
        // the class fails with UnsatisfiedLinkError.
        System.loadLibrary("WrapperDailySleepData");
    }
}
