package com.pritatra.sleepsmart.sleepsmartcoach;

import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.bigkoo.pickerview.lib.WheelView;

/** Moves a picker wheel the way a finger does. */
public final class PickerWheels {

    private PickerWheels() {
    }

    /** Drags the wheel up by the given number of rows (down when negative). */
    public static void drag(WheelView wheel, int rows) {
        // A row is taken as twice 18 sp: 108 px at a scaled density of 3.
        float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                wheel.getResources().getDisplayMetrics());
        long time = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // A move halfway before the lift, all with one down time, so the wheel sees a drag.
        wheel.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, 500 - rows * row / 2, 0));
        wheel.onTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 10, 500 - rows * row, 0));
    }
}
