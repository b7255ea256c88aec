/*
 * Draws one week of sleep motion scores as a line chart over Sunday-to-Saturday columns, with a
 * vertical axis that spans scores 40 to 100. setData stores the week start and the day records.
 * Each onDraw recomputes the chart box from the canvas size, draws the axes and labels, then joins
 * the points in list order with a filled dot at each and writes every score beside its point.
 * drawAxes must run before the points, because it fills the dayX column centres they use, and it
 * leaves the text paint centre-aligned for the score labels.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.week;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeeklyScoreLineChart extends View {

    int chartTop;
    int chartBottom;
    int chartHeight;
    int chartLeft;
    int chartRight;
    int chartWidth;
    float columnWidth;
    /**
     * Pixel height of one score point. chartHeight / 60 puts score 40 on chartBottom and score 100
     * on chartTop.
     */
    float pixelsPerPoint;
    private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // draws text
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // dashed stroke
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // draws sleep score line
    private Rect axisRect = new Rect(); // data plot area
    private Rect textBounds = new Rect();
    private Path scorePath = new Path();
    /**
     * Centre x of each day column, Sunday first; it is refilled by drawAxes on every draw.
     */
    private float[] dayX = new float[7];

    /**
     * Indexed 0 to 6 for the day labels. Each label needs at least one character, since only its
     * first character is measured.
     */
    String[] dayLabels = getResources().getStringArray(R.array.data_week_graph_x);
    String[] percentLabels = new String[]{"100%", "80%", "60%", "40%"};
    /**
     * Only entry 12 is used, measured over its first five characters to size the left margin. The
     * array therefore needs at least 13 entries, and that entry at least five characters.
     */
    String[] yLabels = getResources().getStringArray(R.array.data_week_graph_y);

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
    private Date date = new Date();

    private long weekStart;
    private ArrayList<WrapperDailySleepData> scores;

    public WeeklyScoreLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Scores below 40 are pinned to baseY, the chart bottom. Example: a chartHeight of 300 px
     * gives 5 px per point, so a score of 70 sits (70 - 40) * 5 = 150 px above baseY.
     */
    private float scoreToY(double score, int baseY, float pixelsPerPoint) {
        if (score < 40) {
            return baseY;
        } else {
            return baseY - ((float) score - 40f) * pixelsPerPoint;
        }
    }

    private void initPaints() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(DisplayUtils.textSizeToPx(getContext(), 10));

        gridPaint.setAntiAlias(true);
        gridPaint.setDither(true);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
        gridPaint.setStrokeWidth(1.5f);

        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.WHITE);
        axisPaint.setStrokeWidth(0.5f);

        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.sleepscore_line));
        linePaint.setAlpha(200);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 2f));
        linePaint.setStrokeJoin(Paint.Join.BEVEL);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
    }


    private void drawAxes(Canvas canvas) {

        // Draw percent labels on the vertical axis
        for (int index = 0; index < 4; ++index) {
            // The rows for 100%, 80%, 60% and 40% are 20 points apart, so index 3 falls on
            // chartBottom. The x is the width measured in onDraw, with the paint right-aligned
            // there, so the labels end just left of chartLeft.
            canvas.drawText(percentLabels[index],
                    textBounds.width(),
                    chartTop + index * 20 * pixelsPerPoint + textBounds.height() / 2f,
                    textPaint);
        }

        // Draw axis box
        axisRect.set(chartLeft, chartTop, chartRight, chartBottom);
        canvas.drawRect(axisRect, axisPaint);

        // The paint stays centred for the rest of the draw, including the score labels written in
        // onDraw.
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < 7; ++i) {
            dayX[i] = chartLeft + (i + 0.5f) * columnWidth;
        }

        // Draw day labels above axis
        for (int index = 0; index < 7; ++index) {
            // Only the first character's bounds are taken; their height lifts the label half a
            // line plus 6dp above the box.
            textPaint.getTextBounds(dayLabels[index], 0, 1, textBounds);
            canvas.drawText(dayLabels[index], dayX[index],
                    chartTop - textBounds.height() / 2 - DisplayUtils.dpToPx(getContext(), 6f),
                    textPaint);
        }

        // Draw date labels under axis
        for (int index = 0; index < 7; ++index) {
            // Each label adds 24 hours a day to weekStart and takes the day's noon, so in a week
            // with a daylight-saving change the dates stay on their days.
            date.setTime(weekStart + DateUtils.DAY_IN_MILLIS * index + 12 * DateUtils.HOUR_IN_MILLIS);
            textPaint.getTextBounds(dateFormat.format(date), 0, 5, textBounds);
            canvas.drawText(dateFormat.format(date),
                    dayX[index],
                    canvas.getHeight() - 3,
                    textPaint);
        }
    }

    /**
     * Returns the day column index of the day that contains timeStamp.
     */
    public int dayIndex(long timeStamp) {
        // The weekday follows the default time zone. Sunday maps to column 0 to match the order of
        // dayLabels.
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
     * count from. Each entry becomes one point, placed in its weekday's column.
     */
    public void setData(long weekStart, ArrayList<WrapperDailySleepData> data) {
        this.weekStart = weekStart;
        this.scores = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int height = canvas.getHeight();
        final int width = canvas.getWidth();
        Context context = getContext();

        // get top and bottom
        chartTop = DisplayUtils.dpToPx(context, 18f);
        chartBottom = height - DisplayUtils.dpToPx(context, 18f);
        chartHeight = chartBottom - chartTop;
        pixelsPerPoint = chartHeight / 60f; // 40...100

        // get chart left and right
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // These bounds stay in textBounds for drawAxes, which uses their width as the right edge
        // of the percent labels.
        textPaint.getTextBounds(yLabels[12], 0, 5, textBounds);
        chartLeft = textBounds.width() + DisplayUtils.dpToPx(context, 5f);
        chartRight = width - DisplayUtils.dpToPx(context, 1f);
        chartWidth = chartRight - chartLeft;
        columnWidth = (chartWidth / 7f);

        // draw axes
        drawAxes(canvas);

        // draw this week's scores
        int dayIndex = dayIndex(scores.get(0).getSDGDate());
        double score = scores.get(0).getSleepMotionScore();
        float scoreX = dayX[dayIndex];
        float scoreY = scoreToY(score, chartBottom, pixelsPerPoint);
        scorePath.rewind(); // the last frame's line goes
        scorePath.moveTo(scoreX, scoreY);

        // addCircle starts its own contour, so the moveTo after it brings the pen back to the
        // point's centre for the next segment.
        scorePath.addCircle(scoreX, scoreY, DisplayUtils.dpToPx(context, 3f), Path.Direction.CW);
        scorePath.moveTo(scoreX, scoreY);

        for (int i = 1; i < scores.size(); ++i) {
            dayIndex = dayIndex(scores.get(i).getSDGDate());
            score = scores.get(i).getSleepMotionScore();
            scoreX = dayX[dayIndex];
            scoreY = scoreToY(score, chartBottom, pixelsPerPoint);

            // Segments join the points in list order, not day order, so a list out of date order
            // draws lines back across columns.
            scorePath.lineTo(scoreX, scoreY);
            scorePath.addCircle(scoreX, scoreY, DisplayUtils.dpToPx(context, 3f), Path.Direction.CW);
            scorePath.moveTo(scoreX, scoreY);
        }
        // FILL_AND_STROKE fills the dot circles and strokes the joining segments at the 2dp width.
        canvas.drawPath(scorePath, linePaint);

        for (int i = 0; i < scores.size(); ++i) {
            dayIndex = dayIndex(scores.get(i).getSDGDate());
            score = scores.get(i).getSleepMotionScore();
            scoreX = dayX[dayIndex];
            scoreY = scoreToY(score, chartBottom, pixelsPerPoint);

            String scoreString;
            float stringY;
            // High scores plot near the top, so their text goes 6dp below the point to stay inside
            // the box; all other scores go 6dp above. Both branches print two decimals, e.g.
            // 72.456 becomes "72.46".
            if (score < 85) {
                scoreString = String.format(Locale.US, "%.2f", score);
                stringY = scoreY - DisplayUtils.dpToPx(context, 6f);
            } else {
                scoreString = String.format(Locale.US, "%.2f", score);
                stringY = scoreY + DisplayUtils.dpToPx(context, 6f);
            }
            canvas.drawText(scoreString,
                    scoreX,
                    stringY,
                    textPaint);
        }
    }
}
