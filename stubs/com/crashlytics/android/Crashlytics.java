// Stand-in for Crashlytics, the crash-reporting service, which can't be had here. It hands each
// log line on to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Logcat only here; Crashlytics also keeps each line for its crash reports.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
