// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.components;

/** The row of colour swatches and data set labels below the chart. */
public class Legend extends ComponentBase {
}
