/*
 * Robolectric tests of the onboarding chat. A helper grants the location and phone-state
 * permissions, sets a device id, closes the permission dialog and sends a name through the chat's
 * input row, idling the main looper so the coach's lines appear. The name is then checked in the
 * preferences, the local database, the Firebase node keyed by the device id and the coach's
 * greeting. The search step is driven until the coach announces the found pillow. A separate test
 * checks that the permission dialog survives a recreate.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.StandInPillow;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityOnboardingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Permissions granted, the name typed and sent, as a new user does. */
    private ActivityOnboarding startWithTheName() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // This id becomes the key of the user's Firebase node, which the greeting test reads back.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        ActivityOnboarding onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the permission dialog, and its done button lets the chat go on.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_donebutton_tv).performClick();
        // Thirty seconds of looper time let the coach type its lines before the input row is used.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        // The input row holds the text field at position 0 and the send button at position 1.
        LinearLayout input = (LinearLayout) onboarding.findViewById(R.id.coach_userinput_container);
        ((EditText) input.getChildAt(0)).setText("Mina");
        ((Button) input.getChildAt(1)).performClick();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return onboarding;
    }

    /**
     * Scans every chat message and returns true if any has exactly this content; an empty chat
     * gives false.
     */
    private static boolean said(ActivityOnboarding onboarding, String line) {
        ChatAdapter chat = (ChatAdapter) ((ListView) onboarding.findViewById(R.id.coach_chatlist)).getAdapter();
        boolean said = false;
        for (int i = 0; i < chat.getCount(); i++) said |= line.equals(chat.getMessage(i).getContent());
        return said;
    }

    /** Rebuilt after a rotation, the permission dialog still shows its buttons. */
    @Test
    public void thePermissionDialogIsRebuiltAfterARotation() {
        ActivityController<ActivityOnboarding> onboarding = Robolectric.buildActivity(ActivityOnboarding.class).setup();
        ShadowLooper.idleMainLooper();
        // Recreating the activity acts as a rotation; the dialog shown afterwards must still have
        // its button text set.
        onboarding.recreate();
        ShadowLooper.idleMainLooper();
        TextView location = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.permission_locationbutton_tv);
        assertEquals(context.getString(R.string.dialog_permission_accesslocation), location.getText().toString());
    }

    @Test
    public void theNameTypedInTheChatIsKeptAndTheCoachGreetsWithIt() {
        ActivityOnboarding onboarding = startWithTheName();

        AppPreferences preferences = AppPreferences.getInstance(context);
        assertEquals("Mina", preferences.getUserName());
        // The pillow name comes from the typed name, so Mina gives Mina's Pillow.
        assertEquals("Mina's Pillow", preferences.getPillowName());
        assertEquals("Mina", SleepDatabase.getInstance(context).getLatestFirstName());
        assertEquals("Mina", FirebaseDatabase.getInstance().getReference().child("user/358240051111110/userName").getValue());
        // The expected greeting is the second line of the coach's array, with %s replaced by the
        // name.
        String greeting = context.getResources().getStringArray(R.array.onboarding_coach_2)[1].replace("%s", "Mina");
        assertEquals(true, said(onboarding, greeting));
    }

    @Test
    public void theSearchStepFindsThePillowAndConnectsIt() throws Exception {
        // The pillow is created but not paired, so the search step has to find it.
        StandInPillow pillow = new StandInPillow(context);
        ActivityOnboarding onboarding = startWithTheName();
        LinearLayout input = (LinearLayout) onboarding.findViewById(R.id.coach_userinput_container);
        // The input row's second child and then its first are tapped, each followed by time for
        // the coach's reply, to reach the search.
        input.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        input.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        // The pillow answers from its own thread, and the coach types each line in turn.
        String found = context.getResources().getStringArray(R.array.onboarding_coach_4_success)[0].replace("%s", "Mina");
        // Up to 300 rounds, each one second of looper time and 20 ms of real time, give the
        // pillow's thread room to answer; the loop stops as soon as the line appears.
        for (int i = 0; i < 300 && !said(onboarding, found); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(20);
        }
        assertEquals(true, said(onboarding, found));
        assertEquals(true, pillow.isConnected());
        // A successful connect stores the pillow's address as the last device.
        assertEquals(StandInPillow.ADDRESS, SleepDatabase.getInstance(context).getLastDeviceAddress());
    }
}
