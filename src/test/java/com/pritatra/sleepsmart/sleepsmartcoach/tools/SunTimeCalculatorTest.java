/*
 * Checks SunTimeCalculator's local sunrise and sunset times and its choice of background image, by
 * changing the JVM default time zone and the calculator's location. The calculator is a singleton
 * shared by every test, so each case sets its own location and zone. The @After method puts the
 * original default zone back for later tests. The calendar date is forced by writing the private
 * year, month and day fields through reflection.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import static org.junit.Assert.assertEquals;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunTimeCalculatorTest {

    /**
     * Captured when the instance is made, before a test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * On 12 December: Singapore, whose offset was 7:30 at the epoch and is 8 hours now, and
     * Kolkata, whose offset is 5:30.
     */
    @Test
    public void sunriseAndSunsetAreTheLocalTimes() throws Exception {
        assertSunTimes("Asia/Singapore", 1.3521, 103.8198, 6 * 60 + 57, 18 * 60 + 59);
        assertSunTimes("Asia/Kolkata", 22.5726, 88.3639, 6 * 60 + 6, 16 * 60 + 53);
    }

    /** On the equator, in a zone whose clock now shows 22:xx, then 02:xx: the night background. */
    @Test
    public void lateEveningAndEarlyMorningGetTheNightBackground() {
        SunTimeCalculator calculator = SunTimeCalculator.getInstance();
        for (int hour : new int[]{22, 2}) {
            // Picks the whole-hour offset that makes the local clock read the wanted hour now.
            // With UTC at 10:00, hour 22 gives offset 12, and hour 2 gives floorMod(-8, 24) = 16,
            // which is past 14 and so becomes -8.
            int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
            if (offset > 14) offset -= 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", offset)));
            // Placing the longitude at 15 degrees per hour of offset keeps local clock time close
            // to sun time on the equator.
            calculator.setLocation(0d, offset * 15d);
            calculator.updateBackground();
            assertEquals("at " + hour, R.drawable.concept1_5_background, calculator.getBackgroundRes());
        }
    }

    private static void assertSunTimes(String zone, double latitude, double longitude, int sunrise, int sunset) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        SunTimeCalculator calculator = SunTimeCalculator.getInstance();
        calculator.setLocation(latitude, longitude);
        // The fixed date is written after updateBackground, so whatever that call stores in year,
        // month and day is replaced before the getters are read.
        calculator.updateBackground();
        set(calculator, "year", 2026);
        set(calculator, "month", 12);
        set(calculator, "day", 12);

        // Both times are minutes after local midnight and may differ from the expected values by
        // up to 3 minutes.
        assertEquals(zone, sunrise, calculator.getSunriseMinutesAdjusted(), 3);
        assertEquals(zone, sunset, calculator.getSunsetMinutesAdjusted(), 3);
    }

    /**
     * Writes an int into a private field of SunTimeCalculator by name; a name that does not exist
     * throws NoSuchFieldException.
     */
    private static void set(SunTimeCalculator calculator, String name, int value) throws Exception {
        Field field = SunTimeCalculator.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(calculator, value);
    }
}
