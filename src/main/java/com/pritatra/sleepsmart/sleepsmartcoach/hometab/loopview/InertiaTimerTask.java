package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

/**
 * Runs every 10 ms after a fling: moves the wheel by its velocity, which slows down each step,
 * and hands over to the snap once it is slow.
 */
final class InertiaTimerTask implements Runnable {
    private static final float MAX_VELOCITY = 2000F;
    private static final float DECELERATION = 20F;

    /**
     * MAX_VALUE marks the first run, which clamps the fling to ±2000 px/s.
     */
    private float velocity = Float.MAX_VALUE;
    private final float velocityY;
    private final LoopView loopView;

    InertiaTimerTask(LoopView loopView, float velocityY) {
        this.loopView = loopView;
        this.velocityY = velocityY;
    }

    @Override
    public void run() {
        if (velocity == Float.MAX_VALUE) {
            velocity = Math.max(-MAX_VELOCITY, Math.min(velocityY, MAX_VELOCITY));
        }
        if (Math.abs(velocity) <= DECELERATION) {
            loopView.stopScroll();
            loopView.handler.sendEmptyMessage(LoopViewHandler.WHAT_SMOOTH_SCROLL);
            return;
        }
        // A downward fling has a positive velocity and moves the wheel back towards its first item.
        loopView.scrollOffset -= (int) (velocity * 10F / 1000F);
        if (!loopView.circular) {
            float top = -loopView.middleIndex * loopView.itemHeight;
            float bottom = (loopView.items.size() - 1 - loopView.middleIndex) * loopView.itemHeight;
            // At either end the wheel is clamped and the velocity is set to 0, so the next run
            // hands over to the snap.
            if (loopView.scrollOffset <= top || loopView.scrollOffset >= bottom) {
                loopView.scrollOffset = (int) Math.max(top, Math.min(loopView.scrollOffset, bottom));
                velocity = 0;
            }
        }
        // 20 px/s less every 10 ms: from 2000 px/s the first step moves 20 px and the wheel stops
        // after about a second.
        velocity = velocity > 0 ? velocity - DECELERATION : velocity + DECELERATION;
        loopView.handler.sendEmptyMessage(LoopViewHandler.WHAT_INVALIDATE_LOOP_VIEW);
    }
}
