/*
 * Robolectric tests of the launcher screen's timed hand-off. No screen has started after one
 * second and one has started after two: onboarding until the onboardingFinished flag is set in the
 * SleepSmart preferences, and the main screen after that. Pausing and resuming inside the delay
 * still starts the next screen exactly once, and destroying the splash before the delay starts
 * nothing.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The app's start: the launcher screen, then onboarding for a new user or the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    /**
     * Builds a new splash and checks that nothing has started at one second but a screen has at
     * two, then returns that screen's class name.
     */
    private static String nextScreen() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theAppStartsWithOnboardingAndOnceOnboardedWithItsTabs() {
        assertEquals(ActivityOnboarding.class.getName(), nextScreen());
        // Committing the flag at once means the next splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SleepSmart", Context.MODE_PRIVATE)
                .edit().putBoolean("onboardingFinished", true).commit();
        assertEquals(ActivityMain.class.getName(), nextScreen());
        Robolectric.buildActivity(ActivityMain.class).setup();

        // Left and come back to within its two seconds, the splash screen opens the next one
        // once; backed out of, none.
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A pause and resume one second in must not leave two pending starts: after the delay one
        // start is recorded and a second query finds none.
        splash.pause().resume();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ActivityController<ActivitySplash> left = Robolectric.buildActivity(ActivitySplash.class).setup();
        // Destroyed before its delay ends, the splash starts nothing even after three seconds.
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
