// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** The line data sets of a line chart. */
public class LineData extends ChartData<LineDataSet> {
    public LineData(ILineDataSet... dataSets) {
        super(java.util.Arrays.copyOf(dataSets, dataSets.length, LineDataSet[].class));
    }

    public void addDataSet(ILineDataSet dataSet) {
        addSet((LineDataSet) dataSet);
    }
}
