// Stand-in for MPAndroidChart 3.0.x, which no registry serves here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;

/**
 * A chart with an x axis and a left and right y axis. It maps the visible x range and the y
 * range onto the content area and draws grid, data, axis lines, labels and legend.
 */
public abstract class BarLineChartBase<T extends ChartData> extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final RectF content = new RectF();

    private T data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private float visibleXRange = Float.MAX_VALUE;
    private float viewX = -Float.MAX_VALUE;

    protected float viewMin, viewMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(10 * density);
        // The right axis starts disabled here, while MPAndroidChart enables both y axes by
        // default; even when it is enabled, this stub draws only its line, with no labels or grid.
        axisRight.setEnabled(false);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Empties the chart; it shows its no-data text until data is set again. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** At most this many x units fill the width; the view then scrolls through moveViewToX. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    /** Puts the left edge of the visible range at x, as far as the data reaches. */
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    /** The charts take no gestures, so touch, drag and scale settings change nothing. */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Half the width that the data needs beside its outermost x values. */
    protected float xPadding() {
        return 0;
    }

    /** Whether the y range always includes 0, as bars grow from it. */
    protected boolean yFromZero() {
        return false;
    }

    protected abstract void drawData(Canvas canvas, RectF content);

    protected float px(float x) {
        return content.left + (x - viewMin) / (viewMax - viewMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    protected float dp(float value) {
        return value * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(noDataTextColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        computeRanges();
        computeContent();

        drawGrid(canvas);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas, content);
        canvas.restore();
        // No description text is ever drawn, although getDescription exists; MPAndroidChart draws
        // an enabled description in the bottom-right corner.
        drawAxes(canvas);
        drawLegend(canvas);
    }

    private void computeRanges() {
        float dataMin = data.getXMin() - xPadding();
        float dataMax = data.getXMax() + xPadding();
        float axisMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : dataMin;
        float axisMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : dataMax;
        if (axisMax - axisMin > visibleXRange) {
            viewMin = Math.max(axisMin, Math.min(viewX, axisMax - visibleXRange));
            viewMax = viewMin + visibleXRange;
        } else {
            viewMin = axisMin;
            viewMax = axisMax;
        }
        if (viewMax <= viewMin) viewMax = viewMin + 1;

        float low = data.getYMin(), high = data.getYMax();
        if (yFromZero()) {
            low = Math.min(low, 0);
            high = Math.max(high, 0);
        }
        float space = (high - low) * 0.1f;
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : (yFromZero() && low == 0 ? 0 : low - space);
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum() : high + space;
        if (yMax <= yMin) yMax = yMin + 1;
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private void computeContent() {
        float pad = dp(8);
        float textHeight = textPaint.getTextSize() * 1.6f;
        float left = pad, right = getWidth() - pad, top = pad, bottom = getHeight() - pad;
        if (showsLabels(axisLeft)) {
            float widest = 0;
            for (int i = 0; i < axisLeft.getLabelCount(); i++) {
                widest = Math.max(widest, textPaint.measureText(axisLeft.getFormattedLabel(yLabel(i))));
            }
            left += widest + dp(4);
        }
        if (legend.isEnabled()) bottom -= textHeight;
        if (showsLabels(xAxis)) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= textHeight;
            else top += textHeight;
        }
        content.set(left, top, right, bottom);
    }

    private float xLabel(int i) {
        // Labels sit at evenly spaced raw positions from viewMin to viewMax. With 5 labels over 10
        // to 69 they fall at 10, 24.75, 39.5, 54.25 and 69, while MPAndroidChart rounds the
        // interval to a tidy step.
        return viewMin + (viewMax - viewMin) * i / (xAxis.getLabelCount() - 1);
    }

    private float yLabel(int i) {
        return yMin + (yMax - yMin) * i / (axisLeft.getLabelCount() - 1);
    }

    private void gridPaint(AxisBase axis) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getGridColor());
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(axis.getGridDashPathEffect());
    }

    private void drawGrid(Canvas canvas) {
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            gridPaint(xAxis);
            for (int i = 0; i < xAxis.getLabelCount(); i++) {
                float x = px(xLabel(i));
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            gridPaint(axisLeft);
            for (int i = 0; i < axisLeft.getLabelCount(); i++) {
                float y = py(yLabel(i));
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        paint.setPathEffect(null);
        if (axisLeft.isEnabled() && axisLeft.isDrawZeroLineEnabled() && yMin < 0 && yMax > 0) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, py(0), content.right, py(0), paint);
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled()) {
            float y = bottom ? content.bottom : content.top;
            if (xAxis.isDrawAxisLineEnabled()) {
                paint.setColor(xAxis.getAxisLineColor());
                paint.setStrokeWidth(dp(xAxis.getAxisLineWidth()));
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                textPaint.setColor(xAxis.getTextColor());
                float baseline = bottom ? y + textPaint.getTextSize() * 1.2f : y - textPaint.getTextSize() * 0.4f;
                int count = xAxis.getLabelCount();
                for (int i = 0; i < count; i++) {
                    Paint.Align align = Paint.Align.CENTER;
                    if (xAxis.isAvoidFirstLastClippingEnabled() && i == 0) align = Paint.Align.LEFT;
                    if (xAxis.isAvoidFirstLastClippingEnabled() && i == count - 1) align = Paint.Align.RIGHT;
                    textPaint.setTextAlign(align);
                    canvas.drawText(xAxis.getFormattedLabel(xLabel(i)), px(xLabel(i)), baseline, textPaint);
                }
            }
        }
        if (axisLeft.isEnabled()) {
            if (axisLeft.isDrawAxisLineEnabled()) {
                paint.setColor(axisLeft.getAxisLineColor());
                paint.setStrokeWidth(dp(axisLeft.getAxisLineWidth()));
                canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                textPaint.setColor(axisLeft.getTextColor());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                for (int i = 0; i < axisLeft.getLabelCount(); i++) {
                    float y = py(yLabel(i)) + textPaint.getTextSize() / 3;
                    canvas.drawText(axisLeft.getFormattedLabel(yLabel(i)), content.left - dp(4), y, textPaint);
                }
            }
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            paint.setStrokeWidth(dp(axisRight.getAxisLineWidth()));
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        float size = dp(8);
        float x = content.left;
        float y = getHeight() - dp(8) - textPaint.getTextSize() * 0.5f;
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - size, x + size, y, paint);
            x += size + dp(4);
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + dp(12);
        }
    }
}
