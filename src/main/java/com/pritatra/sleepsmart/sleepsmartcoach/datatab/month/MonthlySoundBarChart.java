package com.pritatra.sleepsmart.sleepsmartcoach.datatab.month;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Monthly Sound Bar Chart widget for drawing a bar chart for the average daily sound.  The bar chart
 * displays 1 bar per week.  The bars draw the min to the max values for the week.
 */
public class MonthlySoundBarChart extends View {
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect plotRect = new Rect();
    private Rect textBounds = new Rect();
    private RectF barRect = new RectF();
    private Path barPath = new Path();
    private float[] cornerRadii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    int leftMargin;
    int rightEdge;
    int topY;
    int bottomY;
    int plotWidth;
    int plotHeight;
    float slotWidth;
    float pixelsPerUnit;
    private float[] barCenters = new float[10];
    /**
     * Five labels for 80 down to 0 dB, but drawAxes skips the last, so "0db" is never drawn.
     */
    private String[] yLabels = new String[]{"80db", "60db", "40db", "20db", "0db"};
    private String[] xLabels = new String[10];
    private String sampleLabel = "12 hrs";
    private ArrayList<WrapperDailySleepData> dailyData;
    /**
     * Bars come from this list while the weeks and labels come from dailyData, so both lists must
     * cover the same month.
     */
    private ArrayList<WrapperSoundData> soundData;
    private int labelCount;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);

    /**
     * Creates the chart and sets up its paints.
     */
    public MonthlySoundBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Scales the sound value so the value of 80 db is at the topY and 0 db is at the bottomY.
     * For values above 80 db, the value is capped to the top.
     */
    private float scaleToY(double decibelScore, int topY, int bottomY, float pixelsPerUnit) {
        // Clamp to the top
        if (decibelScore > 80d) {
            // Values above 80 dB pin to the top; negative values are not clamped and would fall
            // below bottomY.
            return topY;
        }
        // With 0 to 80 dB over the plot height, e.g. plotHeight 320 gives 4 px per dB, so 50 dB
        // lands 200 px above bottomY.
        return bottomY - (float) decibelScore * pixelsPerUnit;
    }

    /**
     * Returns the month of the calendar object using the user's locale to know what month is displayed.
     *
     * @param timeInMillis timestamp in milliseconds.
     * @return month associated with the timestamp, counted with its year so that January follows December.
     */
    private int getMonthOfMillis(long timeInMillis) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(timeInMillis);
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
    }

    /**
     * Fills in all the x labels.  Since the bars are weekly, all labels are filled regardless if there is data for
     * that week.
     */
    private int fillXLabels(ArrayList<WrapperDailySleepData> dailyData) {
        // The list must be non-empty and in date order; the first and last entries define the span
        // of weeks.
        long startTime = dailyData.get(0).getSDGDate();
        long endTime = dailyData.get(dailyData.size() - 1).getSDGDate();

        Calendar currentDate = Calendar.getInstance(Locale.getDefault());
        currentDate.setTimeInMillis(startTime);

        // First date is always the 1st of the month
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        // Slot 0 always starts on the 1st, even mid-week, so a partial first week still gets a
        // column.
        xLabels[0] = dateFormat.format(currentDate.getTime());
        currentDate.add(Calendar.DAY_OF_MONTH, 1);
        int month = getMonthOfMillis(startTime);
        int weekNum = 1;

        // Walks to the end of the last month, also across December into January.
        while (month <= getMonthOfMillis(endTime)) {
            // If it's Sunday, it starts a new week label.
            int dayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SUNDAY) {
                xLabels[weekNum] = dateFormat.format(currentDate.getTime());
                weekNum += 1;
            }
            // Increment to the next day
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
            month = getMonthOfMillis(currentDate.getTimeInMillis());
        }
        return weekNum;
    }

    /**
     * Initialize the styles for the chart.
     */
    private void initPaints() {
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 10));

        gridPaint.setAntiAlias(true);
        gridPaint.setDither(true);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{25, 10}, 0));
        gridPaint.setStrokeWidth(1f);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(0.5f);

        barPaint.setColor(ContextCompat.getColor(getContext(), R.color.sleepscore_line));
        // Alpha is set after setColor because setColor replaces the alpha channel too.
        barPaint.setAlpha(200);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeWidth(1f);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    public void setData(ArrayList<WrapperDailySleepData> dailyData, ArrayList<WrapperSoundData> soundData) {
        this.dailyData = dailyData;
        this.soundData = soundData;
    }

    /**
     * Updates the Path's corner radii depending on whether the bar touches the top or bottom of the plot.
     * An edge of the bar that touches the plot border keeps square corners.
     * If the vertical height of the bar is greater than half the slot width, the corners of that edge are rounded
     * evenly. Otherwise, the vertical radius is limited to half the bar height.
     */
    private void updateCornerRadii(float highScore, float lowScore) {
        // If the bar reaches the top of the plot, keep the top corners square.
        if (Math.round(highScore) == topY) {
            for (int i = 0; i < 4; i++) {
                cornerRadii[i] = 0;
            }
        } else {
            // Bar height in pixels, since louder values sit higher on screen and have smaller y
            // values.
            float scoreDiff = lowScore - highScore;
            if (scoreDiff > (0.5f * slotWidth)) {
                // If the score difference is greater than half the slot width, round the top corners evenly
                for (int i = 0; i < 4; i++) {
                    cornerRadii[i] = slotWidth * .25f;
                }
            } else {
                // Otherwise limit the vertical radius to half the bar height.
                for (int i = 0; i < 2; i++) {
                    // Horizontal radius is half the bar width; the vertical radius is capped at
                    // half the height so the curves cannot overlap.
                    cornerRadii[2 * i] = slotWidth * .25f;
                    cornerRadii[2 * i + 1] = scoreDiff / 2f;
                }
            }
        }

        // If the bar reaches the bottom of the plot, keep the bottom corners square.
        if (Math.round(lowScore) == bottomY) {
            for (int i = 4; i < 8; i++) {
                cornerRadii[i] = 0;
            }
        } else {
            float scoreDiff = lowScore - highScore;
            if (scoreDiff > (0.5f * slotWidth)) {
                // If the score difference is greater than half the slot width, round the bottom corners evenly
                for (int i = 4; i < 8; i++) {
                    cornerRadii[i] = slotWidth * .25f;
                }
            } else {
                // Otherwise limit the vertical radius to half the bar height.
                for (int i = 2; i < 4; i++) {
                    cornerRadii[2 * i] = slotWidth * .25f;
                    cornerRadii[2 * i + 1] = scoreDiff / 2f;
                }
            }
        }
    }

    /**
     * Draws the bar on the Canvas.
     */
    private void drawBar(Canvas c, int barIndex, float yTop, float yBottom) {
        // rewind clears the grid lines that drawAxes left in the shared path, so they are not
        // redrawn with the bar paint.
        barPath.rewind();
        barRect.set(barCenters[barIndex] - slotWidth * .25f, yTop,
                barCenters[barIndex] + slotWidth * .25f, yBottom);
        updateCornerRadii(yTop, yBottom);
        barPath.addRoundRect(barRect, cornerRadii, Path.Direction.CW);
        barPath.close();
        c.drawPath(barPath, barPaint);
    }

    /**
     * Draws the data as a bar chart with the week as the x label and the average daily sound level as the y label.
     */
    private void drawBars(Canvas c) {
        // The first set of data is contained in the first week.
        // The week ends on the Saturday of the first data point.
        // Weeks run Sunday to Saturday, as the x labels do, whatever the user's locale.
        Calendar weekCal = Calendar.getInstance(Locale.US);
        weekCal.setTimeInMillis(dailyData.get(0).getSDGDate());
        // Start at the week of the month - 1 and move forward until the week contains the first day.
        int x = weekCal.get(Calendar.WEEK_OF_MONTH) - 1;
        // Moves to the Saturday of the first day's week, which becomes the inclusive end of the
        // current bucket.
        weekCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

        // Moves forward whole weeks until the bucket holds the first day.
        while (this.dailyData.get(0).getSDGDate() > weekCal.getTimeInMillis()) {
            weekCal.add(Calendar.DAY_OF_MONTH, 7);
            x += 1;
        }

        double low = Double.MAX_VALUE;
        // Sentinels: low stays above high until a sound value is seen, and no bar is drawn then.
        double high = -1d;
        for (WrapperSoundData wsd : this.soundData) {
            // If the sound data is past the targeted week, draw the finished bar and move on.
            if (wsd.getSDGDate() > weekCal.getTimeInMillis()) {
                if (low <= high) drawBar(c, x, scaleToY(high, topY, bottomY, pixelsPerUnit), scaleToY(low, topY, bottomY, pixelsPerUnit));

                // Add weeks as needed.
                while (wsd.getSDGDate() > weekCal.getTimeInMillis()) {
                    weekCal.add(Calendar.DAY_OF_MONTH, 7);
                    x++;
                }
                // Reset the low and high value.
                low = wsd.getAverageSoundDecibel();
                high = wsd.getAverageSoundDecibel();
            } else {
                // Track the low and high values for the week.
                if (high < wsd.getAverageSoundDecibel()) {
                    high = wsd.getAverageSoundDecibel();
                }
                if (low > wsd.getAverageSoundDecibel()) {
                    low = wsd.getAverageSoundDecibel();
                }
            }

        }

        if (low <= high) drawBar(c, x, scaleToY(high, topY, bottomY, pixelsPerUnit), scaleToY(low, topY, bottomY, pixelsPerUnit));
    }

    /**
     * Draw the axes for the chart.  X axis is across the bottom for the column labels.  Y axis is along the left
     * side for the row labels.
     */
    private void drawAxes(Canvas c) {
        // Draw the y-labels
        for (int rowNum = 0; rowNum < yLabels.length - 1; rowNum++) {
            // Rows are 20 dB apart, so labels land on 80, 60, 40 and 20 dB; the x position reuses
            // the sample label width from onDraw.
            c.drawText(yLabels[rowNum], textBounds.width(), topY + rowNum * 20 * pixelsPerUnit + (textBounds.height() / 2f),
                    labelPaint);
        }

        // Draw the box around the graph
        plotRect.set(leftMargin, topY, rightEdge, bottomY);
        c.drawRect(plotRect, borderPaint);

        // Draw the x-labels
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // label the weeks from left to right
        for (int i = 0; i < labelCount; i++) {
            // Bar centres must be filled before drawBars, which is why drawAxes runs first in
            // onDraw.
            barCenters[i] = (leftMargin) + slotWidth * (i + 0.5f);
        }

        // Draw the column labels.
        for (int x = 0; x < labelCount; x++) {
            // Overwrites textBounds, so the y labels must be drawn before this loop.
            labelPaint.getTextBounds(xLabels[x], 0, 5, textBounds);
            c.drawText(xLabels[x], barCenters[x], c.getHeight() - 3, labelPaint);
        }

        // Draw vertical lines, on a path emptied of the last frame's bar.
        barPath.rewind();
        for (int x = 1; x < labelCount; x++) {
            barPath.moveTo(leftMargin + slotWidth * x, topY);
            barPath.lineTo(leftMargin + slotWidth * x, bottomY);
        }

        c.drawPath(barPath, gridPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = canvas.getHeight();
        int width = canvas.getWidth();
        Context context = getContext();

        // Leave room for the labels to be on the top and bottom of the chart
        topY = DisplayUtils.dpToPx(context, 12f);
        bottomY = height - DisplayUtils.dpToPx(context, 12f);
        plotHeight = bottomY - topY;
        // 80 units span the 0 to 80 dB range on the y axis.
        pixelsPerUnit = plotHeight / 80f;

        // To fit the labels, move over the plot.  A sample label is measured to leave room for the
        // y labels on the left.
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.getTextBounds(sampleLabel, 0, sampleLabel.length(), textBounds);
        leftMargin = textBounds.width() + DisplayUtils.dpToPx(context, 5f);
        rightEdge = width - DisplayUtils.dpToPx(context, 1f);
        plotWidth = rightEdge - leftMargin;

        labelCount = fillXLabels(dailyData);
        // Equal slots per week, e.g. a 300 px plot with 5 weeks gives 60 px slots and 30 px wide
        // bars.
        slotWidth = (plotWidth / (float) labelCount);

        drawAxes(canvas);
        drawBars(canvas);
    }
}
