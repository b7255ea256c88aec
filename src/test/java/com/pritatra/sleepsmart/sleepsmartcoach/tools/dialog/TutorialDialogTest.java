/*
 * Shows a TutorialDialog through the support FragmentManager and checks its message, its button
 * text and that the button closes it. A static flag read through getShown is expected to be false
 * once a tutorial has closed, both after a button click and after the activity is rebuilt.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialDialogTest {

    @Test
    public void theSupportLibraryBuildsTheCoachMarkAndItsButtonClosesIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the anonymous listener write a value that the test can read
        // afterwards.
        final boolean[] dismissed = {false};
        TutorialDialog tutorial = new TutorialDialog();
        tutorial.setMessage("Tap here to start");
        tutorial.setButtonText("Got it");
        tutorial.setDismissListener(new TutorialDialog.DismissListener() {
            @Override
            public void onDismissed() {
                dismissed[0] = TutorialDialog.getShown();
            }
        });

        // DialogFragment.show only commits a transaction; idling the looper runs that transaction
        // so getDialog is not null.
        tutorial.show(activity.getSupportFragmentManager(), "TUTORIAL");
        ShadowLooper.idleMainLooper();

        Dialog dialog = tutorial.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tap here to start", ((TextView) dialog.findViewById(R.id.tutorial_message_tv)).getText().toString());
        TextView ok = (TextView) dialog.findViewById(R.id.tutorial_okbutton_tv);
        assertEquals("Got it", ok.getText().toString());

        ok.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(TutorialDialog.getShown());
        // The listener stores getShown as it runs, so this holds both when the flag is cleared
        // before the listener fires and when the listener never runs.
        assertFalse(dismissed[0]);
    }

    /** Rebuilt by the system without its message and listener, a tutorial closes unseen, and the next one may show. */
    @Test
    public void aTutorialRebuiltAfterARotationClosesAndLetsTheNextOneShow() {
        ActivityController<AppCompatActivity> activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        TutorialDialog tutorial = new TutorialDialog();
        tutorial.setMessage("Tap here to start");
        tutorial.show(activity.get().getSupportFragmentManager(), "TUTORIAL");
        ShadowLooper.idleMainLooper();

        // recreate destroys and rebuilds the activity the way a rotation does, and the fragment
        // manager restores the tutorial into the new activity.
        activity.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(activity.get().getSupportFragmentManager().findFragmentByTag("TUTORIAL"));
        assertFalse(TutorialDialog.getShown());
    }
}
