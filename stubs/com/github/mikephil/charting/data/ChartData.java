// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data sets of a chart, with the bounds of all their entries. */
public abstract class ChartData<T extends DataSet> {
    private final List<T> dataSets = new ArrayList<>();
    /**
     * This stub keeps one set of bounds across all data sets, unlike MPAndroidChart, which also
     * keeps separate y bounds for the left and right axes.
     */
    private float xMin, xMax, yMin, yMax;

    protected ChartData(T[] sets) {
        dataSets.addAll(Arrays.asList(sets));
        notifyDataChanged();
    }

    protected void addSet(T set) {
        dataSets.add(set);
        notifyDataChanged();
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(entry);
        notifyDataChanged();
    }

    /** Computes the bounds again after entries changed. */
    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) count += set.getEntryCount();
        return count;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
