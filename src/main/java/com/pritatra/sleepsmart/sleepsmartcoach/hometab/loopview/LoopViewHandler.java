/*
 * Lets the scroll tasks, whatever thread they run on, ask for a redraw, the snap to an item or the
 * listener call, all carried out on the UI thread.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Carries the scroll tasks' requests from the scheduler thread to the UI thread.
 */
final class LoopViewHandler extends Handler {
    static final int WHAT_INVALIDATE_LOOP_VIEW = 1000;
    static final int WHAT_SMOOTH_SCROLL = 2000;
    static final int WHAT_ITEM_SELECTED = 3000;

    private final LoopView loopView;

    LoopViewHandler(LoopView loopView) {
        // Bound to the main looper whatever thread builds it, so handleMessage always runs on the
        // UI thread.
        super(Looper.getMainLooper());
        this.loopView = loopView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_INVALIDATE_LOOP_VIEW:
                loopView.invalidate();
                break;
            case WHAT_SMOOTH_SCROLL:
                // The inertia task sends this once the fling has slowed, so the wheel moves on to
                // its snap.
                loopView.startScroll(LoopView.ScrollType.FLING);
                break;
            case WHAT_ITEM_SELECTED:
                loopView.notifyListener();
                break;
        }
    }
}
