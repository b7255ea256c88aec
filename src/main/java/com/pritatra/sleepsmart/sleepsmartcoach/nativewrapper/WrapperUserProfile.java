/*
 * Wraps one native user profile holding height, weight, age, gender, BMI, ideal sleep amount, wake
 * time, name and a date, and forwards each setter and getter to a native call keyed by the handle.
 * Height and weight are kept in two units each; they are set as pairs and read back one unit at a
 * time. The profile owns its native object from the constructor until finalize, and the coaching
 * engine receives it through getHandle in insertUserProfile.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper;

public class WrapperUserProfile {
    /**
     * Native pointer from ConstructUserProfile, used by every accessor.
     */
    private long handle;

    public WrapperUserProfile() {
        this.handle = ConstructUserProfile();
    }

    /**
     * Inches and centimeters are sent together exactly as given, with no conversion on the Java
     * side, so 70 and 150 are passed as a pair unchanged.
     */
    public void setHeight(double heightInches, double heightCm) {
        SetHeight(this.handle, heightInches, heightCm);
    }

    /**
     * Pounds and kilograms are likewise sent as a given pair, with no conversion here.
     */
    public void setWeight(double weightLbs, double weightKgs) {
        SetWeight(this.handle, weightLbs, weightKgs);
    }

    public void setAge(long age) {
        SetAge(this.handle, age);
    }

    public void setGender(String gender) {
        SetGender(this.handle, gender);
    }

    /**
     * Sent as given; nothing here derives BMI from the height and weight set above.
     */
    public void setBMI(double BMI) {
        SetBMI(this.handle, BMI);
    }

    public void setIdealSleepAmount(long idealSleepAmount) {
        SetIdealSleepAmount(this.handle, idealSleepAmount);
    }

    public void setDate(long date) {
        SetDate(this.handle, date);
    }

    public void setName(String name) {
        SetName(this.handle, name);
    }

    public void setWakeTime(long wakeTime) {
        SetWakeTime(this.handle, wakeTime);
    }

    /**
     * Lets WrapperCoachingEngine.insertUserProfile pass the profile's native pointer on.
     */
    protected long getHandle() {
        return this.handle;
    }

    public double getHeightInch() {
        return GetHeightInch(this.handle);
    }

    public double getHeightCM() {
        return GetHeightCM(this.handle);
    }

    public double getWeightLbs() {
        return GetWeightLbs(this.handle);
    }

    public double getWeightKGs() {
        return GetWeightKGs(this.handle);
    }

    public long getAge() {
        return GetAge(this.handle);
    }

    public String getGender() {
        return GetGender(this.handle);
    }

    public long getIdealSleepAmount() {
        return GetIdealSleepAmount(this.handle);
    }

    public long getWakeTime() {
        return GetWakeTime(this.handle);
    }

    public long getDate() {
        return GetDate(this.handle);
    }

    public String getName() {
        return GetName(this.handle);
    }

    public double getBMI() {
        return GetBMI(this.handle);
    }

    /**
     * Destroys the native profile unconditionally, since no constructor borrows one; native errors
     * are printed and swallowed.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            DestructUserProfile(this.handle);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            super.finalize();
        }
    }

    private native long ConstructUserProfile();

    private native void DestructUserProfile(long profileHandle);

    private native void SetHeight(long profileHandle, double heightInches, double heightCm);

    private native void SetWeight(long profileHandle, double weightLbs, double weightKgs);

    private native void SetAge(long profileHandle, long age);

    private native void SetGender(long profileHandle, String gender);

    private native void SetBMI(long profileHandle, double BMI);

    private native void SetIdealSleepAmount(long profileHandle, long idealSleepAmount);

    private native void SetDate(long profileHandle, long date);

    private native void SetName(long profileHandle, String name);

    private native void SetWakeTime(long profileHandle, long wakeTime);

    private native double GetHeightInch(long profileHandle);

    private native double GetHeightCM(long profileHandle);

    private native double GetWeightLbs(long profileHandle);

    private native double GetWeightKGs(long profileHandle);

    private native long GetAge(long profileHandle);

    private native String GetGender(long profileHandle);

    private native long GetIdealSleepAmount(long profileHandle);

    private native long GetWakeTime(long profileHandle);

    private native long GetDate(long profileHandle);

    private native double GetBMI(long profileHandle);

    private native String GetName(long profileHandle);

    static {
        // Loaded at class initialization; if the library is missing, the first use of the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("WrapperUserProfile");
    }
}
