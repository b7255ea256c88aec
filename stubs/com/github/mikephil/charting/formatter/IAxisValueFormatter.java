// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns an axis value into the text of its label. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
