package com.pritatra.sleepsmart.sleepsmartcoach.tools;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts sizes given in dp or sp into pixels of the display.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // Truncated: 10.5 dp at density 1.5 is 15.75 px, returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** Height in pixels of a text size given in sp, such as a row of text. */
    public static int toPixels(Context context, float sp) {
        // Truncated like dpToPx; sp also follows the user's font scale.
        return (int) textSizeToPx(context, sp);
    }

    public static float textSizeToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }
}
