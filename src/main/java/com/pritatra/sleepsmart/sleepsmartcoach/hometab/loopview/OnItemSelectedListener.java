package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

/**
 * Hears which item the wheel settled on.
 */
public interface OnItemSelectedListener {
    /**
     * Receives the index the wheel reports once a snap has finished.
     */
    void onItemSelected(int index);
}
