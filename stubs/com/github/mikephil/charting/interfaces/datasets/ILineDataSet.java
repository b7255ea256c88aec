// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.interfaces.datasets;

/** A data set that a line chart draws. */
public interface ILineDataSet {
}
