package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * True while a process of the package is visible to the user, so the app is in use; false
     * when it only runs in the background.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The list may be null, which counts as not running.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(packageName)) {
                // A lower importance is nearer the user, so foreground and visible processes pass.
                return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }
}
