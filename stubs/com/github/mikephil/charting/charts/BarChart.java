// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/** Draws each entry as a bar centred on its x value, growing from 0. */
public class BarChart extends BarLineChartBase<BarData> {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPadding() {
        // Always pads half a bar on each side, which MPAndroidChart does only after
        // setFitBars(true); otherwise the library cuts its outer bars in half.
        return getData().getBarWidth() / 2;
    }

    @Override
    protected boolean yFromZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas, RectF content) {
        BarData data = getData();
        float half = data.getBarWidth() / 2;
        barPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            barPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float top = py(Math.max(e.getY(), 0));
                float bottom = py(Math.min(e.getY(), 0));
                canvas.drawRect(px(e.getX() - half), top, px(e.getX() + half), bottom, barPaint);
            }
        }
    }
}
