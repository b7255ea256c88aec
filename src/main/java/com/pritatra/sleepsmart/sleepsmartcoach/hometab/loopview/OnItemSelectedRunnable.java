package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

/**
 * Tells the listener which item the wheel settled on.
 */
final class OnItemSelectedRunnable implements Runnable {
    private final LoopView loopView;

    OnItemSelectedRunnable(LoopView loopView) {
        this.loopView = loopView;
    }

    @Override
    public void run() {
        // listener is used without a null check, so it must be set before this runs.
        loopView.listener.onItemSelected(loopView.getSelectedItem());
    }
}
