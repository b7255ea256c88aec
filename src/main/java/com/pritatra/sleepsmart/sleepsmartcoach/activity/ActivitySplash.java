/*
 * Shows a splash layout, then after 2 seconds opens the main screen or onboarding, depending on a
 * saved onboarding flag, and finishes itself. The delayed message is posted in onResume and
 * removed in onPause, so leaving during the wait cancels the navigation.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.crashlytics.android.Crashlytics;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;

import io.fabric.sdk.android.Fabric;

public class ActivitySplash extends Activity {

    /**
     * These message codes choose the target screen; any other code is ignored by the handler.
     */
    final int goMainMessage = 1;
    final int goOnboardingMessage = 2;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splashscreen);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Intent intent;
                if (msg.what == goMainMessage) {
                    intent = new Intent(getApplicationContext(), ActivityMain.class);

                } else if (msg.what == goOnboardingMessage) {
                    intent = new Intent(getApplicationContext(), ActivityOnboarding.class);

                } else {
                    return false;
                }
                // FLAG_ACTIVITY_CLEAR_TOP, then finish(), so Back does not return to the splash.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return false;
            }
        });

    }
    @Override
    protected void onResume () {
        super.onResume();
        // Runs on every resume, so returning to the splash screen schedules the delayed
        // navigation again.
        navigateNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen that is left opens nothing; onResume schedules the navigation again.
        handler.removeCallbacksAndMessages(null);
    }

    public void navigateNext() {
        AppPreferences pillowManager = AppPreferences.getInstance(getApplicationContext());
        // A finished onboarding leads to the main screen; otherwise onboarding is shown first.
        int message = pillowManager.isOnboardingFinished() ? goMainMessage : goOnboardingMessage;
        handler.sendEmptyMessageDelayed(message, 2000);
    }
}
