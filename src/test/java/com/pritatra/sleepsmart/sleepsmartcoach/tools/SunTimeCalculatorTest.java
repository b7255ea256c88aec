package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunTimeCalculatorTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
    }

    /** Singapore, whose offset was 7:30 at the epoch and is 8 hours now, on 12 December. */
    @Test
    public void sunriseAndSunsetAreTheLocalTimes() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        SunTimeCalculator calculator = SunTimeCalculator.getInstance();
        calculator.setLocation(1.3521, 103.8198);
        calculator.updateBackground();
        set(calculator, "year", 2026);
        set(calculator, "month", 12);
        set(calculator, "day", 12);

        assertEquals(6 * 60 + 57, calculator.getSunriseMinutesAdjusted(), 3);
        assertEquals(18 * 60 + 59, calculator.getSunsetMinutesAdjusted(), 3);
    }

    private static void set(SunTimeCalculator calculator, String name, int value) throws Exception {
        Field field = SunTimeCalculator.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(calculator, value);
    }
}
