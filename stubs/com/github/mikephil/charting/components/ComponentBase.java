// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A part of a chart that can be switched off, with a text colour. */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
