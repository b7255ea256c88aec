/*
 * Custom view that draws a weekly bar chart of durations on a vertical scale from 3 to 12 hours.
 * Each bar spans the shortest to the longest value recorded in one Sunday-to-Saturday week.
 * Callers supply the entries with setData, pick total sleep time (mode 1) or pillow duration (mode
 * 2) with setMode, and set the bar colour resource with setChartBarColor before the view draws.
 * Every onDraw recomputes the layout and builds one date label per week column. It then draws the
 * grid, the ideal-sleep line read from app preferences, and the bars, in that order, because the
 * grid fills the column centres and text bounds that the later steps reuse.
 */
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
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthlyTimeBarChart extends View
{
    /**
     * One label for each hour line from 12 at the top down to 3 at the bottom, with "-" marking
     * the hours between.
     */
    private final String[] hourLabels = new String[]{"12 hrs", "-", "-", "9 hrs", "-", "-", "6 hrs", "-", "-", "3 hrs"};
    /**
     * Filled by computeDateLabels. It and barCenterX hold ten entries, so the data can span at
     * most ten week columns.
     */
    private String[] dateLabels = new String[10];

    private ArrayList<WrapperDailySleepData> mSleepData;

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect chartRect = new Rect();
    private Rect textRect = new Rect();
    private RectF barRect = new RectF();
    private Path path = new Path();
    /**
     * Radii for Path.addRoundRect as x,y pairs for the top-left, top-right, bottom-right and
     * bottom-left corners; updateCornerRadii rewrites them for each bar.
     */
    private float[] cornerRadii = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};

    private float[] barCenterX = new float[10];

    /**
     * Layout values recomputed at the start of every onDraw.
     */
    int chartWidth;
    int chartLeft;
    int chartRight;

    float barWidth;
    private int barCount;

    int chartHeight;
    int chartTop;
    int chartBottom;

    float hourHeight;

    private int mode = 0; //1 is sleeptime, 2 is pillowtime

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);

    private int barColor;

    public MonthlyTimeBarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaints();
    }


    //time in terms of millisecond
    private float computeBarY(long time, int chartTop, int chartBottom, float hourHeight)
    {
        // Only whole minutes count; seconds are dropped. Example: 7 h 30 min gives hr 7 and
        // deviation 0.5, so with hourHeight 100 the edge sits (7.5 - 3) × 100 = 450 px above
        // chartBottom. Values under 3 hours clamp to the bottom and values over 12 to the top.
        int hr = (int) (time / DateUtils.HOUR_IN_MILLIS);
        int min = (int) (time % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        float deviation = min/60f;
        if(hr < 3)      //below range
        {
            return chartBottom;
        }
        else if(hr + deviation > 12)  //above range
        {
            return chartTop;
        }
        else
        {
            return chartBottom - (hr+deviation-3f)*hourHeight;
        }
    }

    // counted with the year, so that January follows December
    private int getMonth(long time)
    {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(time);
        return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
    }

    /**
     * Fills dateLabels and returns their count, which becomes the number of bar columns. The list
     * must hold at least one entry, since the first and last dates are read, and must be ordered
     * by date, as the fragment's query returns it.
     */
    private int computeDateLabels(ArrayList<WrapperDailySleepData> sleepData)
    {
        int results = 0;
        long startDate = sleepData.get(0).getSDGDate();
        long endDate = sleepData.get(sleepData.size()-1).getSDGDate();

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(startDate);
        // The first column is labelled with day 1 of the start month, whatever weekday it is.
        // Counting then resumes from day 2, so a month starting on a Sunday is not labelled twice.
        cal.set(Calendar.DAY_OF_MONTH,1);   //set as first day of the month
        dateLabels[results] = dateFormat.format(cal.getTime());
        results++;
        cal.add(Calendar.DAY_OF_MONTH,1);

        Calendar endCal = Calendar.getInstance(Locale.getDefault());
        endCal.setTimeInMillis(endDate);
        int endYear = endCal.get(Calendar.YEAR);

        //walk day by day through the months of the data, labelling every Sunday
        for(int month = getMonth(startDate); month <= (getMonth(endDate)) && cal.get(Calendar.YEAR) <= endYear; month=getMonth(cal.getTimeInMillis()))
        {
            // The loop recomputes month from cal after every step, so the walk ends after the last
            // day of the end date's month.
            if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            {
                dateLabels[results] = dateFormat.format(cal.getTime());
                results++;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return results;
    }

    /**
     * Default white styles; setChartBarColor later replaces barPaint's colour.
     */
    private void initPaints()
    {
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 10));

        dashPaint.setAntiAlias(true);
        dashPaint.setDither(true);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes 25 px long with 10 px gaps, used for the week separators and the ideal line.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{25, 10}, 0));
        dashPaint.setStrokeWidth(1);


        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(.5f);

        barPaint.setColor(Color.WHITE);
        barPaint.setAlpha(200);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeWidth(1);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * Rounds a bar's ends, except where the bar is clamped against the chart's top or bottom edge;
     * those ends stay square. A bar no taller than half barWidth uses half its height as the
     * vertical radius: with barWidth 80 and a 30 px bar, the radii are 20 across and 15 down.
     */
    private void updateCornerRadii(float top, float bottom)
    {
        // Indices 0 to 3 are the top corners. The test works because computeBarY returns exactly
        // chartTop when it clamps.
        if(Math.round(top) == chartTop)
        {
            for (int i = 0; i < 4; i++) {
                cornerRadii[i] = 0;
            }
        }
        else
        {
            if((bottom - top) > 0.5f * barWidth)
            {
                for (int i = 0; i < 4; i++) {
                    cornerRadii[i] = 0.25f * barWidth;
                }
            }
            else
            {
                for (int i = 0; i < 2; i++) {
                    cornerRadii[i * 2] = 0.25f * barWidth;
                    cornerRadii[i * 2 + 1] = (bottom - top) / 2;
                }
            }
        }

        // Indices 4 to 7 are the bottom corners, squared when the bar was clamped to chartBottom.
        if(Math.round(bottom) == (chartBottom))
        {
            for (int i = 4; i < 8; i++) {
                cornerRadii[i] = 0;
            }
        }
        else
        {
            if((bottom - top) > 0.5f * barWidth)
            {
                for (int i = 4; i < 8; i++) {
                    cornerRadii[i] = 0.25f * barWidth;
                }
            }
            else
            {
                for (int i = 2; i < 4; i++) {
                    cornerRadii[i * 2] = 0.25f * barWidth;
                    cornerRadii[i * 2 + 1] = (bottom - top) / 2;
                }
            }
        }
    }

    /**
     * Groups the entries into weeks and draws one bar per week that has data, spanning that week's
     * smallest to largest value. Weeks without entries get no bar but still advance weekNum.
     */
    private void drawBars(Canvas c)
    {
        // Weeks run Sunday to Saturday, as the date labels do, whatever the user's locale.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTimeInMillis(mSleepData.get(0).getSDGDate());
        // WEEK_OF_MONTH is 1 for the week holding day 1, which matches column 0, labelled with the
        // month's first day; each later Sunday starts the next column.
        int weekNum = cal.get(Calendar.WEEK_OF_MONTH) - 1;
        // cal now marks the Saturday that closes this week, keeping the first entry's time of day;
        // any entry later than it belongs to a later week.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        // These start values make the first entry replace both; a week with a single entry yields
        // a zero-height bar.
        long max = -1;
        long min = Long.MAX_VALUE;

        for(WrapperDailySleepData sleepData : mSleepData)
        {
            if(sleepData.getSDGDate() > cal.getTimeInMillis())
            {
                //draw the bar in the week
                drawBar(c, weekNum, computeBarY(max, chartTop, chartBottom, hourHeight), computeBarY(min, chartTop, chartBottom, hourHeight));

                //move cal forward to the week of this entry
                while (sleepData.getSDGDate() > cal.getTimeInMillis()) {
                    // Stepping 7 days at a time skips weeks without entries, and weekNum follows
                    // so the next bar lands in the right column.
                    cal.add(Calendar.DAY_OF_MONTH, 7);
                    weekNum++;
                }
                // The new week starts from this entry's value alone.
                switch (mode) {
                    default:
                        max = 0;
                        min = 0;
                        break;
                    case 1:
                        max = sleepData.getSleepTimeTotal();
                        min = sleepData.getSleepTimeTotal();
                        break;
                    case 2:
                        max = sleepData.getPillowTimeDuration();
                        min = sleepData.getPillowTimeDuration();
                        break;
                }
            }
            else
            {
                // Modes other than 1 and 2 keep both values at 0, which computeBarY places at
                // chartBottom.
                switch (mode) {
                    default:
                        max = 0;
                        min = 0;
                        break;
                    case 1:
                        if(max < sleepData.getSleepTimeTotal()) max = sleepData.getSleepTimeTotal();
                        if(min > sleepData.getSleepTimeTotal()) min = sleepData.getSleepTimeTotal();
                        break;
                    case 2:
                        if(max < sleepData.getPillowTimeDuration()) max = sleepData.getPillowTimeDuration();
                        if(min > sleepData.getPillowTimeDuration()) min = sleepData.getPillowTimeDuration();
                        break;
                }
            }
        }

        // The last week is never closed inside the loop, so it is drawn here.
        drawBar(c, weekNum, computeBarY(max, chartTop, chartBottom, hourHeight), computeBarY(min, chartTop, chartBottom, hourHeight));
    }

    //draw bar based on the max and min value
    private void drawBar(Canvas c, int weekNum, float top, float bottom)
    {
        // path is shared with the grid and the ideal line, so it is cleared first.
        path.rewind();
        // The bar is half a column wide and centred on barCenterX, which drawGrid must already
        // have filled in this frame.
        barRect.set(barCenterX[weekNum]-0.25f*barWidth, top,
                barCenterX[weekNum]+0.25f*barWidth, bottom);

        updateCornerRadii(top,bottom);

        path.addRoundRect(barRect, cornerRadii, Path.Direction.CW);
        path.close();
        c.drawPath(path, barPaint);
    }


    private void drawIdealLine(Canvas c)
    {
        long time = AppPreferences.getInstance(getContext()).getIdealSleepAmount();

        int hr = (int) (time / DateUtils.HOUR_IN_MILLIS);
        int min = (int) (time % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS);
        float deviation = min/60f;

        // Outside 3 to 12 hours no line is drawn at all, unlike computeBarY, which clamps to an
        // edge.
        if(hr < 3 || hr + deviation > 12) return;

        path.rewind();
        // Same y mapping as computeBarY.
        path.moveTo(chartLeft,chartBottom-(hr+deviation-3)*hourHeight);
        path.lineTo(chartRight,chartBottom-(hr+deviation-3)*hourHeight);
        dashPaint.setColor(ContextCompat.getColor(getContext(), barColor));
        dashPaint.setStrokeWidth(2f);
        //draw the extra hint lines for identifying the ideal sleeptime

        path.moveTo(barCenterX[0]-textRect.width()/2f,c.getHeight()-3f-textRect.height()/2f);
        // The 70 px legend dash sits in the bottom strip, starting half a date label left of the
        // first column's centre; textRect still holds the last date label's bounds from drawGrid.
        path.lineTo(barCenterX[0]-textRect.width()/2f+70,c.getHeight()-3f-textRect.height()/2f);
        // Left alignment makes the legend text start just after the dash; onDraw resets the
        // alignment to RIGHT on the next frame.
        labelPaint.setTextAlign(Paint.Align.LEFT);

        c.drawPath(path, dashPaint);
        // back to the grid's thin white dashes for the next frame
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(1);

        c.drawText("Ideal Sleep Amount", barCenterX[0]-textRect.width()/2f+80, c.getHeight() - 3, labelPaint);
    }

    private void drawGrid(Canvas c)
    {
        for (int i = 0; i < 10; i++) {
            // Labels are right-aligned at the x equal to the width of "12 hrs" measured in onDraw,
            // one on each hour line from chartTop downward.
            c.drawText(hourLabels[i], textRect.width(), chartTop + i * hourHeight + textRect.height() / 2f, labelPaint);
        }

        chartRect.set(chartLeft, chartTop, chartRight, chartBottom);

        c.drawRect(chartRect, borderPaint);

        labelPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < barCount; i++)
        {
            // Columns split chartWidth equally; column i is centred half a width into its slot.
            barCenterX[i] = chartLeft + (i + 0.5f) * barWidth;
        }

        for (int i = 0; i < barCount; i++) {
            // Measures five characters, the length of an MM/dd label.
            labelPaint.getTextBounds(dateLabels[i], 0, 5, textRect);
            c.drawText(dateLabels[i], barCenterX[i], chartBottom + textRect.height() + 10, labelPaint);
        }

        path.rewind(); // the last frame's bar is still in the shared path
        // Dashed separators go only between columns; the border rectangle draws the outer edges.
        for (int i = 1; i < barCount; i++)
        {
            path.moveTo(chartLeft + i * barWidth, chartTop);
            path.lineTo(chartLeft + i * barWidth, chartBottom);
        }

        c.drawPath(path, dashPaint);

    }

    @Override
    protected void onDraw(Canvas c)
    {
        super.onDraw(c);

        int height = c.getHeight();
        int width = c.getWidth();

        Context context = getContext();

        // Leaves 12 dp above the chart, and 36 dp below it for the date labels and the legend.
        chartTop = DisplayUtils.dpToPx(context, 12);
        chartBottom = height - DisplayUtils.dpToPx(context, 36);
        chartHeight = chartBottom - chartTop;

        // Nine hour steps span 3 to 12 hours; for example, a 900 px chart gives 100 px per hour.
        hourHeight = (float) chartHeight / 9;

        labelPaint.setTextAlign(Paint.Align.RIGHT);

        labelPaint.getTextBounds(hourLabels[0], 0, hourLabels[0].length(), textRect);

        // These bounds of "12 hrs" are also used by drawGrid to place the hour labels before it
        // overwrites textRect with date label bounds.
        chartLeft = textRect.width() + DisplayUtils.dpToPx(context, 5);
        chartRight = width - DisplayUtils.dpToPx(context, 1);
        chartWidth = chartRight - chartLeft;

        // Recomputed every frame from mSleepData, so setData must be called before the view first
        // draws.
        barCount = computeDateLabels(mSleepData);
        barWidth = (float) chartWidth / barCount;

        // Order matters: drawGrid fills barCenterX and textRect, which drawIdealLine and drawBars
        // read.
        drawGrid(c);
        drawIdealLine(c);
        drawBars(c);
    }

    public void setData(ArrayList<WrapperDailySleepData> dailySleepData)
    {
        mSleepData = dailySleepData;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * The colour resource id is kept so the ideal line is drawn in the same colour as the bars.
     */
    public void setChartBarColor(int color)
    {
        barColor = color;
        barPaint.setColor(ContextCompat.getColor(getContext(), color));
        barPaint.setAlpha(200);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeWidth(1);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }
}
