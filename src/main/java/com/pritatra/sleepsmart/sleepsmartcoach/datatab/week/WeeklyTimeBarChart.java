/*
 * Draws one week of nightly periods as vertical bars in Sunday-to-Saturday columns. Time runs
 * downward from noon at the top, through midnight, to noon of the next day plus one extra hour.
 * setMode chooses sleep or pillow times, setData supplies the week start and records, and
 * setChartBarColor sets the bar colour. Each onDraw sizes the chart from the canvas, then draws
 * the axes, the dashed ideal bed and wake lines taken from preferences, and the bars on top of
 * them. A period that runs past the bottom noon hour is split, and its remainder is drawn from the
 * top of the next column.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.week;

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

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeeklyTimeBarChart extends View {

    int chartTop;
    int chartBottom;
    int chartHeight;
    int chartLeft;
    int chartRight;
    int chartWidth;
    float columnWidth;
    /**
     * Height of one of the 25 hour rows; the first row starts at noon.
     */
    float pixelsPerHour; // Only for vertical axis

    private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect axisRect = new Rect();
    private Rect textBounds = new Rect();
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Draws horizontal ideal sleep and wake time dotted lines
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF barRect = new RectF();
    private Path barPath = new Path();
    /**
     * Corner radii for Path.addRoundRect, as x,y pairs for top-left, top-right, bottom-right and
     * bottom-left. A setBarRadii method rewrites them before every drawBar.
     */
    private float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private float[] columnX = new float[7];

    private long weekStart;
    private ArrayList<WrapperDailySleepData> sleepData;

    String[] dayLabels = getResources().getStringArray(R.array.data_week_graph_x);
    /**
     * Needs at least 25 entries, one per hour row. Entry 12 also sizes the left margin.
     */
    String[] hourLabels = getResources().getStringArray(R.array.data_week_graph_y);

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
    private Date date = new Date();

    /**
     * A mode of 1 draws sleep times and 2 draws pillow times. Any other value leaves each bar's
     * start and end at 0.
     */
    private int mode = 0;

    public WeeklyTimeBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * timeStamp in epoch time in milliseconds. baseY and pixelsPerHour are in pixels.
     */
    private float hourToTopY(long timeStamp, int baseY, float pixelsPerHour) {
        int hour = hourOfDay(timeStamp);
        hour = (hour + 12) % 24;
        int minute = minuteOfHour(timeStamp);
        return baseY + (hour + minute / 60f) * pixelsPerHour;
    }

    private void initPaints() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DisplayUtils.textSizeToPx(getContext(), 10));

        gridPaint.setAntiAlias(true);
        gridPaint.setDither(true);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{25, 10}, 0));
        gridPaint.setStrokeWidth(1);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(0.5f);

        barPaint.setColor(Color.WHITE);
        barPaint.setAlpha(200);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeWidth(1);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    private void setBarRadiiSingle(float top, float bottom) {
        // A bar is half a column wide, so a quarter-column radius gives it round ends. A bar no
        // taller than its width keeps that x radius but takes half its height as the y radius, so
        // the corners never overlap. Example: a 40 px column with a 12 px bar gives radii of 10 by
        // 6.
        if ((bottom - top) > columnWidth * 0.5f) {
            for (int index = 0; index < 8; ++index) {
                cornerRadii[index] = columnWidth * 0.25f;
            }
        } else {
            for (int index = 0; index < 4; ++index) {
                cornerRadii[index * 2] = columnWidth * 0.25f;
                cornerRadii[index * 2 + 1] = (bottom - top) / 2f;
            }
        }
    }

    private void drawAxes(Canvas canvas) {

        // Draw the labels on the vertical axis
        for (int index = 0; index < 25; ++index) {
            // Each label is centred vertically in its row. The x is the right edge taken from the
            // bounds measured in onDraw, where the paint was set to right alignment.
            canvas.drawText(hourLabels[index],
                    textBounds.width(),
                    chartTop + (index + 0.5f) * pixelsPerHour + textBounds.height() / 2f,
                    textPaint);
        }

        // Draw axis box
        axisRect.set(chartLeft, chartTop, chartRight, chartBottom);
        canvas.drawRect(axisRect, axisPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < 7; ++i) {
            columnX[i] = chartLeft + (i + 0.5f) * columnWidth;
        }

        // day labels above axis
        for (int index = 0; index < 7; ++index) {
            // Only the first character is measured, to get the label's height.
            textPaint.getTextBounds(dayLabels[index], 0, 1, textBounds);
            canvas.drawText(dayLabels[index],
                    columnX[index],
                    chartTop - textBounds.height() / 2f,
                    textPaint);
        }

        // date labels under axis
        for (int index = 0; index < 7; ++index) {
            // the day's noon, on its date also across a daylight saving change
            date.setTime(weekStart + DateUtils.DAY_IN_MILLIS * index + 12 * DateUtils.HOUR_IN_MILLIS);
            textPaint.getTextBounds(dateFormat.format(date), 0, 5, textBounds);
            canvas.drawText(dateFormat.format(date),
                    columnX[index],
                    canvas.getHeight() - 3,
                    textPaint);
        }
    }

    // draws a single bar at given top and bottom
    private void drawBar(Canvas canvas, int dayIndex, float top, float bottom) {
        barPath.rewind();
        // The bar spans the middle half of its column.
        barRect.set(columnX[dayIndex] - columnWidth * 0.25f,
                top,
                columnX[dayIndex] + columnWidth * 0.25f,
                bottom);

        barPath.addRoundRect(barRect, cornerRadii, Path.Direction.CW);
        barPath.close();
        canvas.drawPath(barPath, barPaint);
    }

    /**
     * A sleep day runs from noon to noon: times before noon are moved back 12 hours before their
     * days are compared. Example: 23:00 Monday and 07:00 Tuesday (moved to 19:00 Monday) match.
     * Only the day of month is compared, not the month or the year.
     */
    private boolean isSameSleepDay(long timestamp1, long timestamp2) {
        Calendar day1 = Calendar.getInstance(Locale.getDefault());
        day1.setTimeInMillis(timestamp1);
        if (day1.get(Calendar.HOUR_OF_DAY) < 12) {
            day1.add(Calendar.HOUR, -12);
        }
        Calendar day2 = Calendar.getInstance(Locale.getDefault());
        day2.setTimeInMillis(timestamp2);
        if (day2.get(Calendar.HOUR_OF_DAY) < 12) {
            day2.add(Calendar.HOUR, -12);
        }
        return day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH);
    }

    // timeStamp in epoch time in milliseconds. baseY and pixelsPerHour are in pixels.
    private float hourToBottomY(long timeStamp, int baseY, float pixelsPerHour) {
        int hour = hourOfDay(timeStamp);
        if (hour <= 12) {
            hour = 13 - hour;
        } else {
            hour = 37 - hour;
        }
        int minute = minuteOfHour(timeStamp);
        return baseY - (hour - minute / 60f) * pixelsPerHour;
    }

    private int hourOfDay(long timeStamp) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(timeStamp);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    // Round only the top corners, for a bar that runs into the bottom of the chart
    private void setBarRadiiDouble(float top, float bottom) {
        // Indices 0 to 3 hold the top-left and top-right pairs. The same height test as in
        // setBarRadiiSingle keeps the y radius within the bar.
        if ((bottom - top) > columnWidth * 0.5f) {
            for (int index = 0; index < 4; ++index) {
                cornerRadii[index] = columnWidth * 0.25f;
            }
        } else {
            for (int index = 0; index < 2; ++index) {
                cornerRadii[index * 2] = columnWidth * 0.25f;
                cornerRadii[index * 2 + 1] = (bottom - top) / 2f;
            }
        }
        for (int i = 4; i < 8; ++i) {
            cornerRadii[i] = 0;
        }
    }

    // Round only the bottom corners, for a bar that starts at the top of the chart
    private void setBarRadiiMixed(float top, float bottom) {
        // Clears the top pairs. Indices 4 to 7 hold the bottom-right and bottom-left pairs, which
        // follow the same height rule.
        for (int i = 0; i < 4; ++i) {
            cornerRadii[i] = 0;
        }
        if ((bottom - top) > columnWidth * 0.5f) {
            for (int index = 4; index < 8; ++index) {
                cornerRadii[index] = columnWidth * 0.25f;
            }
        } else {
            for (int index = 2; index < 4; ++index) {
                cornerRadii[index * 2] = columnWidth * 0.25f;
                cornerRadii[index * 2 + 1] = (bottom - top) / 2f;
            }
        }
    }

    private void drawTimeLines(Canvas canvas) {
        AppPreferences appPrefs = AppPreferences.getInstance(getContext());
        // Both values are read as milliseconds: wakeTime counted from midnight, and
        // idealSleepAmount as a duration.
        long wakeTime = appPrefs.getWakeTime();
        long idealSleepAmount = appPrefs.getIdealSleepAmount();

        int wakeHour = (int) (wakeTime / DateUtils.HOUR_IN_MILLIS);
        float wakeMinute = ((wakeTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS) / 60f;

        // Uses the same row mapping as hourToBottomY, so a wake time in the noon hour is drawn in
        // the bottom row.
        if (wakeHour <= 12) {
            wakeHour = 13 - wakeHour;
        } else {
            wakeHour = 37 - wakeHour;
        }

        barPath.rewind();
        barPath.moveTo(chartLeft, chartBottom - pixelsPerHour * (wakeHour - wakeMinute));
        barPath.lineTo(chartRight, chartBottom - pixelsPerHour * (wakeHour - wakeMinute));
        long bedTime;
        // Bed time wraps back past midnight. Example: waking at 07:00 with 8 hours of sleep gives
        // 86,400,000 - (28,800,000 - 25,200,000) ms, which is 23:00. That maps to 37 - 23 = 14
        // rows above the bottom.
        if (idealSleepAmount <= wakeTime) {
            bedTime = wakeTime - idealSleepAmount;
        } else {
            bedTime = DateUtils.DAY_IN_MILLIS - (idealSleepAmount - wakeTime);
        }

        int bedTimeHour = (int) (bedTime / DateUtils.HOUR_IN_MILLIS);
        float bedTimeMinute = ((bedTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS) / 60f;

        if (bedTimeHour <= 12) {
            bedTimeHour = 13 - bedTimeHour;
        } else {
            bedTimeHour = 37 - bedTimeHour;
        }

        barPath.moveTo(chartLeft, chartBottom - pixelsPerHour * (bedTimeHour - bedTimeMinute));
        barPath.lineTo(chartRight, chartBottom - pixelsPerHour * (bedTimeHour - bedTimeMinute));

        // Both lines are drawn dashed in one path. drawBar rewinds barPath before each use, so the
        // path can be shared.
        canvas.drawPath(barPath, gridPaint);
    }

    private int minuteOfHour(long timeStamp) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(timeStamp);
        return cal.get(Calendar.MINUTE);
    }

    private void drawBars(Canvas canvas) {
        // Each record's column comes from its SDG date, not from its start time.
        for (WrapperDailySleepData data : sleepData) {
            float top;
            float bottom;
            long start = 0;
            long end = 0;
            switch (mode) {
                case 1:
                    start = data.getSleepTimeStart();
                    end = data.getSleepTimeEnd();
                    break;
                case 2:
                    start = data.getPillowTimeStart();
                    end = data.getPillowTimeEnd();
                    break;
            }
            if (isSameSleepDay(start, end)) {
                top = hourToTopY(start, chartTop, pixelsPerHour);
                bottom = hourToBottomY(end, chartBottom, pixelsPerHour);
                setBarRadiiSingle(top, bottom);
            } else if (hourOfDay(end) == 12) {
                top = hourToTopY(start, chartTop, pixelsPerHour);
                bottom = hourToBottomY(end, chartBottom, pixelsPerHour);
                setBarRadiiSingle(top, bottom);
            } else {
                // Sleep that runs past the chart's noon end is split: the first part runs to the
                // bottom, the rest starts at the top of the next day's column.
                top = hourToTopY(start, chartTop, pixelsPerHour);
                bottom = chartBottom;
                setBarRadiiDouble(top, bottom);
                drawBar(canvas, dayIndex(data.getSDGDate()), top, bottom);
                top = chartTop;
                // Saturday is the last column, so the part after noon has no column to go to and
                // is not drawn.
                if (dayIndex(data.getSDGDate()) == 6) {
                    continue;
                }
                // The top mapping measures the remainder down from chartTop in the next column.
                bottom = hourToTopY(end, chartTop, pixelsPerHour);
                setBarRadiiMixed(top, bottom);
                drawBar(canvas, dayIndex(data.getSDGDate()) + 1, top, bottom);
                continue;
            }
            drawBar(canvas, dayIndex(data.getSDGDate()), top, bottom);
        }
    }

    /**
     * The weekday follows the default time zone. Sunday maps to column 0 to match the order of
     * dayLabels.
     */
    public int dayIndex(long timeStamp) {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(timeStamp);
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return 7;
        }
    }


    /**
     * The data takes effect on the next onDraw. weekStart is the epoch millis the date labels
     * count from.
     */
    public void setData(long weekStart, ArrayList<WrapperDailySleepData> data) {
        this.weekStart = weekStart;
        this.sleepData = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();
        Context context = getContext();

        // set chart top and bottom
        chartTop = DisplayUtils.dpToPx(context, 12f);
        chartBottom = height - DisplayUtils.dpToPx(context, 12f);
        chartHeight = chartBottom - chartTop;
        // Noon to noon takes 24 rows; the 25th row holds end times that fall in the noon hour.
        pixelsPerHour = chartHeight / 25f; // 25 hour rows

        // set chart left and right
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.getTextBounds(hourLabels[12], 0, hourLabels[12].length(), textBounds);
        chartLeft = textBounds.width() + DisplayUtils.dpToPx(context, 5f);
        chartRight = width - DisplayUtils.dpToPx(context, 1f);
        chartWidth = chartRight - chartLeft;
        columnWidth = (chartWidth / 7f);

        // The order matters: drawAxes fills columnX, which drawBars reads, and the bars are
        // painted over the dashed lines.
        drawAxes(canvas);
        drawTimeLines(canvas);
        drawBars(canvas);
    }

    public void setChartBarColor(int color) {
        // color is a colour resource id. setColor also replaces the alpha, so the alpha of 200 is
        // set again after it.
        barPaint.setColor(ContextCompat.getColor(getContext(), color));
        barPaint.setAlpha(200);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeWidth(1);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * The mode takes effect on the next onDraw, when drawBars reads it for every record.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
