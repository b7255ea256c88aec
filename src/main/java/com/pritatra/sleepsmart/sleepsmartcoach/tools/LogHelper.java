/*
 * Sends every debug message to the Crashlytics log at Log.DEBUG priority, with the given tag.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogHelper {
    public static void debug(String tag, String message) {
        Crashlytics.log(Log.DEBUG, tag, message);
    }
}
