/*
 * Passes only the vertical fling speed from a gesture detector to the wheel's auto-scroll; the
 * horizontal speed is ignored.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling on the wheel into an inertia scroll.
 */
final class LoopViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final LoopView loopView;

    LoopViewGestureListener(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        loopView.startAutoScroll(velocityY);
        // Returning true marks the fling as consumed.
        return true;
    }
}
