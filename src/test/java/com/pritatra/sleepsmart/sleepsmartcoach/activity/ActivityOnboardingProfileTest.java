/*
 * Checks the weight picker on the profile form: a tap opens the wheels, and a drag and submit
 * write both the shown text and a numeric tag before the picker is removed.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.pritatra.sleepsmart.sleepsmartcoach.PickerWheels;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityOnboardingProfileTest {

    @Test
    public void aWeightPickedOnTheWheelsComesBackIntoTheForm() {
        SleepDatabase.getInstance(RuntimeEnvironment.getApplication()).insertDefaultProfile("Mina", System.currentTimeMillis());
        ActivityOnboardingProfile profile = Robolectric.buildActivity(ActivityOnboardingProfile.class).setup().get();
        TextView weight = (TextView) profile.findViewById(R.id.setting_profile_weight_tv);

        weight.performClick();
        // Dragging the first wheel twelve items lands on 152 lbs; the tag carries the same value
        // as a Double, compared exactly.
        PickerWheels.drag((WheelView) profile.findViewById(R.id.options1), 12);
        profile.findViewById(R.id.pickerview_submit).performClick();

        assertEquals("152 lbs", weight.getText().toString());
        assertEquals(152.0, (Double) weight.getTag(), 0.0);
        // Submit removes the picker, so its view can no longer be found.
        assertNull(profile.findViewById(R.id.optionspicker));

        weight.performClick();
        // Moving the second wheel by one item changes the text from pounds to 60 kg.
        PickerWheels.drag((WheelView) profile.findViewById(R.id.options2), 1);
        profile.findViewById(R.id.pickerview_submit).performClick();
        assertEquals("60 kg", weight.getText().toString());
    }
}
