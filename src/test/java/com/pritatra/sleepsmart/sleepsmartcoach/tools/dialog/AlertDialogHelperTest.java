/*
 * Checks that an AlertDialogHelper can show its alert again after the alert's own button closed
 * it. One helper is made on a plain AppCompatActivity, shown, closed by clicking alert_button_btn,
 * and shown a second time. The looper is idled after each step so that dismissing and showing
 * finish before the latest dialog is checked.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogHelperTest {

    /** Closed by its button, the same alert shows again. */
    @Test
    public void anAlertShowsAgainAfterItsButtonClosedIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialogHelper alert = new AlertDialogHelper(activity);
        alert.setTitle("Transfer failed");
        alert.show();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_btn).performClick();
        ShadowLooper.idleMainLooper();

        // The same helper instance is shown again rather than a new one being built.
        alert.show();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
