/*
 * Holds one native coaching engine behind an opaque handle and forwards every call to the native
 * library, passing that handle first. Sleep data, sound data, emoji logs, user profiles and
 * coaching logs go in by their own handles. getNextCoachingLog returns a log wrapper that does not
 * own its native object. The engine itself is destroyed when this wrapper is finalized.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

public class WrapperCoachingEngine {
    /**
     * Pointer from ConstructCoachingEngine, shared by every native call and freed once in
     * finalize.
     */
    private long handle;

    public WrapperCoachingEngine() {
        this.handle = ConstructCoachingEngine();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            DestructCoachingEngine(this.handle);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    public WrapperCoachingLog getNextCoachingLog(int numRecos) {
        long nativeCoachingLog = GetNextCoaching(this.handle, numRecos);
        // Zero signals that the engine has no log to give, so callers receive null instead of a
        // wrapper around an empty pointer.
        if (nativeCoachingLog == 0) {
            return null;
        }
        return new WrapperCoachingLog(nativeCoachingLog);
    }

    public void pushCoachingLog(WrapperCoachingLog coachingLog) {
        // A null argument throws NullPointerException at getHandle, before the native call is
        // made.
        PushCoachingLog(this.handle, coachingLog.getHandle());
    }

    public void insertDailySleepData(WrapperDailySleepData dailySleepData) {
        InsertDailySleepData(this.handle, dailySleepData.getHandle());
    }

    public void pushEmojiLog(WrapperEmojiLog emojiLog) {
        PushEmojiLog(this.handle, emojiLog.getHandle());
    }

    public void insertSoundData(WrapperSoundData soundData) {
        InsertSoundData(this.handle, soundData.getHandle());
    }

    public void insertUserProfile(WrapperUserProfile userProfile) {
        InsertUserProfile(this.handle, userProfile.getHandle());
    }

    private native long ConstructCoachingEngine();

    private native void DestructCoachingEngine(long engineHandle);

    private native long GetNextCoaching(long engineHandle, int numRecos);

    private native void PushCoachingLog(long engineHandle, long coachingLogHandle);

    private native void InsertDailySleepData(long engineHandle, long dailySleepDataHandle);

    private native void PushEmojiLog(long engineHandle, long emojiLogHandle);

    private native void InsertSoundData(long engineHandle, long soundDataHandle);

    private native void InsertUserProfile(long engineHandle, long userProfileHandle);

    static {
        System.loadLibrary("WrapperCoachingEngine");
    }
}
