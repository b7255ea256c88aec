/*
 * Estimates today's sunrise and sunset for a stored location and picks a background drawable for
 * the current time of day. updateBackground stores today's date and time-zone offset in the
 * fields; the adjusted getters then turn that date into a day of the year. They run trigonometric
 * approximations of the equation of time, the solar declination and the hour angle, and shift the
 * result from UTC minutes to local minutes after midnight. setLocation must first be called with
 * non-null values, because the getters unbox latitude and longitude and throw NullPointerException
 * otherwise.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

import android.util.Log;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

import java.util.Calendar;
import java.util.TimeZone;

public class SunTimeCalculator {

    private static final SunTimeCalculator instance = new SunTimeCalculator();
    private Double latitude;
    private Double longitude;

    private int backgroundRes;
    private int year;
    private int month;
    private int day;
    private double timezoneOffset;

    private static boolean isLeapYear(int y) {
        // 1900 is not a leap year; 2000 is.
        return ((((y % 4 == 0) && (y % 100 != 0)) || (y % 400 == 0)));
    }

    private static int daysInMonth(int y, int m) {
        switch (m) {
            case 1:
                return 31; // jan
            case 2:
                return isLeapYear(y) ? 29 : 28; // feb
            case 3:
                return 31; // mar
            case 4:
                return 30; // apr
            case 5:
                return 31; // may
            case 6:
                return 30; // jun
            case 7:
                return 31; // jul
            case 8:
                return 31; // aug
            case 9:
                return 30; // sep
            case 10:
                return 31; // oct
            case 11:
                return 30; // nov
            case 12:
                return 31; // dec
        }
        // Months outside 1 to 12 count as 31 days.
        return 31;
    }

    /**
     * Days are counted from 1, so 1 March 2024 gives 31 + 29 + 1 = 61.
     */
    private static int dayOfYear(int y, int m, int d) {
        int doy = 0;
        for (int i = 1; i < m; i++) {
            doy += daysInMonth(y, i);
        }
        return doy + d;
    }

    private static double dayAngle(int day_nr) {
        // Angle in radians through the year, 0 on day 1, using 3.141592 for pi as the rest of the
        // class does.
        return ((2D * 3.141592) / 365D) * (day_nr - 1);
    }

    private static double fractionalDayAngle(int day_nr, int msm) {
        // Adds part of a day given as a whole number of hours, msm / 24.
        return ((2D * 3.141592) / 365D) * (day_nr - 1 + msm / 24D);
    }

    private double equationOfTime(double dayAngleRadians) {
        // The result is in minutes and is subtracted from the 720-minute midday term in the sunset
        // and sunrise formulas.
        return 229.18 * (0.000075 + 0.001868 * cos(dayAngleRadians) - 0.032077
                * sin(dayAngleRadians) - 0.014615 * cos(2D * dayAngleRadians)
                - 0.040849 * sin(2D * dayAngleRadians));
    }

    private double sunDeclination(double dayAngleRadians) {
        return (0.006918 - 0.399912 * cos(dayAngleRadians) + 0.070257
                * sin(dayAngleRadians) - 0.006758 * cos(2D * dayAngleRadians) + 0.000907
                * sin(2D * dayAngleRadians));
    }

    private double hourAngle(double latitude, double sunDeclinationRadians, int direction) {
        // acos returns NaN when its argument leaves [-1, 1], and that NaN carries through every
        // later sunrise, sunset and comparison.
        double temphourangle0 = acos(cos(toRadians(90.833))
                / (cos(toRadians(latitude)) * cos(sunDeclinationRadians)) - tan(toRadians(latitude)) * tan(sunDeclinationRadians));

        // The formulas take the angle negative at sunset (1) and positive at sunrise (0); any
        // other value gives 0.
        return direction == 1 ? -temphourangle0 : (direction == 0 ? temphourangle0 : 0D);
    }

    /**
     * Works in two passes. The first estimates the sunset hour from the day angle at the start of
     * the day and truncates it to whole hours; the second repeats the calculation with the day
     * angle at that hour. The result is in minutes after midnight UTC: 720, plus 4 minutes per
     * degree of west-positive longitude, plus 4 times the hour angle in degrees, minus the
     * equation of time.
     */
    private double sunsetMinutes(int dayNumber, double latitude, double longitude) {
        double dayAngleRadians0 = dayAngle(dayNumber);
        double equationOfTimeInMinutes0 = equationOfTime(dayAngleRadians0);
        double dayangle0 = fractionalDayAngle(dayNumber,
                (int) (((longitude - toDegrees(hourAngle(latitude, sunDeclination(dayAngleRadians0), 1)))
                        * 4D + 720D - equationOfTimeInMinutes0) / 60D));
        double equationOfTimeInMinutes = equationOfTime(dayangle0);
        return (longitude - toDegrees(hourAngle(latitude,
                sunDeclination(dayangle0), 1))) * 4D + 720D - equationOfTimeInMinutes;
    }

    private double sunriseMinutes(int dayNumber, double latitude, double longitude) {
        // The first estimate uses the day angle of dayNumber + 1, while the refined pass uses
        // dayNumber; here the positive hour angle is subtracted, which places the result before
        // the midday term.
        double dayAngleRadians0 = dayAngle(dayNumber + 1);
        double equationOfTimeInMinutes0 = equationOfTime(dayAngleRadians0);
        double dayangle0 = fractionalDayAngle(dayNumber,
                (int) (((longitude - toDegrees(hourAngle(latitude, sunDeclination(dayAngleRadians0), 0)))
                        * 4D + 720D - equationOfTimeInMinutes0) / 60D));
        double equationOfTimeInMinutes = equationOfTime(dayangle0);
        return (longitude - toDegrees(hourAngle(latitude,
                sunDeclination(dayangle0), 0))) * 4D + 720D - equationOfTimeInMinutes;
    }

    private double toRadians(double angle) {
        return (3.141592 * angle) / 180D;
    }

    private double toDegrees(double radians) {
        return (radians * 180D) / 3.141592;
    }

    private void logTime(double numberOfLocalMinutes) {
        // Splits minutes into whole hours, minutes and seconds with floor, so 1110.5 logs 18.0
        // Hour 30.0 Minute 30.0 Second and -30 logs -1.0 Hour 30.0 Minute 0.0 Second.
        double localHour = Math.floor(numberOfLocalMinutes / 60D);
        double localTimeRemainingPartInMinutes = (numberOfLocalMinutes / 60D - Math
                .floor(numberOfLocalMinutes / 60D)) * 60D;
        double localMinute = Math.floor(localTimeRemainingPartInMinutes);
        double localTimeRemainingInSeconds = (localTimeRemainingPartInMinutes - Math
                .floor(localTimeRemainingPartInMinutes)) * 60;
        double localSeconds = Math.floor(localTimeRemainingInSeconds);

        Log.v("", " " + localHour + " Hour " + localMinute + " Minute "
                + localSeconds + " Second");

    }

    private SunTimeCalculator() {
    }

    /**
     * Returns the single instance created when the class loads, so every caller shares the
     * location, date and background fields.
     */
    public static synchronized SunTimeCalculator getInstance() {
        return instance;
    }

    /**
     * A null latitude leaves hasLocation false; a null longitude throws NullPointerException when
     * it is unboxed for negation.
     */
    public void setLocation(Double latitude, Double longitude) {
        this.latitude = latitude;
        // The formulas take longitude west-positive; Location gives it east-positive.
        this.longitude = -longitude;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public boolean hasLocation() {
        return this.latitude != null && this.longitude != null;
    }

    public double getSunsetMinutesAdjusted() {
        // Uses the date last stored by updateBackground; before the first call it is year 0, month
        // 0, day 0, which gives day 0.
        int dayNumber = dayOfYear(this.year, this.month, this.day);
        double sunsetTemp = sunsetMinutes(dayNumber, this.latitude, this.longitude);
        // Subtracts the offset in hours converted to minutes, e.g. an offset of -5 adds 300
        // minutes.
        sunsetTemp = sunsetTemp - (this.timezoneOffset * 60D);
        logTime(sunsetTemp);
        return sunsetTemp;
    }

    public double getSunriseMinutesAdjusted() {
        int dayNumber = dayOfYear(this.year, this.month, this.day);
        double sunriseTemp = sunriseMinutes(dayNumber, this.latitude, this.longitude);
        sunriseTemp = sunriseTemp - (this.timezoneOffset * 60D);
        logTime(sunriseTemp);
        return sunriseTemp;
    }

    public void updateBackground() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(calendar.getTimeZone());
        int yearNow = calendar.get(Calendar.YEAR);
        int monthNow = calendar.get(Calendar.MONTH) + 1;
        int dayNow = calendar.get(Calendar.DAY_OF_MONTH);

        // Today's offset in hours, west-positive like the longitude; half-hour zones keep their half.
        double timezoneOffsetNow = -TimeZone.getDefault().getOffset(calendar.getTimeInMillis()) / 1000D / 60 / 60;
        this.year = yearNow;
        this.month = monthNow;
        this.day = dayNow;
        this.timezoneOffset = timezoneOffsetNow;

        // Local minutes after midnight, on the same scale as the adjusted sunrise and sunset.
        double time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        double sunset = getSunsetMinutesAdjusted();
        double sunrise = getSunriseMinutesAdjusted();
        // With sunrise 360 and sunset 1110: 18:00 (1080) lies within the hour before sunset and
        // gets concept1_4_background; 20:00 (1200) and 05:00 (300) get concept1_5_background;
        // 12:00 (720) falls through to background_1920_1080.
        if (!(time <= sunset - 60) || time < sunrise - 30) {
            if ((time > sunset - 60) && (time <= sunset + 30)) {
                backgroundRes = R.drawable.concept1_4_background;
                return;
            }
            if ((time > sunset + 30) || (time < sunrise - 30)) {
                backgroundRes = R.drawable.concept1_5_background;
                return;
            }
            // keeps the current background when the times cannot be compared
            if (!(time >= sunrise - 30)) {
                return;
            }
        }
        backgroundRes = R.drawable.background_1920_1080;
    }
}
