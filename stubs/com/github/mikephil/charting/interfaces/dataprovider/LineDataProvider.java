// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.interfaces.dataprovider;

/** A chart that draws line data sets. */
public interface LineDataProvider {
}
