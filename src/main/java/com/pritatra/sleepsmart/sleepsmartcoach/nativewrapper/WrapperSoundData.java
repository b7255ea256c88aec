/*
 * Wraps one native sound record that holds an average decibel value and a date, either built here
 * or borrowed from the sound analyzer. Native getters and setters are keyed by the handle, and
 * only an owning wrapper destroys the record in finalize.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

public class WrapperSoundData {
    private long handle;
    // Only data created here frees its native object; wrapped handles are owned elsewhere.
    private boolean ownsNative;

    public WrapperSoundData() {
        this.handle = ConstructSoundData();
        this.ownsNative = true;
    }

    /**
     * Used by WrapperSoundAnalyzer.getSoundData to view the analyzer's record.
     */
    public WrapperSoundData(long nativeSoundData) {
        this.handle = nativeSoundData;
        this.ownsNative = false;
    }

    /**
     * Lets WrapperCoachingEngine.insertSoundData pass the record's native pointer on.
     */
    protected long getHandle() {
        return this.handle;
    }

    public void setAverageSoundDecibel(double averageSoundDecibel) {
        SetAverageSoundDecibel(this.handle, averageSoundDecibel);
    }

    public void setSDGDate(long SDGDate) {
        SetSDGDate(this.handle, SDGDate);
    }

    public double getAverageSoundDecibel() {
        return GetAverageSoundDecibel(this.handle);
    }

    public long getSDGDate() {
        return GetSDGDate(this.handle);
    }

    /**
     * Native errors are printed and swallowed so that super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.ownsNative) {
                DestructSoundData(this.handle);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructSoundData();

    private native void DestructSoundData(long dataHandle);

    private native void SetAverageSoundDecibel(long dataHandle, double averageSoundDecibel);

    private native void SetSDGDate(long dataHandle, long SDGDate);

    private native double GetAverageSoundDecibel(long dataHandle);

    private native long GetSDGDate(long dataHandle);

    static {
        System.loadLibrary("WrapperSoundData");
    }
}
