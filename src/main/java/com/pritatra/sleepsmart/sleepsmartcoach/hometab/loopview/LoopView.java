/*
 * Shows a wheel-style picker of sleep statistics. At construction it reads up to five of the
 * newest sleep records from the local SQLite database and averages five measures into chart items.
 * Each item is drawn on a virtual half-cylinder: rows crossing the middle band are drawn full
 * width in the highlight style, and other rows are tapered, dimmed and squashed by the sine of
 * their angle. onMeasure derives the geometry through computeLayout, and onDraw turns scrollOffset
 * into a current index and per-row angles. Touch moves change scrollOffset directly; on release a
 * snapping task is scheduled every 10 ms on the view's single-thread scheduler and is handed the
 * view itself. selectedItem is updated as a side effect of drawing the row in the central band.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.loopview;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoopView extends View {

    // 数据
    ArrayList<ChartItem> items;
    // 显示中的数据
    HashMap<Integer, ChartItem> visibleItems;
    /**
     * Single worker thread for the scroll tasks. It is shut down on detach and replaced in
     * onAttachedToWindow, so it must not be cached elsewhere.
     */
    ScheduledExecutorService scheduler;
    /**
     * Handle of the scroll task started last. Every start path calls stopScroll first, so at most
     * one task is tracked here at a time.
     */
    private ScheduledFuture<?> scrollTask;

    private Paint bubblePaint;
    private Paint highlightPaint;
    private Paint labelPaint;
    private Paint subLabelPaint;
    private Paint accentPaint;
    private Paint clearTextPaint;
    private Paint clearStrokePaint;
    private Paint outlinePaint;

    /**
     * Also sets the step of the arc: half the circumference is split into visibleCount - 1 parts,
     * so the default 7 gives itemHeight = π·R/6.
     */
    int visibleCount; // 可见的个数
    int measuredHeight; // 视图高度
    private int paddingLeft; // 左内边距
    private int paddingRight; // 右内边距
    // 单个text的高度
    float itemHeight;
    // 半径
    float radius;
    // 可见弧长
    float arcLength;
    // 绘制区域宽度
    int drawWidth;
    // 顶端边界
    float topBound;
    // 底部边界
    float bottomBound;
    // 文字大小
    int textSizePx;
    // 当前的滚动偏移
    int scrollOffset;
    // 中间位置
    int middleIndex;
    // 滚动的目标偏移
    private int flingOffset;
    // 当前触摸的时间
    long lastTouchTime;
    // 是否循环
    boolean circular;
    private float lastTouchY;
    Handler handler;
    OnItemSelectedListener listener;
    int offsetSteps;
    int currentIndex;
    private GestureDetector gestureDetector;
    private Context context;
    /**
     * Shared scratch path: drawItem rewinds it for the column outline and again for the trend
     * line, so it holds no state between calls.
     */
    private Path path;
    /**
     * Set by setScaleX; nothing in the drawing code reads it.
     */
    private float scaleFactor;
    /**
     * Written by onDraw when a row is drawn inside the central band. It stays 0 until such a draw
     * happens.
     */
    private int selectedItem;
    /**
     * Converts 12 dp with the system display density once, when the class loads; at density 3 this
     * gives 36 px.
     */
    private static final int DEFAULT_TEXT_SIZE = (int) (12 * Resources.getSystem().getDisplayMetrics().density);
    /**
     * Reused by drawItem to measure the trend label height without allocating on each draw.
     */
    private Rect textBounds;

    public LoopView(Context context) {
        super(context);
        this.scaleFactor = 1.05F;
        // Each instance owns its own scheduler thread from the moment it is constructed.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.path = new Path();
        this.flingOffset = 0;
        this.lastTouchTime = 0L;
        this.textBounds = new Rect();
        init(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scaleFactor = 1.05F;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.path = new Path();
        this.flingOffset = 0;
        this.lastTouchTime = 0L;
        this.textBounds = new Rect();
        init(context, attrs);

    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scaleFactor = 1.05F;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.path = new Path();
        this.flingOffset = 0;
        this.lastTouchTime = 0L;
        this.textBounds = new Rect();
        init(context, attrs);
    }

    /**
     * Linear scan. drawItem calls it only after checking that the list is non-empty, so the
     * starting sentinel is never returned there.
     */
    private double findMax(ArrayList<Double> values) {
        // Starts below every value, so a list of only negative values returns the largest of them.
        double max = -Double.MAX_VALUE;
        for (double value : values) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    private double findMin(ArrayList<Double> values) {
        // Mirrors findMax: the start value lies above every finite value, so the first element
        // always replaces it.
        double min = Double.MAX_VALUE;
        for (double value : values) {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    private void init(Context context, AttributeSet attrs) {
        // With its own hardware layer, the CLEAR-mode paints erase only this view's pixels, so the
        // highlighted text and trend line appear as transparent cut-outs in the white column.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        this.context = context;
        handler = new LoopViewHandler(this);
        // The handler and the gesture listener both get this view, which lets them reach its
        // package-private fields.
        gestureDetector = new GestureDetector(context, new LoopViewGestureListener(this));
        // With long press off, a held finger still ends in the default branch of onTouchEvent and
        // is not used up as a long-press gesture.
        gestureDetector.setIsLongpressEnabled(false);

        textSizePx = DEFAULT_TEXT_SIZE;
        visibleCount = 7;
        circular = false;
        visibleItems = new HashMap<>();
        items = new ArrayList<>();
        scrollOffset = 0;
        // -1 marks the view as not yet measured; computeLayout sets the real middle index.
        middleIndex = -1;

        initPaints();
        // Runs the database queries on the constructing thread, so items are filled before the
        // first measure or draw.
        loadItems();

    }

    /**
     * Draw a chart item with the appropriate details and relative inset to the drawn column
     */
    private void drawItem(Canvas canvas, int index, float ax, float bx, float ay,
                          float dx, float cx, float cy,
                          Paint bubblePaint, Paint textPaint, Paint subTextPaint, Paint linePaint) {
        // Calculate relative column positioning
        float height = cy - ay;
        // Trims 3% of the row height from the top and the bottom, so neighbouring columns do not
        // touch.
        float topBottomPadding = 0.03F * height;
        // One tenth of the mean of the top edge (dx - ax) and bottom edge (cx - bx) widths. For
        // widths 900 and 800 this is (90 + 80) / 2 = 85: the title ends at centerX + 85 and the
        // value starts at centerX + 170.
        float paddingRight = ((dx - ax) / 10F + (cx - bx) / 10F) / 2F;
        float centerX = (ax + dx) / 2F;
        float centerY = (ay + cy) / 2F + height / 12F;
        float textPadding = DisplayUtils.dpToPx(getContext(), 2F);
        // The outline starts and ends mid-way along the top edge, not at a corner. All four
        // corners are then inner vertices that the CornerPathEffect can round.
        path.rewind();
        path.moveTo(centerX, ay + topBottomPadding);
        path.lineTo(dx, ay + topBottomPadding);
        path.lineTo(cx, cy - topBottomPadding);
        path.lineTo(bx, cy - topBottomPadding);
        path.lineTo(ax, ay + topBottomPadding);
        path.lineTo(centerX, ay + topBottomPadding);
        // Fill the shape
        canvas.drawPath(path, bubblePaint);
        // Draw the title text
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // The title is right-aligned and the value below is left-aligned, so both hang off the
        // same gap to the right of centre.
        canvas.drawText(visibleItems.get(index).title, centerX + paddingRight, centerY - textPadding, textPaint);
        // Draw the value text
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(visibleItems.get(index).value, centerX + 2 * paddingRight, centerY - textPadding, textPaint);
        // Draw the Trend label under the title text
        subTextPaint.getTextBounds("5 DAY TREND", 0, 11, textBounds);
        canvas.drawText(visibleItems.get(index).trendLabel, centerX + paddingRight, centerY + textBounds.height() + textPadding, subTextPaint);

        // Build the path describing the daily values and draw it
        if (visibleItems.get(index).values.size() > 0) {
            // Horizontal step between points. With paddingRight 85 and five values the step is 34,
            // so the points run from centerX + 170 to centerX + 306.
            float diff = 2 * paddingRight / visibleItems.get(index).values.size();
            double max = findMax(visibleItems.get(index).values);
            double min = findMin(visibleItems.get(index).values);
            // When every value is equal, max - min would be 0: the band is widened around them,
            // so the line runs flat through its middle.
            if (max == min) { max += 1; min -= 1; }
            path.rewind();
            // Maps a value into a band height/6 tall whose top sits height/10 below the text line;
            // max goes to the top and min to the bottom. With height 120 the band starts 12 px
            // down and spans 20 px, so a value at min lies 32 px below centerY - textPadding.
            path.moveTo(centerX + 2 * paddingRight, (float) (centerY - textPadding + height / 10F + height / 6F * (1 - ((visibleItems.get(index).values.get(0) - min) / (max - min)))));

            // Values are in query order, newest first, so the line reads from the newest record on
            // the left to the oldest on the right.
            for (int i = 1; i < visibleItems.get(index).values.size(); i++) {
                path.lineTo(centerX + 2 * paddingRight + i * diff, (float) (centerY - textPadding + height / 10F + height / 6F * (1 - ((visibleItems.get(index).values.get(i) - min) / (max - min)))));
            }

            canvas.drawPath(path, linePaint);
        }
    }

    private void initPaints() {
        // Column colour
        bubblePaint = new Paint();
        bubblePaint.setColor(Color.WHITE);
        // Alpha ranges over 0–255, so 100 makes the idle column about 40% opaque; the highlighted
        // column uses 200.
        bubblePaint.setAlpha(100);
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bubblePaint.setStrokeJoin(Paint.Join.BEVEL);
        // Title and value labels
        labelPaint = new Paint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAlpha(110);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 19));
        // Trend label
        subLabelPaint = new Paint();
        subLabelPaint.setColor(Color.WHITE);
        subLabelPaint.setAlpha(110);
        subLabelPaint.setAntiAlias(true);
        subLabelPaint.setTextAlign(Paint.Align.RIGHT);
        subLabelPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 10));
        // Highlighted column's colour
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAlpha(200);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.BEVEL);
        // Highlighted title and value labels
        accentPaint = new Paint();
        // Only paint whose colour comes from app resources, used for the highlighted title and
        // value.
        accentPaint.setColor(getResources().getColor(R.color.orange_maintheme));
        accentPaint.setAntiAlias(true);
        accentPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 22));
        // Highlighted trend label
        clearTextPaint = new Paint();
        clearTextPaint.setAlpha(255);
        clearTextPaint.setAntiAlias(true);
        // CLEAR mode ignores colour and erases what lies under the glyphs, punching the trend
        // label out of the highlighted column.
        clearTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearTextPaint.setTextAlign(Paint.Align.RIGHT);
        clearTextPaint.setTextSize(DisplayUtils.dpToPx(getContext(), 12));
        // Highlighted value line
        clearStrokePaint = new Paint();
        // Width is in dp converted to pixels; the stroke erases instead of painting because of the
        // CLEAR mode set below.
        clearStrokePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.5F));
        clearStrokePaint.setAlpha(255);
        clearStrokePaint.setAntiAlias(true);
        clearStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        clearStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        clearStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The 20 px corner radius softens the joints between the daily points of the line.
        clearStrokePaint.setPathEffect(new CornerPathEffect(20));
        // Value line
        outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1F));
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAlpha(110);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        // Same geometry as clearStrokePaint but draws translucent white, for the trend line of
        // rows outside the central band.
        outlinePaint.setPathEffect(new CornerPathEffect(20));


    }

    private void loadItems() {
        ArrayList<Double> sleepDurations = new ArrayList<>(5);
        ArrayList<Double> pillowTimes = new ArrayList<>(5);
        ArrayList<Double> soundLevels = new ArrayList<>(5);
        ArrayList<Double> sleepScores = new ArrayList<>(5);
        ArrayList<Double> sleepDebts = new ArrayList<>(5);

        ArrayList<Long> sleepDates = new ArrayList<>(5);
        ArrayList<Integer> sleepNumbers = new ArrayList<>(5);

        // Retrieve most recent 5 days worth of data from the DB
        SQLiteDatabase database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
        // Sorts newest first by date, then by record number within a date, and keeps at most five
        // rows, so every list below has 0 to 5 entries.
        Cursor cursor = database.rawQuery("SELECT PILLOW_TIME_DURATION,SLEEP_DURATION,SLEEP_MOTION_SCORE,SLEEP_BANK_DAILY,SDG_DATE,NUMBER FROM SLEEP_DATA_GENERAL ORDER BY SDG_DATE DESC, NUMBER DESC LIMIT 5", null);

        if (cursor.moveToFirst()) {
            do {
                // Whole hours plus the remaining minutes as a fraction of an hour
                pillowTimes.add((double) (cursor.getLong(0) / 60l / 60l / 1000l) + (double) (cursor.getLong(0) % (60l * 60l * 1000l) / 60l / 1000l / 60f));
                sleepDurations.add((double) (cursor.getLong(1) / 60l / 60l / 1000l) + (double) (cursor.getLong(1) % (60l * 60l * 1000l) / 60l / 1000l / 60f));
                // The motion score is used unchanged, not converted from milliseconds.
                sleepScores.add(cursor.getDouble(2));
                sleepDebts.add((double) (cursor.getLong(3) / 60l / 60l / 1000l) + (double) (cursor.getLong(3) % (60l * 60l * 1000l) / 60l / 1000l / 60f));

                // Date and record number are kept only to find the matching audio rows in the next
                // loop.
                sleepDates.add(cursor.getLong(4));
                sleepNumbers.add(cursor.getInt(5));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Retrieve the sound data matching those sleep records from the DB
        Cursor sleepCursor;
        for (int i = 0; i < sleepDates.size(); i++) {
            // Binds the values as strings. A record with no audio row adds nothing, so soundLevels
            // can hold fewer entries than there are records; only the first matching row is read.
            sleepCursor = database.rawQuery("SELECT AUDIO_AVG_DB_REPORTED FROM AUDIO_DATA WHERE AUDIO_DATE = ? AND SLEEP_DATA_GENERAL_NUMBER = ?", new String[]{String.valueOf(sleepDates.get(i)), String.valueOf(sleepNumbers.get(i))});
            if (sleepCursor.moveToFirst()) {
                soundLevels.add(sleepCursor.getDouble(0));
            }
            sleepCursor.close();
        }


        // Calculate the daily averages for the 5 days' worth of each parameter
        ChartItem newItem;
        // The five items are added in this order: score, debt, duration, pillow time, sound. With
        // five items middleIndex becomes 2, so sleep duration starts centred.
        if (sleepScores.size() > 0) {
            double total = 0;
            for (double d : sleepScores) {
                total += d;
            }
            total = total / sleepScores.size();
            // Locale.US fixes the decimal point: a mean of 82.35 prints as "82.4%". The count is
            // passed both as plural quantity and as format argument.
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_score), String.format(Locale.US, "%.1f%%", total), getResources().getQuantityString(R.plurals.decimal_day_trend, sleepScores.size(), sleepScores.size()), sleepScores);
        } else {
            // With no rows the empty list is still attached, and drawItem then skips the trend
            // line.
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_score), getResources().getString(R.string.no_data), getResources().getQuantityString(R.plurals.decimal_day_trend, 0, 0), sleepScores);
        }
        items.add(newItem);


        if (sleepDebts.size() > 0) {
            double total = 0;
            for (double d : sleepDebts) {
                total += d;
            }
            total = total / sleepDebts.size();
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_debt), String.format(context.getString(R.string.home_loopview_f_hrs), total), getResources().getQuantityString(R.plurals.decimal_day_trend, sleepScores.size(), sleepScores.size()), sleepDebts);
        } else {
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_debt), getResources().getString(R.string.no_data), getResources().getQuantityString(R.plurals.decimal_day_trend, 0, 0), sleepDebts);
        }
        items.add(newItem);

        if (sleepDurations.size() > 0) {
            double total = 0;
            for (double d : sleepDurations) {
                total += d;
            }
            total = total / sleepDurations.size();
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_duration), String.format(context.getString(R.string.home_loopview_f_hrs), total), getResources().getQuantityString(R.plurals.decimal_day_trend, sleepDurations.size(), sleepDurations.size()), sleepDurations);
        } else {
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sleep_duration), getResources().getString(R.string.no_data), getResources().getQuantityString(R.plurals.decimal_day_trend, 0, 0), sleepDurations);
        }
        items.add(newItem);

        if (pillowTimes.size() > 0) {
            double total = 0;
            for (double d : pillowTimes) {
                total += d;
            }
            total = total / pillowTimes.size();
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_pillowtime), String.format(context.getString(R.string.home_loopview_f_hrs), total), getResources().getQuantityString(R.plurals.decimal_day_trend, pillowTimes.size(), pillowTimes.size()), pillowTimes);
        } else {
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_pillowtime), getResources().getString(R.string.no_data), getResources().getQuantityString(R.plurals.decimal_day_trend, 0, 0), pillowTimes);
        }
        items.add(newItem);

        if (soundLevels.size() > 0) {
            double total = 0;
            for (double d : soundLevels) {
                total += d;
            }
            total = total / soundLevels.size();
            // The dB format string comes from resources but is applied with Locale.US.
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sound), String.format(Locale.US, context.getString(R.string.home_loopview_f_db), total), getResources().getQuantityString(R.plurals.decimal_day_trend, soundLevels.size(), soundLevels.size()), soundLevels);
        } else {
            newItem = new ChartItem(getResources().getString(R.string.home_loopview_sound), getResources().getString(R.string.no_data), getResources().getQuantityString(R.plurals.decimal_day_trend, 0, 0), soundLevels);
        }
        items.add(newItem);

    }


    private void computeLayout() {
        // Bails out before the data list exists; onDraw makes the same check.
        if (items == null) {
            return;
        }
        drawWidth = this.getMeasuredWidth();
        measuredHeight = this.getMeasuredHeight();
        // 确保组件大小不为0
        if (drawWidth == 0 || measuredHeight == 0) {
            return;
        }
        // 内边距
        paddingLeft = this.getPaddingLeft();
        paddingRight = this.getPaddingRight();
        // Left and right padding are removed from the width used for columns; the height keeps its
        // padding.
        drawWidth = drawWidth - paddingRight - paddingLeft;
        //半径
        radius = measuredHeight / 2f;
        //周长 = 2 * PI * R  / 2
        arcLength = (float) (radius * Math.PI);
        // 单个item的高度
        itemHeight = arcLength / (visibleCount - 1);
        // 顶端边界
        topBound = (measuredHeight - itemHeight) / 2;
        // 底部边界
        bottomBound = (measuredHeight + itemHeight) / 2;
        // 初始状态的偏移位置
        middleIndex = (items.size() - 1) / 2;
        currentIndex = middleIndex;

        // The corner radius scales with the row height: 15% of 157.1 is about 23.6 px.
        bubblePaint.setPathEffect(new CornerPathEffect(itemHeight * 0.15f));
        highlightPaint.setPathEffect(new CornerPathEffect(itemHeight * 0.15f));
    }

    /**
     * 通知UI，当前选中了第几个条目
     */
    protected final void notifyListener() {
        // Without a listener nothing is posted. Otherwise the runnable runs on the UI thread 200
        // ms later.
        if (this.listener != null) {
            this.postDelayed(new OnItemSelectedRunnable(this), 200L);
        }
    }

    /**
     * 自动滚动和缓动处理
     *
     * @param ydiff 滚动速度
     */
    protected final void startAutoScroll(float ydiff) {
        // Cancels any running task, then runs the inertia task at once and again 10 ms after each
        // run, until it is cancelled.
        this.stopScroll();
        this.scrollTask = this.scheduler.scheduleWithFixedDelay(new InertiaTimerTask(this, ydiff), 0L, 10L, TimeUnit.MILLISECONDS);
    }

    void startScroll(ScrollType scrollType) {
        this.stopScroll();
        if (scrollType == ScrollType.FLING || scrollType == ScrollType.DAGGLE) {
            // Reduces scrollOffset to its remainder in [0, itemHeight), including for negative
            // offsets. With itemHeight 157.1, an offset of -50 gives (-50 + 157.1) % 157.1 → 107.
            this.flingOffset = (int) ((this.scrollOffset % itemHeight + itemHeight) % itemHeight);

            // Snaps to the nearer row boundary. A remainder of 107 (> 78.5) becomes +50 and moves
            // forward; a remainder of 30 becomes -30 and moves back. A CLICK keeps the offset set
            // in onTouchEvent.
            this.flingOffset = this.flingOffset > this.itemHeight / 2.0F ? (int) (this.itemHeight - (float) this.flingOffset) : -this.flingOffset;
        }

        this.scrollTask = this.scheduler.scheduleWithFixedDelay(new SmoothScrollTimerTask(this, this.flingOffset), 0L, 10L, TimeUnit.MILLISECONDS);
    }

    public void stopScroll() {
        // cancel(true) interrupts a running run, and clearing the field lets a later call skip the
        // check.
        if (this.scrollTask != null && !this.scrollTask.isCancelled()) {
            this.scrollTask.cancel(true);
            this.scrollTask = null;
        }
    }

    public final int getSelectedItem() {
        return selectedItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 数据尚未加载时跳过
        if (items == null) {
            return;
        }

        // invalidate() 调用时，要计算出偏移的步数
        // 和当前新的下标索引位置
        offsetSteps = (int) (scrollOffset / itemHeight);
        // The modulo keeps the step count within one lap of the list before clamping or wrapping.
        currentIndex = middleIndex + (offsetSteps % items.size());
        if (!circular) {
            if (currentIndex < 0) {
                // 往下拉
                currentIndex = 0;
            }
            if (currentIndex > items.size() - 1) {
                // 往上拉
                currentIndex = items.size() - 1;
            }
        } else {
            // 设置循环
            if (currentIndex < 0) {
                // Wraps around: with five items, -1 becomes 4.
                currentIndex = items.size() + currentIndex;
            }
            if (currentIndex > items.size() - 1) {
                currentIndex = currentIndex - items.size();
            }
        }
        // 得到余数，这个数是小于一个item高度的
        int remainder = (int) (scrollOffset % itemHeight);

        // 更新可见的Text数据
        for (int i = 0; i < visibleCount; i++) {
            // Visible row visibleCount/2 (row 3 of 7) shows currentIndex, and the others are its
            // neighbours. With currentIndex 4, rows 0–6 map to indices 1–7, and 5–7 fall outside
            // five items.
            int index = currentIndex - (visibleCount / 2 - i);
            if (!circular) {
                // 不是循环状态
                if (index < 0 || index > items.size() - 1) {
                    // Placeholder rows are marked empty and skipped by the drawing loop, so the
                    // wheel shows gaps past its ends when it does not loop.
                    this.visibleItems.put(i, new ChartItem());
                    continue;
                }
            } else {
                // 是循环状态
                while (index < 0) {
                    index = index + items.size();
                }
                while (index > items.size() - 1) {
                    index = index - items.size();
                }
            }
            // The same ChartItem objects are stored, so the indexOf lookup below finds them by
            // identity.
            visibleItems.put(i, items.get(index));
        }

        // 根据View的大小和偏移量重新绘制
        for (int i = 0; i < visibleCount; i++) {
            // Each row saves the canvas so its translate, scale and clips do not leak into the
            // next row.
            canvas.save();
            // item的原始位置
            double itemHeightOri = itemHeight * i - remainder;
            // Math.PI = 180度
            double radian = (Math.PI * itemHeightOri) / arcLength;
            if (radian >= Math.PI || radian <= 0 || this.visibleItems.get(i).empty) {
                // 弧度大于180度的,跳过,小于0度的跳过
                canvas.restore();
                continue;
            }
            // 偏移量，考虑弧形真正显示的高度,弧长
            float translateY = (float) (radius - (Math.cos(radian) * radius));

            // 根据偏移量逆向得到原图切片位置,取得当前View下标索引开始到结束的位置区域
            int top = (int) Math.round(translateY - (Math.sin(radian) * itemHeight / 2));
            int bottom = (int) Math.round(translateY + (Math.sin(radian) * itemHeight / 2));

            // Side insets grow as the row's edge angle moves away from π/2, so rows near the top
            // and bottom become narrower trapezoids. The upper edge uses the angle minus half a
            // row, and the lower edge the angle plus half a row.
            double left = Math.tan(Math.toRadians(10)) * (1 - Math.sin(radian - (itemHeight / 2 * Math.PI) / arcLength));

            double right = Math.tan(Math.toRadians(10)) * (1 - Math.sin(radian + (itemHeight / 2 * Math.PI) / arcLength)) / 2;

            float xLeft = (float) (left / 2.0) * drawWidth;
            float xRight = (float) right * drawWidth;
            // 将画布的像素区域，在Y轴方向上缩放sin(radian)倍
            canvas.translate(0, translateY);
            canvas.scale(1, (float) Math.sin(radian));

            // item完全在顶端边界之上的
            if ((top < topBound && bottom < topBound)) {

                float ax = paddingLeft + xLeft;
                float bx = paddingLeft + xRight;
                float ay = -itemHeight / 2F;
                float dx = paddingLeft + drawWidth - xLeft;
                float cx = paddingLeft + drawWidth - xRight;
                float cy = itemHeight / 2F;

                // Rows wholly above the band get the tapered column and the dim paints.
                drawItem(canvas, i, ax, bx, ay, dx, cx, cy, this.bubblePaint, this.labelPaint, this.subLabelPaint, this.outlinePaint);
            }

            // item内容被截取项之上的
            else if (top < topBound && bottom > topBound) {

                float ax = paddingLeft + xLeft;
                float bx = paddingLeft + xRight;
                float ay = -itemHeight / 2F;
                float dx = paddingLeft + drawWidth - xLeft;
                float cx = paddingLeft + drawWidth - xRight;
                float cy = itemHeight / 2F;

                // 完整绘制
                canvas.save();
                // 绘制区域
                canvas.clipRect(0, -itemHeight / 2F, drawWidth, topBound - translateY);
                drawItem(canvas, i, ax, bx, ay, dx, cx,
                        cy, this.bubblePaint, this.labelPaint, this.subLabelPaint, this.outlinePaint);
                canvas.restore();
                // 剪切绘制
                canvas.clipRect(0, topBound - translateY, drawWidth, itemHeight / 2F);

                // Equal ax/bx and dx/cx give a plain rectangle across the full width, with the
                // CLEAR paints for the cut-out text and line.
                drawItem(canvas, i, paddingLeft, paddingLeft, -itemHeight / 2F, paddingLeft + drawWidth,
                        paddingLeft + drawWidth, itemHeight / 2f, this.highlightPaint, this.accentPaint,
                        this.clearTextPaint, clearStrokePaint);

            }
            // item在完整绘区域之内的
            else if (top >= topBound && bottom <= bottomBound) {

                drawItem(canvas, i, paddingLeft, paddingLeft, -itemHeight / 2F, paddingLeft + drawWidth,
                        paddingLeft + drawWidth, itemHeight / 2f, this.highlightPaint, accentPaint,
                        clearTextPaint, this.clearStrokePaint);

                // Central-band rows are never placeholders (those were skipped above), so indexOf
                // finds the item's position in the data list.
                this.selectedItem = this.items.indexOf(this.visibleItems.get(i));


            }
            // item内容被截取项之下的
            else if (top < bottomBound && bottom > bottomBound) {
                // 剪切绘制
                canvas.save();
                // 绘制区域
                canvas.clipRect(0, -itemHeight / 2, drawWidth, bottomBound - translateY);
                drawItem(canvas, i, paddingLeft, paddingLeft, -itemHeight / 2F, paddingLeft + drawWidth,
                        paddingLeft + drawWidth, itemHeight / 2f, this.highlightPaint, accentPaint,
                        clearTextPaint, this.clearStrokePaint);
                canvas.restore();
                // 完整绘制
                canvas.clipRect(0, bottomBound - translateY, drawWidth, itemHeight / 2);

                float ax = paddingLeft + xLeft;
                float bx = paddingLeft + xRight;
                float ay = -itemHeight / 2F;
                float dx = paddingLeft + drawWidth - xLeft;
                float cx = paddingLeft + drawWidth - xRight;
                float cy = itemHeight / 2F;


                drawItem(canvas, i, ax, bx, ay, dx, cx, cy, this.bubblePaint, this.labelPaint, this.subLabelPaint, this.outlinePaint);

            }
            // item超出最底部的
            else if (top > bottomBound && bottom > bottomBound) {

                float ax = paddingLeft + xLeft;
                float bx = paddingLeft + xRight;
                float ay = -itemHeight / 2F;
                float dx = paddingLeft + drawWidth - xLeft;
                float cx = paddingLeft + drawWidth - xRight;
                float cy = itemHeight / 2F;

                // Rows wholly below the band mirror the rows above it.
                drawItem(canvas, i, ax, bx, ay, dx, cx, cy, this.bubblePaint, this.labelPaint, this.subLabelPaint, this.outlinePaint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so the measured size is available to computeLayout.
        computeLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; its result decides below whether the release is
        // handled here.
        boolean scroller = gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 点击时间
                lastTouchTime = System.currentTimeMillis();
                // 停止滚动
                this.stopScroll();
                // Raw screen coordinates are used, so a moving parent does not distort the drag
                // distance.
                lastTouchY = event.getRawY();
                // 取消父View的事件接收,让滚动事件与父View分离
                if (getParent() != null)
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // 触摸滚动
                final float dy = lastTouchY - event.getRawY();
                lastTouchY = event.getRawY();
                // Compound assignment narrows the float sum back to int, so fractional pixels are
                // dropped on each move.
                this.scrollOffset += dy;
                // 非设置循环的情况
                if (!circular) {
                    // Limits scrolling so the first and last items can reach the centre but not
                    // pass it; with five items and itemHeight 157.1 the range is about ±314 px,
                    // two rows each way.
                    float top = -middleIndex * itemHeight;

                    float bottom = (items.size() - 1 - middleIndex) * itemHeight;

                    if (scrollOffset < top)
                        // 到顶
                        this.scrollOffset = (int) top;
                    else if (scrollOffset > bottom)
                        // 到底
                        this.scrollOffset = (int) bottom;
                }
                break;
            default:
                // Covers release and every other action the detector did not consume.
                if (!scroller) {
                    float y = event.getY();
                    // Turns the tap's y into arc distance from the top. With R = 300, y = 300
                    // gives acos(0)·300 ≈ 471.2.
                    double l = Math.acos((radius - y) / radius) * radius;
                    // item0 有一半是在不可见区域，应该加上
                    int circlePosition = (int) ((l + itemHeight / 2) / itemHeight);
                    float extraOffset = (scrollOffset % itemHeight + this.itemHeight) % this.itemHeight;
                    // 偏移量
                    this.flingOffset = (int) ((circlePosition - visibleCount / 2) * itemHeight - extraOffset);

                    // 按下超过120毫秒视为拖动,否则视为点击
                    this.startScroll(System.currentTimeMillis() - lastTouchTime > 120 ? ScrollType.DAGGLE : ScrollType.CLICK);

                }
                // 自己处理事务后取消父View事件拦截,让父view继续接受滚动
                if (getParent() != null)
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Redraws after every event, so drags show at once.
        invalidate();
        return true;
    }

    // Listener

    public final void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setScaleX(float f) {
        this.scaleFactor = f;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Replaces the scheduler shut down by an earlier detach, so scroll tasks can run again
        // after the view is reattached.
        if (scheduler.isShutdown()) scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The scroll thread goes with the view, and a view that comes back gets a new one.
        scheduler.shutdownNow();
    }

    /**
     * 设置字体大小
     */
    public final void setTextSize(float size) {
        // Non-positive sizes are ignored. The size is multiplied by the display density, so 20 at
        // density 2.5 gives 50 px, applied to the title and accent paints only.
        if (size > 0.0F) {
            textSizePx = (int) (this.context.getResources().getDisplayMetrics().density * size);
            this.labelPaint.setTextSize(textSizePx);
            this.accentPaint.setTextSize(textSizePx);
        }
    }

    /**
     * CLICK keeps the offset from the tap position; FLING and DAGGLE make startScroll compute the
     * snap to the nearest row.
     */
    public enum ScrollType {
        CLICK,
        FLING,
        DAGGLE;
    }

    /**
     * One column of the wheel, or an empty placeholder for slots past the ends when the wheel does
     * not loop.
     */
    private class ChartItem {
        boolean empty;
        private String title; // 标题
        private String value; //当前下标对应的值
        private String trendLabel; //趋势标签
        private ArrayList<Double> values;

        /**
         * Placeholders carry no text or values; onDraw skips them before drawItem could read the
         * null fields.
         */
        private ChartItem() {
            empty = true;
        }


        private ChartItem(String title, String value, String trendLabel, ArrayList<Double> values) {
            empty = false;

            this.title = title;
            this.value = value;
            this.trendLabel = trendLabel;
            // Keeps the list built in loadItems by reference; drawItem reads it for min, max and
            // the trend points.
            this.values = values;
        }
    }


}
