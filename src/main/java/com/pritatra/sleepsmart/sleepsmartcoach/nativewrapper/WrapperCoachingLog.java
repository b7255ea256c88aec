/*
 * Wraps one native coaching log, either built here or borrowed from the coaching engine, and reads
 * and writes its type, recommendation ID, recommendation text and date through native calls keyed
 * by the handle. The ownsNative flag is fixed by whichever constructor ran, and it decides whether
 * finalize destroys the native log.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

public class WrapperCoachingLog {
    /**
     * Native pointer passed to every accessor and handed to the engine through getHandle when a
     * log is pushed.
     */
    private long handle;
    // Only logs created here free their native object; wrapped handles are owned elsewhere.
    private boolean ownsNative;

    public WrapperCoachingLog() {
        this.handle = ConstructCoachingLog();
        this.ownsNative = true;
    }

    /**
     * Called by WrapperCoachingEngine.getNextCoachingLog only after it has ruled out a zero
     * handle.
     */
    public WrapperCoachingLog(long nativeCoachingLog) {
        this.handle = nativeCoachingLog;
        this.ownsNative = false;
    }

    /**
     * Protected, so the engine in this package can pass the native pointer on.
     */
    protected long getHandle() {
        return this.handle;
    }

    public void setType(int type) {
        SetType(this.handle, type);
    }

    public void setDate(long date) {
        SetDate(this.handle, date);
    }

    public void setRecommendation(String rec) {
        SetRecommendation(this.handle, rec);
    }

    public int getType() {
        return GetType(this.handle);
    }

    public void setRecID(int id) {
        SetRecID(this.handle, id);
    }

    public int getRecID() {
        return GetRecID(this.handle);
    }

    public String getRecommendation() {
        return GetRecommendation(this.handle);
    }

    public long getDate() {
        return GetDate(this.handle);
    }

    /**
     * Native errors are printed and swallowed so that super.finalize still runs in the finally
     * block.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.ownsNative) {
                DestructCoachingLog(this.handle);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructCoachingLog();

    private native void DestructCoachingLog(long logHandle);

    private native void SetType(long logHandle, int type);

    private native void SetDate(long logHandle, long date);

    private native void SetRecommendation(long logHandle, String rec);

    private native int GetType(long logHandle);

    private native void SetRecID(long logHandle, int id);

    private native int GetRecID(long logHandle);

    private native String GetRecommendation(long logHandle);

    private native long GetDate(long logHandle);

    static {
        System.loadLibrary("WrapperCoachingLog");
    }
}
