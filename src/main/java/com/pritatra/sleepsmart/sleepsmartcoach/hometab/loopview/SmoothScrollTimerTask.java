package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

/**
 * Runs every 10 ms: moves the wheel a tenth of the way left (at least a pixel) until it has
 * covered the offset, then reports the item it settled on.
 */
final class SmoothScrollTimerTask implements Runnable {
    private int remaining;
    private final LoopView loopView;

    SmoothScrollTimerTask(LoopView loopView, int offset) {
        this.loopView = loopView;
        this.remaining = offset;
    }

    @Override
    public void run() {
        if (remaining == 0) {
            loopView.stopScroll();
            loopView.handler.sendEmptyMessage(LoopViewHandler.WHAT_ITEM_SELECTED);
            return;
        }
        // 10% of what's left, truncated: 50 px moves 5, 4, 4, …; under 10 px it moves one pixel a
        // run and never passes 0.
        int step = (int) (remaining * 0.1F);
        if (step == 0) step = remaining < 0 ? -1 : 1;
        loopView.scrollOffset += step;
        remaining -= step;
        loopView.handler.sendEmptyMessage(LoopViewHandler.WHAT_INVALIDATE_LOOP_VIEW);
    }
}
