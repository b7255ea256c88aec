/*
 * Wraps one native log of habits and moods: twelve boolean flags for alcohol, fruit and
 * vegetables, exercise, caffeine, poor sleep, travel, happy, sad, neutral, tired, stressed and
 * sick, plus a date. Each setter and is-getter forwards to a native call keyed by the handle. The
 * coaching engine takes the log through getHandle in pushEmojiLog, and the native log is destroyed
 * when the wrapper is finalized.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

public class WrapperEmojiLog {
    /**
     * Native pointer from ConstructEmojiLog and the only state kept in Java, so every flag read
     * goes back to native code.
     */
    private long handle;

    /**
     * There is no constructor that takes an existing handle, so each instance owns the native log
     * it creates.
     */
    public WrapperEmojiLog() {
        this.handle = ConstructEmojiLog();
    }

    public void setAlcohol(boolean alcohol) {
        SetAlcohol(this.handle, alcohol);
    }

    public void setFruitsVeg(boolean fruitsVeg) {
        SetFruitsVeg(this.handle, fruitsVeg);
    }

    public void setExercise(boolean exercise) {
        SetExercise(this.handle, exercise);
    }

    public void setCaffeine(boolean caffeine) {
        SetCaffeine(this.handle, caffeine);
    }

    /**
     * Each flag has its own native setter, and nothing here keeps the mood flags exclusive, so the
     * Java side lets setHappy(true) and setSad(true) both be sent.
     */
    public void setPoorSleep(boolean poorSleep) {
        SetPoorSleep(this.handle, poorSleep);
    }

    public void setTravel(boolean travel) {
        SetTravel(this.handle, travel);
    }

    public void setHappy(boolean happy) {
        SetHappy(this.handle, happy);
    }

    public void setSad(boolean sad) {
        SetSad(this.handle, sad);
    }

    public void setNeutral(boolean neutral) {
        SetNeutral(this.handle, neutral);
    }

    public void setTired(boolean tired) {
        SetTired(this.handle, tired);
    }

    public void setStressed(boolean stressed) {
        SetStressed(this.handle, stressed);
    }

    public void setSick(boolean sick) {
        SetSick(this.handle, sick);
    }

    /**
     * Passed through unchanged and read back later with getDate.
     */
    public void setDate(long date) {
        SetDate(this.handle, date);
    }

    /**
     * Lets WrapperCoachingEngine.pushEmojiLog pass this log's native pointer to the engine.
     */
    protected long getHandle() {
        return this.handle;
    }

    public boolean isAlcohol() {
        return IsAlcohol(this.handle);
    }

    public boolean isFruitsVeg() {
        return IsFruitsVeg(this.handle);
    }

    public boolean isExercise() {
        return IsExercise(this.handle);
    }

    public boolean isCaffeine() {
        return IsCaffeine(this.handle);
    }

    public boolean isPoorSleep() {
        return IsPoorSleep(this.handle);
    }

    public boolean isTravel() {
        return IsTravel(this.handle);
    }

    public boolean isHappy() {
        return IsHappy(this.handle);
    }

    public boolean isSad() {
        return IsSad(this.handle);
    }

    public boolean isNeutral() {
        return IsNeutral(this.handle);
    }

    public boolean isTired() {
        return IsTired(this.handle);
    }

    public boolean isStressed() {
        return IsStressed(this.handle);
    }

    public boolean isSick() {
        return IsSick(this.handle);
    }

    public long getDate() {
        return GetDate(this.handle);
    }

    /**
     * Destroys the native log unconditionally, since every instance created its own; native errors
     * are printed and swallowed.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            DestructEmojiLog(this.handle);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructEmojiLog();

    private native void DestructEmojiLog(long logHandle);

    private native void SetAlcohol(long logHandle, boolean alcohol);

    private native void SetFruitsVeg(long logHandle, boolean fruitsVeg);

    private native void SetExercise(long logHandle, boolean exercise);

    private native void SetCaffeine(long logHandle, boolean caffeine);

    private native void SetPoorSleep(long logHandle, boolean poorSleep);

    private native void SetTravel(long logHandle, boolean travel);

    private native void SetHappy(long logHandle, boolean happy);

    private native void SetSad(long logHandle, boolean sad);

    private native void SetNeutral(long logHandle, boolean neutral);

    private native void SetTired(long logHandle, boolean tired);

    private native void SetStressed(long logHandle, boolean stressed);

    private native void SetSick(long logHandle, boolean sick);

    private native void SetDate(long logHandle, long date);

    private native boolean IsAlcohol(long logHandle);

    private native boolean IsFruitsVeg(long logHandle);

    private native boolean IsExercise(long logHandle);

    private native boolean IsCaffeine(long logHandle);

    private native boolean IsPoorSleep(long logHandle);

    private native boolean IsTravel(long logHandle);

    private native boolean IsHappy(long logHandle);

    private native boolean IsSad(long logHandle);

    private native boolean IsNeutral(long logHandle);

    private native boolean IsTired(long logHandle);

    private native boolean IsStressed(long logHandle);

    private native boolean IsSick(long logHandle);

    private native long GetDate(long logHandle);

    static {
        // Loaded when the class initializes, before any constructor can call ConstructEmojiLog.
        System.loadLibrary("WrapperEmojiLog");
    }
}
