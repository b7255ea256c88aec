/*
 * Shows one stored night of pillow data as a scrolling page. It reads the profile and sleep rows
 * from SQLite, works out a chart window from ideal sleep and wake time, then fills the stats text,
 * a pressure line chart, motion and sound bar charts, and up to six clip play buttons. The date
 * and index setters must run before the view is created, because onCreateView queries with them.
 * The TextView fields are set by the show methods and later recoloured by the scroll listener,
 * which is attached in onResume and removed in onPause, where the shared MediaPlayer is also
 * released. A four-step tutorial chain starts from onAttach.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.datatab.daily;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio.AudioClip;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperDailySleepData;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperSoundData;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.TutorialDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Three sections (pressure, motion, sound) are laid out in one scrollable root view. Whichever
 * section is most visible gets its title and value texts highlighted.
 */
public class DataDayFragment extends Fragment {

    /**
     * Inflated in onCreateView and used by every show method and listener. It is also the view
     * whose scroll position drives the section highlight.
     */
    private View rootView;
    /**
     * Writable handle from the shared database helper. Each query opens a cursor and closes it in
     * the same method.
     */
    private SQLiteDatabase database;
    /**
     * Assigned inside showSleepStats, showMotionChart and showSoundChart. setSectionHighlight
     * depends on them, so it can only run after those methods.
     */
    private TextView pressureTitleTv, pillowTimeRangeTv, totalSleepTimeTitleTv, totalSleepTimeTv, totalPillowTimeTitleTv, totalPillowTimeTv, timesWokenUpTitleTv, timesWokenUpTv, sleepDebtTitleTv, sleepDebtTv, motionTitleTv, motionScoreTv, soundTitleTv, soundLevelTv;
    /**
     * Section containers whose bounds are compared against the visible area in findVisibleSection.
     * Tutorial steps also scroll to them.
     */
    private LinearLayout pressureLayout, motionLayout, soundLayout;

    /**
     * White with alpha 100 of 255, used for the axis lines and grid lines on all three charts.
     */
    private final int transparentWhite = Color.argb(100, 255, 255, 255);
    /**
     * These are constant values, so they can serve as switch labels. 0 is left free to mean that
     * no section is clearly most visible.
     */
    private final int tabPressure = 1, tabMotion = 2, tabSound = 3;
    /**
     * With the default -1 the queries look up date -1. A caller sets this through setSelectedDate
     * before the view is built.
     */
    private long selectedDate = -1;
    /**
     * Matched against NUMBER in SLEEP_DATA_GENERAL and SLEEP_DATA_GENERAL_NUMBER in AUDIO_DATA, so
     * one date can hold more than one sleep record.
     */
    private int selectedIndex = -1;
    /**
     * Counts tutorial dialogs already queued, from 0 to 3. showTutorial uses it to pick the next
     * dialog.
     */
    private int tutorialStep = 0;

    /**
     * At most one player is kept. The click listener replaces it and onPause releases it.
     */
    private MediaPlayer player = null;
    /**
     * Shared by all six play buttons. The clip to play travels on each button's tag, set in
     * showAudioClips.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A running clip is stopped and released first, so two clips never play over each
            // other.
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }

            // A button with no clip tag only stops the current sound. Nothing new is started.
            AudioClip audioClip = (AudioClip) v.getTag();
            if (audioClip != null) {
                try {
                    // prepare is synchronous, so this blocks the click until the file at the clip
                    // path is loaded. Any failure is only logged.
                    player = new MediaPlayer();
                    player.setDataSource(audioClip.getFilePath());
                    player.prepare();
                    player.start();
                } catch (Exception err) {
                    LogHelper.debug(getClass().getSimpleName(), err.toString());
                }
            }
        }
    };

    /**
     * Fires on every scroll of the root view and recolours the three section headers so that only
     * the most visible one is yellow.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            int scrollY = rootView.getScrollY();
            // At scroll position 0 nothing is recoloured. The pressure highlight set in
            // onCreateView stays in place.
            if (scrollY > 0) {
                // A result of 0 (a tie) matches no case, so the colours from the previous scroll
                // event are kept.
                switch (findVisibleSection(rootView, pressureLayout, motionLayout, soundLayout)) {
                    case tabPressure:
                        Log.d("SCROLL", "PRESSURE");
                        setSectionHighlight(tabPressure, R.color.yellow_highlighten);
                        setSectionHighlight(tabMotion, R.color.white);
                        setSectionHighlight(tabSound, R.color.white);
                        break;
                    case tabMotion:
                        Log.d("SCROLL", "MOTION");
                        setSectionHighlight(tabPressure, R.color.white);
                        setSectionHighlight(tabMotion, R.color.yellow_highlighten);
                        setSectionHighlight(tabSound, R.color.white);
                        break;
                    case tabSound:
                        Log.d("SCROLL", "AUDIO");
                        setSectionHighlight(tabPressure, R.color.white);
                        setSectionHighlight(tabSound, R.color.yellow_highlighten);
                        setSectionHighlight(tabMotion, R.color.white);
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The database is opened before any query below. The helper is obtained through
        // getInstance, so the same helper serves every call.
        database = SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        rootView = inflater.inflate(R.layout.fragment_data_day, container, false);
        pressureLayout = (LinearLayout) rootView.findViewById(R.id.data_day_pressure_ll);
        motionLayout = (LinearLayout) rootView.findViewById(R.id.data_day_motion_ll);
        soundLayout = (LinearLayout) rootView.findViewById(R.id.data_day_sound_ll);

        // These 8-hour defaults stand when there is no profile row or when a column holds the
        // Long.MAX_VALUE marker.
        long profile_idealSleepAmount = 8 * DateUtils.HOUR_IN_MILLIS;
        long profile_wakeTime = 8 * DateUtils.HOUR_IN_MILLIS;

        // Only the newest profile row counts, the one with the highest COLUMN_ID.
        Cursor cursor = database.rawQuery("SELECT P_IDEAL_SLEEP_AMOUNT, P_WAKE_TIME FROM PROFILE ORDER BY COLUMN_ID DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            // Long.MAX_VALUE is treated as unset, and the default is kept.
            if (cursor.getLong(0) != Long.MAX_VALUE) {
                profile_idealSleepAmount = cursor.getLong(0);
            }

            if (cursor.getLong(1) != Long.MAX_VALUE) {
                profile_wakeTime = cursor.getLong(1);
            }
        }
        cursor.close();

        // When no row matches, this returns an unfilled wrapper. The sound loader instead returns
        // null, and showSoundChart checks for that.
        WrapperDailySleepData dailySleepData = loadDailySleepData(selectedDate, selectedIndex);
        WrapperSoundData soundData = loadSoundData(selectedDate, selectedIndex);

        // The window is built from the record's stored date, not from selectedDate, and all three
        // charts share it.
        long sdgDate = dailySleepData.getSDGDate();
        long sleepWindowStart = getSleepWindowStart(sdgDate, profile_wakeTime, profile_idealSleepAmount);
        long sleepWindowEnd = getSleepWindowEnd(sdgDate, profile_wakeTime, profile_idealSleepAmount);

        showSleepStats(dailySleepData, sleepWindowStart, sleepWindowEnd, profile_idealSleepAmount);
        showMotionChart(dailySleepData, sleepWindowStart, sleepWindowEnd);
        showSoundChart(soundData, sleepWindowStart, sleepWindowEnd);

        // Pressure starts highlighted because the page opens at its top. This must come after
        // showSleepStats, which assigns the pressure TextViews.
        setSectionHighlight(tabPressure, R.color.yellow_highlighten);

        return rootView;
    }

    // Start of the chart window: bedtime (wake time minus ideal sleep) rounded down to the hour, minus one hour when exact
    private long getSleepWindowStart(long date, long wakeTime, long idealSleep) {
        // For example, take date at midnight with an 8 h wake time and 8 h ideal sleep. Then delta
        // is (32 h − 8 h) mod 24 h = 0. That is under 12, so a day is added; 0 hours are added;
        // the value is exact, so one hour is taken off. The result is date + 23 h, which is 11 PM.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(date);

        // Adding a day before subtracting keeps the difference positive when ideal sleep is longer
        // than the wake time. The modulo then folds it back into the range 0 to 24 h.
        long endStampPartial = wakeTime + DateUtils.DAY_IN_MILLIS;
        long delta = (endStampPartial - idealSleep) % DateUtils.DAY_IN_MILLIS;
        // Hours from midnight to the bedtime. For a 7:30 wake time and 8 h of sleep this is 23.5.
        float hrDeltaFraction = (float) delta / DateUtils.HOUR_IN_MILLIS;

        // A bedtime before noon is taken to fall after midnight, so it belongs to the next
        // calendar day.
        if (hrDeltaFraction < 12) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The cast drops the fraction, so a 23.5 h bedtime lands on 23:00 and the half hour before
        // it stays inside the window.
        cal.add(Calendar.HOUR, (int) hrDeltaFraction);

        // An exact hour gets no rounding room, so one whole hour is added before it instead.
        if (hrDeltaFraction == (int)hrDeltaFraction) {
            cal.add(Calendar.HOUR, -1);
        }

        return cal.getTimeInMillis();
    }

    // End of the chart window: wake time truncated to the hour plus one hour
    private long getSleepWindowEnd(long date, long wakeTime, long idealSleep) {
        // Uses the same bedtime arithmetic as getSleepWindowStart, so both ends agree on which day
        // the night falls. With date at midnight, an 8 h wake time and 8 h sleep, the end is date
        // + 24 h + 8 h with a 1 h margin, which is 9 AM the next day: a 10-hour window.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(date);

        long endStampPartial = wakeTime + DateUtils.DAY_IN_MILLIS;
        long delta = (endStampPartial - idealSleep) % DateUtils.DAY_IN_MILLIS;
        float hrDeltaFraction = (float) delta / DateUtils.HOUR_IN_MILLIS;

        // Same next-day rule as the window start, so the two ends fall on the same night.
        if (hrDeltaFraction < 12) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // delta is under one day, so it fits the int cast. idealSleep is cast the same way and
        // must stay under about 24 days.
        cal.add(Calendar.MILLISECOND, (int) delta);
        cal.add(Calendar.MILLISECOND, (int) idealSleep);
        // Only the minutes are cleared. Seconds and milliseconds carried from date remain. For a
        // 7:30 wake time this gives 7:00, and the next step makes it 8:00.
        cal.set(Calendar.MINUTE, 0);
        cal.add(Calendar.HOUR, 1);

        return cal.getTimeInMillis();
    }

    /**
     * Always returns a wrapper. Its fields are filled only when a record with this date and number
     * exists.
     */
    private WrapperDailySleepData loadDailySleepData(long date, int index) {
        WrapperDailySleepData dailySleepData = new WrapperDailySleepData();
        // SELECT * ties every index below to the table's column order. Adding or reordering
        // columns in SLEEP_DATA_GENERAL would shift them.
        Cursor cursor = database.rawQuery("SELECT * FROM SLEEP_DATA_GENERAL WHERE SDG_DATE = ? AND NUMBER = ?", new String[] {String.valueOf(date), String.valueOf(index)});

        if (cursor.moveToFirst()) {
            dailySleepData.setPillowTimeStartAndEnd(cursor.getLong(1), cursor.getLong(2));
            dailySleepData.setPillowMotionScore(cursor.getDouble(4));
            // Column 6 is passed before column 5, in the argument order the setter takes.
            dailySleepData.setTimeOfHeadOnPillowAndNot(cursor.getLong(6), cursor.getLong(5));
            // The wake timestamp lists arrive as one string and are split by parseTimestamps.
            dailySleepData.setPillowWakeMetrics(cursor.getInt(7), parseTimestamps(cursor.getString(8)));
            dailySleepData.setSleepTimeStartAndEnd(cursor.getLong(9), cursor.getLong(10));
            dailySleepData.setSleepTimeTotal(cursor.getLong(12));
            dailySleepData.setSleepMotionScore(cursor.getDouble(13));
            dailySleepData.setSleepWakeMetrics(cursor.getInt(14), parseTimestamps(cursor.getString(15)));
        }

        cursor.close();
        return dailySleepData;
    }

    /**
     * Returns null when no audio row matches, and showSoundChart checks for that. Only the first
     * matching row is read.
     */
    private WrapperSoundData loadSoundData(long date, int index) {
        WrapperSoundData soundData = null;
        Cursor cursor = database.rawQuery("SELECT * FROM AUDIO_DATA WHERE AUDIO_DATE = ? AND SLEEP_DATA_GENERAL_NUMBER = ?", new String[] {String.valueOf(date), String.valueOf(index)});

        if (cursor.moveToFirst()) {
            soundData = new WrapperSoundData();
            soundData.setAverageSoundDecibel(cursor.getDouble(1));
            soundData.setSDGDate(cursor.getLong(2));
        }

        cursor.close();
        return soundData;
    }

    /**
     * An empty string gives null rather than an empty list.
     */
    private ArrayList<Long> parseTimestamps(String timestamps) {
        if (timestamps.length() == 0) {
            return null;
        }

        // Timestamps are joined with the literal separator "__/__". For example "100__/__200"
        // gives [100, 200].
        String[] tokens = timestamps.split("__/__");
        ArrayList<Long> longTimes = new ArrayList<>();
        for (String token : tokens) {
            // A token that is not a whole number makes Long.valueOf throw NumberFormatException,
            // which this method does not catch.
            longTimes.add(Long.valueOf(token));
        }

        return longTimes;
    }

    /**
     * Fills the four stat values, then draws the per-minute pressure curve for the window using
     * AIR_AVG.
     */
    private void showSleepStats(WrapperDailySleepData dailySleepData, long sleepWindowStart, long sleepWindowEnd, long idealSleep) {
        pressureTitleTv = (TextView) rootView.findViewById(R.id.data_day_pressuretitle_tv);
        pillowTimeRangeTv = (TextView) rootView.findViewById(R.id.data_day_pillowtimerange_tv);
        totalSleepTimeTitleTv = (TextView) rootView.findViewById(R.id.data_day_totalsleeptimetitle_tv);
        totalSleepTimeTv = (TextView) rootView.findViewById(R.id.data_day_totalsleeptime_tv);
        totalPillowTimeTitleTv = (TextView) rootView.findViewById(R.id.data_day_totalpillowtimetitle_tv);
        totalPillowTimeTv = (TextView) rootView.findViewById(R.id.data_day_totalpillowtime_tv);
        timesWokenUpTitleTv = (TextView) rootView.findViewById(R.id.data_day_timeswokenuptitle_tv);
        timesWokenUpTv = (TextView) rootView.findViewById(R.id.data_day_timeswokenup_tv);
        sleepDebtTitleTv = (TextView) rootView.findViewById(R.id.data_day_sleepdebttitle_tv);
        sleepDebtTv = (TextView) rootView.findViewById(R.id.data_day_sleepdebt_tv);

        // A fixed US locale keeps the 12-hour format with AM/PM, for example "11:05 PM", whatever
        // the device language.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        pillowTimeRangeTv.setText(String.format(Locale.US, "%s - %s", timeFormat.format(dailySleepData.getPillowTimeStart()), timeFormat.format(dailySleepData.getPillowTimeEnd())));
        totalSleepTimeTv.setText(formatDuration(dailySleepData.getSleepTimeTotal()));
        totalPillowTimeTv.setText(formatDuration(dailySleepData.getPillowTimeDuration()));
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        timesWokenUpTv.setText(getResources().getQuantityString(R.plurals.data_day_time, dailySleepData.getPillowWakeCount(), dailySleepData.getPillowWakeCount()));
        // Debt is ideal sleep minus actual sleep, so oversleeping gives a negative value.
        // formatDuration then prints both parts negative, for example "-1 hr -30 m".
        sleepDebtTv.setText(formatDuration(idealSleep - dailySleepData.getSleepTimeTotal()));

        Log.d("DAY Tab", "idealSleepAmount : " + idealSleep);
        Log.d("DAY Tab", "getSleepTimeTotal() : " + dailySleepData.getSleepTimeTotal());

        ArrayList<Long> xValues = new ArrayList<>();
        ArrayList<Float> yValues = new ArrayList<>();

        // Both window ends are included. Rows come oldest first, so list position follows time.
        Cursor cursor = database.rawQuery("SELECT TIME_STAMP, AIR_AVG FROM PILLOW_MINUTE_DATA WHERE ? <= TIME_STAMP AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", new String[] {String.valueOf(sleepWindowStart), String.valueOf(sleepWindowEnd) });
        if (cursor.moveToFirst()) {
            do {
                xValues.add(cursor.getLong(0));
                yValues.add((float)cursor.getInt(1));
            } while (cursor.moveToNext());
        }

        cursor.close();

        // The extremes are found before the next loop rewrites the list in place, which is why the
        // two passes cannot be merged. With no rows, both keep their starting values and nothing
        // uses them.
        float minPressure = Float.MAX_VALUE, maxPressure = -1;
        for (int i=0; i<yValues.size(); i++) {
            if (minPressure > yValues.get(i)) {
                minPressure = yValues.get(i);
            }

            if (maxPressure < yValues.get(i)) {
                maxPressure = yValues.get(i);
            }
        }

        // center the values around the midpoint of their range before scaling
        for (int i=0; i<yValues.size(); i++) {
            // For example, with a minimum of 1000 and a maximum of 3000 the midpoint is 2000, so a
            // raw 3000 becomes 1000 / 4096 × 0.750062 ≈ 0.183.
            float raw = (yValues.get(i) - (minPressure + maxPressure) / 2f) / 4096 * 0.750062f;
            yValues.set(i, raw);
        }

        LineChart lineChart = (LineChart) rootView.findViewById(R.id.data_day_pressurechart_linechart);
        List<Entry> dataSet1Entries = new ArrayList<>();

        // Minutes from the window start to the first sample. Later samples are placed one minute
        // apart by list position, so this expects one row per minute. A sample at 23:12 in a
        // window starting at 23:00 plots at x = 12.
        int callibratedOffset = xValues.size() > 0? (int) ((xValues.get(0) - sleepWindowStart) / DateUtils.MINUTE_IN_MILLIS) : 0;
        for (int i = 0; i < yValues.size(); i++) {
            float x = callibratedOffset + i;
            float y = yValues.get(i);
            Entry entry = new Entry(x, y);
            dataSet1Entries.add(entry);
        }

        LineDataSet lineDataSet1 = new LineDataSet(dataSet1Entries, "Pressure");
        lineDataSet1.setDrawCircles(false);
        lineDataSet1.setDrawValues(false);
        lineDataSet1.setDrawFilled(true);
        lineDataSet1.setColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));
        // The fill runs down to −10, the same as the fixed Y minimum, so the shaded area reaches
        // the bottom of the chart.
        lineDataSet1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet iLineDataSet, LineDataProvider lineDataProvider) {
                return -10f;
            }
        });
        lineDataSet1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gradation_linechartfilling_orange));

        LineData graphData1 = new LineData(lineDataSet1);
        lineChart.setData(graphData1);

        // x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        xAxis.setAxisLineColor(transparentWhite);
        xAxis.setGridColor(transparentWhite);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        long range = sleepWindowEnd - sleepWindowStart;
        // The X unit is minutes, so a 10-hour window gives a maximum of 600.
        xAxis.setAxisMaximum(range / DateUtils.MINUTE_IN_MILLIS);
        // One forced label every two hours plus one for the end. A 10-hour window gives 6 labels.
        xAxis.setLabelCount((int) (range / (2 * DateUtils.HOUR_IN_MILLIS)) + 1, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Converts a minute index back to a clock time. Index 60 in a window starting at
                // 23:00 shows "12AM".
                return new SimpleDateFormat("ha", Locale.US).format(new Date(sleepWindowStart + Math.round(value) * DateUtils.MINUTE_IN_MILLIS));
            }
        });

        YAxis yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        yAxisLeft.setAxisLineColor(transparentWhite);
        // A fixed −10 to 10 range keeps the scale the same from night to night. Centred values
        // outside it are clipped.
        yAxisLeft.setAxisMinimum(-10f);
        yAxisLeft.setAxisMaximum(10f);
        // Eleven forced labels over a span of 20 give a step of 2.
        yAxisLeft.setLabelCount(11, true);

        YAxis yAxisRight = lineChart.getAxisRight();
        yAxisRight.setEnabled(false);

        // disable description text
        lineChart.getDescription().setEnabled(false);

        // disable legend
        lineChart.getLegend().setEnabled(false);

        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.notifyDataSetChanged();
    }

    /**
     * Shows the motion score, then bars of AIR_MAXSUBMIN averaged over 5 minutes and split by
     * height into two colour sets.
     */
    private void showMotionChart(WrapperDailySleepData dailySleepData, long sleepWindowStart, long sleepWindowEnd) {
        motionTitleTv = (TextView) rootView.findViewById(R.id.data_day_motiontitle_tv);
        motionScoreTv = (TextView) rootView.findViewById(R.id.data_day_motionscore_tv);
        // "%.0f%%" rounds to a whole number and appends a percent sign, so 87.6 shows as "88%".
        motionScoreTv.setText(String.format(Locale.US, "%.0f%%", dailySleepData.getSleepMotionScore()));

        BarChart barChart = (BarChart) rootView.findViewById(R.id.data_day_motionchart_barchart);
        // Holds up to five scaled samples for the bucket being filled. rawXValues keeps the first
        // timestamp of each bucket.
        ArrayList<Float> rawYValues = new ArrayList<>(5);
        ArrayList<Long> rawXValues = new ArrayList<>();
        ArrayList<Float> filteredYValues = new ArrayList<>();

        // average the per-minute values into 5-minute buckets
        Cursor cursor = database.rawQuery("SELECT TIME_STAMP, AIR_MAXSUBMIN FROM PILLOW_MINUTE_DATA WHERE ? <= TIME_STAMP AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", new String[] {String.valueOf(sleepWindowStart), String.valueOf(sleepWindowEnd)});
        if (cursor.moveToFirst()) {
            do {
                // A full bucket is averaged and cleared before the current row is added. Seven
                // rows therefore give one 5-row average, and two rows are left for the tail step
                // below.
                if (rawYValues.size() == 5) {
                    filteredYValues.add((rawYValues.get(0) + rawYValues.get(1) + rawYValues.get(2) + rawYValues.get(3) + rawYValues.get(4)) / 5);
                    rawYValues.clear();
                }

                // An empty bucket means this row starts a new one, so its timestamp is recorded.
                if (rawYValues.size() == 0) {
                    rawXValues.add(cursor.getLong(0));
                }

                int raw = cursor.getInt(1);
                // Each raw value is scaled the same way as pressure, without centring.
                rawYValues.add((float) raw / 4096 * 0.750062f);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // The last, partial bucket is averaged over its real size. Two leftover samples are
        // divided by 2, not 5.
        if (rawYValues.size() > 0) {
            float cumulative = 0;
            for (float val : rawYValues) {
                cumulative += val;
            }

            filteredYValues.add(cumulative / rawYValues.size());
            rawYValues.clear();
        }

        List<BarEntry> dataSet1Entries = new ArrayList<>();
        List<BarEntry> dataSet2Entries = new ArrayList<>();
        // Offset in whole 5-minute steps. A first sample 12 minutes after the start uses integer
        // division and lands at bar 2.
        int callibratedOffset = rawXValues.size() > 0? (int) ((rawXValues.get(0) - sleepWindowStart) / (5 * DateUtils.MINUTE_IN_MILLIS)) : 0;
        for (int i = 0; i < filteredYValues.size(); i++) {
            float x = callibratedOffset + i;
            float y = filteredYValues.get(i);
            // Bars above 5 go into the second set, drawn in sky blue. Everything else stays white.
            if (y > 5) {
                dataSet2Entries.add(new BarEntry(x, y));
            } else {
                dataSet1Entries.add(new BarEntry(x, y));
            }
        }

        BarDataSet barDataSet1 = new BarDataSet(dataSet1Entries, "Motion(low)");
        barDataSet1.setDrawValues(false);
        barDataSet1.setColor(ContextCompat.getColor(getContext(), R.color.white_chartbar));
        BarDataSet barDataSet2 = new BarDataSet(dataSet2Entries, "Motion(high)");
        barDataSet2.setDrawValues(false);
        barDataSet2.setColor(ContextCompat.getColor(getContext(), R.color.skyblue_chartbar));

        BarData graphData2 = new BarData(barDataSet1, barDataSet2);
        barChart.setData(graphData2);

        // x axis
        XAxis xAxis = barChart.getXAxis();

        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        xAxis.setAxisLineColor(transparentWhite);
        xAxis.setGridColor(transparentWhite);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        long range = sleepWindowEnd - sleepWindowStart;
        // X is in 5-minute buckets, so a 10-hour window gives a maximum of 120.
        xAxis.setAxisMaximum(range / (5 * DateUtils.MINUTE_IN_MILLIS));
        xAxis.setLabelCount((int) (range / (2 * DateUtils.HOUR_IN_MILLIS)) + 1, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The bucket index is multiplied back by 5 minutes. Bar 12 in a window starting at
                // 23:00 shows "12AM".
                return new SimpleDateFormat("ha", Locale.US).format(new Date(sleepWindowStart + Math.round(value) * (5 * DateUtils.MINUTE_IN_MILLIS)));
            }
        });

        YAxis yAxisLeft = barChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        yAxisLeft.setAxisLineColor(transparentWhite);
        // Fixed range of 0 to 20. Eleven forced labels give steps of 2.
        yAxisLeft.setAxisMaximum(20f);
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setLabelCount(11, true);

        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setEnabled(false);

        barChart.getDescription().setEnabled(false);

        barChart.getLegend().setEnabled(false);

        barChart.setTouchEnabled(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setScaleXEnabled(false);
        barChart.setScaleYEnabled(false);

        barChart.notifyDataSetChanged();
    }

    /**
     * Shows the average level, then AUDIO_AVG bars averaged over 5 minutes and split against their
     * own mean, then fills the clip buttons.
     */
    private void showSoundChart(WrapperSoundData soundData, long sleepWindowStart, long sleepWindowEnd) {
        soundTitleTv = (TextView) rootView.findViewById(R.id.data_day_soundtitle_tv);
        soundLevelTv = (TextView) rootView.findViewById(R.id.data_day_soundlevel_tv);

        if (soundData != null) {
            // "%f" prints six decimals, for example "42.500000dB". When soundData is null the
            // layout's own text stays.
            soundLevelTv.setText(String.format(Locale.US, "%fdB", soundData.getAverageSoundDecibel()));
        }

        BarChart barChart = (BarChart) rootView.findViewById(R.id.data_day_soundchart_barchart);
        ArrayList<Float> rawYValues = new ArrayList<>(5);
        ArrayList<Long> rawXValues = new ArrayList<>();
        ArrayList<Float> filteredYValues = new ArrayList<>();

        // Uses the same window and 5-row bucketing as the motion chart, but with no scaling of the
        // values.
        Cursor cursor = database.rawQuery("SELECT TIME_STAMP, AUDIO_AVG FROM AUDIO_MINUTE_DATA WHERE TIME_STAMP >= ? AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", new String[] {String.valueOf(sleepWindowStart), String.valueOf(sleepWindowEnd)});
        if (cursor.moveToFirst()) {
            do {
                if (rawYValues.size() == 5) {
                    filteredYValues.add((rawYValues.get(0) + rawYValues.get(1) + rawYValues.get(2) + rawYValues.get(3) + rawYValues.get(4)) / 5);
                    rawYValues.clear();
                }

                if (rawYValues.size() == 0) {
                    rawXValues.add(cursor.getLong(0));
                }

                rawYValues.add((float) cursor.getDouble(1));
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (rawYValues.size() > 0) {
            float cumulative = 0;
            for (float val : rawYValues) {
                cumulative += val;
            }

            filteredYValues.add(cumulative / rawYValues.size());
            rawYValues.clear();
        }

        // This mean is taken over the bucket averages, so a short tail bucket counts as much as a
        // full one.
        float cumulative = 0;
        for (float val : filteredYValues) {
            cumulative += val;
        }

        // With no rows the mean stays 0, and the loop below has nothing to split.
        float average = 0;
        if (filteredYValues.size() > 0) {
            average = cumulative / filteredYValues.size();
        }

        List<BarEntry> dataSet1Entries = new ArrayList<>();
        List<BarEntry> dataSet2Entries = new ArrayList<>();
        int callibratedOffset = rawXValues.size() > 0? (int) ((rawXValues.get(0) - sleepWindowStart) / (5 * DateUtils.MINUTE_IN_MILLIS)) : 0;
        for (int i = 0; i < filteredYValues.size(); i++) {
            float x = callibratedOffset + i;
            float y = filteredYValues.get(i);
            // Only buckets strictly above the night's mean go into the yellow set. A flat night
            // puts every bar in the first set.
            if (y > average) {
                dataSet2Entries.add(new BarEntry(x, y));
            } else {
                dataSet1Entries.add(new BarEntry(x, y));
            }
        }

        BarDataSet barDataSet1 = new BarDataSet(dataSet1Entries, "Sound_normal");
        barDataSet1.setDrawValues(false);
        barDataSet1.setColor(ContextCompat.getColor(getContext(), R.color.white_chartbar));
        BarDataSet barDataSet2 = new BarDataSet(dataSet2Entries, "Sound_noisy");
        barDataSet2.setDrawValues(false);
        barDataSet2.setColor(ContextCompat.getColor(getContext(), R.color.yellow_chartbar));

        BarData graphData2 = new BarData(barDataSet1, barDataSet2);
        barChart.setData(graphData2);

        // x axis
        XAxis xAxis = barChart.getXAxis();

        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        long range = sleepWindowEnd - sleepWindowStart;
        xAxis.setAxisMaximum(range / DateUtils.MINUTE_IN_MILLIS);
        xAxis.setAxisLineColor(transparentWhite);
        xAxis.setGridColor(transparentWhite);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        // This later call replaces the minute-based maximum set above, so the axis is measured in
        // 5-minute buckets, the same unit as the bars and the label formatter.
        xAxis.setAxisMaximum(range / (5 * DateUtils.MINUTE_IN_MILLIS));
        xAxis.setLabelCount((int) (range / (2 * DateUtils.HOUR_IN_MILLIS)) + 1, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return new SimpleDateFormat("ha", Locale.US).format(new Date(sleepWindowStart + Math.round(value) * (5 * DateUtils.MINUTE_IN_MILLIS)));
            }
        });

        // y axis
        YAxis yAxisLeft = barChart.getAxisLeft();
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        yAxisLeft.setAxisLineColor(transparentWhite);
        // Fixed range of 0 to 80. Nine forced labels give steps of 10.
        yAxisLeft.setAxisMaximum(80f);
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.setLabelCount(9, true);

        YAxis yAxisRight = barChart.getAxisRight();
        yAxisRight.setEnabled(false);

        // disable description text
        barChart.getDescription().setEnabled(false);

        // disable legend
        barChart.getLegend().setEnabled(false);

        barChart.setTouchEnabled(false);
        barChart.setDragEnabled(false);
        barChart.setScaleEnabled(false);
        barChart.setScaleXEnabled(false);
        barChart.setScaleYEnabled(false);

        barChart.notifyDataSetChanged();

        // 오디오 클립 정보 채워넣기
        showAudioClips(sleepWindowStart, sleepWindowEnd);
    }

    /**
     * Up to six clips in the window are shown as buttons, oldest first.
     */
    private void showAudioClips(long audioWindowStart, long audioWindowEnd) {
        Button playButton1 = (Button) rootView.findViewById(R.id.data_day_sound1_btn);
        Button playButton2 = (Button) rootView.findViewById(R.id.data_day_sound2_btn);
        Button playButton3 = (Button) rootView.findViewById(R.id.data_day_sound3_btn);
        Button playButton4 = (Button) rootView.findViewById(R.id.data_day_sound4_btn);
        Button playButton5 = (Button) rootView.findViewById(R.id.data_day_sound5_btn);
        Button playButton6 = (Button) rootView.findViewById(R.id.data_day_sound6_btn);

        // Every button gets the shared listener, including buttons that end up with no clip. A
        // click on one of those only stops playback.
        playButton1.setOnClickListener(audioClickListener);
        playButton2.setOnClickListener(audioClickListener);
        playButton3.setOnClickListener(audioClickListener);
        playButton4.setOnClickListener(audioClickListener);
        playButton5.setOnClickListener(audioClickListener);
        playButton6.setOnClickListener(audioClickListener);

        // SELECT * ties the column indices below to the AUDIO_FILES column order.
        Cursor cursor = database.rawQuery("SELECT * FROM AUDIO_FILES WHERE ? <= TIME_STAMP AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", new String[] {String.valueOf(audioWindowStart), String.valueOf(audioWindowEnd) });
        SimpleDateFormat df  = new SimpleDateFormat("h:mm a", Locale.US);
        df.setTimeZone(TimeZone.getDefault());
        // Button slot numbers count from 1. Rows past the sixth still advance the counter, but the
        // switch has no case for them, so they are skipped.
        int ui_index = 1;
        if (cursor.moveToFirst()) {
            do {
                long clipTime = cursor.getLong(1);
                String clipProps = cursor.getString(2);
                double clipMax = cursor.getDouble(3);
                double volume = cursor.getDouble(4);
                double passFilter = cursor.getDouble(5);
                // The constructor argument order differs from the column order: volume from column
                // 4 comes before the maximum from column 3.
                AudioClip audioClip = new AudioClip(clipProps, volume, clipMax, passFilter, clipTime);
                // A filled button carries its clip as its tag, shows the clip time as "h:mm a",
                // and is made visible. Unused buttons keep the visibility they have in the layout.
                switch (ui_index) {
                    case 1:
                        playButton1.setTag(audioClip);
                        playButton1.setText(df.format(new Date(clipTime)));
                        playButton1.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        playButton2.setTag(audioClip);
                        playButton2.setText(df.format(new Date(clipTime)));
                        playButton2.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        playButton3.setTag(audioClip);
                        playButton3.setText(df.format(new Date(clipTime)));
                        playButton3.setVisibility(View.VISIBLE);
                        break;

                    case 4:
                        playButton4.setTag(audioClip);
                        playButton4.setText(df.format(new Date(clipTime)));
                        playButton4.setVisibility(View.VISIBLE);
                        break;

                    case 5:
                        playButton5.setTag(audioClip);
                        playButton5.setText(df.format(new Date(clipTime)));
                        playButton5.setVisibility(View.VISIBLE);
                        break;

                    case 6:
                        playButton6.setTag(audioClip);
                        playButton6.setText(df.format(new Date(clipTime)));
                        playButton6.setVisibility(View.VISIBLE);
                        break;
                }

                ui_index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Integer division drops the seconds. For example 27,000,000 ms gives 7 hr and 1,800,000 ms
     * left over, which is 30 m, so the text is "7 hr 30 m".
     */
    private String formatDuration(long durationMillis) {
        int hr = (int) (durationMillis / DateUtils.HOUR_IN_MILLIS);
        int min = (int) ((durationMillis % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
        return String.format(Locale.US, "%d hr %d m", hr, min);
    }

    private void showTutorial() {
        // The whole chain is skipped once the preference says the data tutorial should not show.
        if (!AppPreferences.getInstance(getContext()).shouldShowDataTutorial()) {
            return;
        }

        // Each branch runs only while no tutorial dialog is showing, and each one's dismiss
        // listener calls this method again. Steps 0 to 3 therefore show in order, one per
        // dismissal.
        if (!TutorialDialog.getShown() && tutorialStep == 0) {
            TutorialDialog dialog1 = new TutorialDialog();
            dialog1.setTranslucentFog(true);
            dialog1.setFogAbove(DisplayUtils.dpToPx(getContext(), 352) + DisplayUtils.toPixels(getContext(), 28), 0);
            dialog1.setFogLeft(DisplayUtils.dpToPx(getContext(), 10), 0);
            dialog1.setFogHole(0, DisplayUtils.dpToPx(getContext(), 35) + DisplayUtils.toPixels(getContext(), 28), 1);
            dialog1.setFogRight(DisplayUtils.dpToPx(getContext(), 10), 0);
            dialog1.setFogBottom(0, 1);
            dialog1.setContentGravity(Gravity.TOP);
            dialog1.setContentAboveExtra(DisplayUtils.dpToPx(getContext(), 387) + DisplayUtils.toPixels(getContext(), 56));
            dialog1.setTriangleAboveGravity(Gravity.CENTER);
            dialog1.setTriangleAboveLeftWidth(0);
            dialog1.setTriangleAboveRightWidth(0);
            dialog1.setTriangleBottomVisibility(View.GONE);
            dialog1.setMessage("Sleep Time means how long you slept, and PillowTime means how long you were lying on the pillow.");
            dialog1.setButtonText("Cool!");
            dialog1.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    showTutorial();
                }
            });

            // The step is moved forward before show, so the re-entry from the dismiss listener
            // finds the next branch.
            tutorialStep = 1;
            dialog1.show(getFragmentManager(), "TUTORIAL1");
        } else if (!TutorialDialog.getShown() && tutorialStep == 1) {
            TutorialDialog dialog2 = new TutorialDialog();
            dialog2.setTranslucentFog(true);
            dialog2.setFogAbove(DisplayUtils.dpToPx(getContext(), 380) + DisplayUtils.toPixels(getContext(), 56), 0);
            dialog2.setFogLeft(DisplayUtils.dpToPx(getContext(), 10), 0);
            dialog2.setFogHole(0, DisplayUtils.dpToPx(getContext(), 35) + DisplayUtils.toPixels(getContext(), 28), 1);
            dialog2.setFogRight(DisplayUtils.dpToPx(getContext(), 10), 0);
            dialog2.setFogBottom(0, 1);
            dialog2.setContentGravity(Gravity.TOP);
            dialog2.setContentAboveExtra(DisplayUtils.dpToPx(getContext(), 415) + DisplayUtils.toPixels(getContext(), 84));
            dialog2.setTriangleAboveGravity(Gravity.CENTER);
            dialog2.setTriangleAboveLeftWidth(0);
            dialog2.setTriangleAboveRightWidth(0);
            dialog2.setTriangleBottomVisibility(View.GONE);
            dialog2.setMessage("Times Woken Up means how many times you got out of bed, and Sleep Debt means the difference between your ideal sleep and actual sleep times.");
            dialog2.setButtonText("Great");
            dialog2.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    // Scrolls the motion section to the top before the next step, so the step 2
                    // fog hole lines up with it. rootView exists by then, because the view is
                    // created before the user can dismiss anything.
                    rootView.scrollTo(0, (int)motionLayout.getY());
                    showTutorial();
                }
            });

            // Advances to step 2, the dialog explaining the motion score.
            tutorialStep = 2;
            dialog2.show(getFragmentManager(), "TUTORIAL2");
        } else if (!TutorialDialog.getShown() && tutorialStep == 2) {
            TutorialDialog dialog3 = new TutorialDialog();
            dialog3.setTranslucentFog(true);
            dialog3.setFogAbove(DisplayUtils.dpToPx(getContext(), 126), 0);
            dialog3.setFogLeft(DisplayUtils.dpToPx(getContext(), 5), 0);
            dialog3.setFogHole(0, DisplayUtils.dpToPx(getContext(), 251) + DisplayUtils.toPixels(getContext(), 28), 1);
            dialog3.setFogRight(DisplayUtils.dpToPx(getContext(), 5), 0);
            dialog3.setFogBottom(0, 1);
            dialog3.setContentGravity(Gravity.TOP);
            dialog3.setContentAboveExtra(DisplayUtils.dpToPx(getContext(), 377) + DisplayUtils.toPixels(getContext(), 28));
            dialog3.setTriangleAboveGravity(Gravity.CENTER);
            dialog3.setTriangleAboveLeftWidth(0);
            dialog3.setTriangleAboveRightWidth(0);
            dialog3.setTriangleBottomVisibility(View.GONE);
            dialog3.setMessage("Your Sleep score represents how well you slept based on the amount of movement. Highlighted columns mean more than average.");
            dialog3.setButtonText("Got it.");
            dialog3.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    // Scrolls down to the sound section so the last step points at the sound
                    // chart.
                    rootView.scrollTo(0, (int)soundLayout.getY());
                    showTutorial();
                }
            });

            // Advances to step 3, the last dialog. The dialog is still shown as step 3.
            tutorialStep = 3;
            dialog3.show(getFragmentManager(), "TUTORIAL3");
        } else if (!TutorialDialog.getShown() && tutorialStep == 3) {
            TutorialDialog dialog4 = new TutorialDialog();
            dialog4.setTranslucentFog(true);
            dialog4.setFogAbove(0, 1);
            dialog4.setFogLeft(DisplayUtils.dpToPx(getContext(), 5), 0);
            dialog4.setFogHole(0, DisplayUtils.dpToPx(getContext(), 306) + DisplayUtils.toPixels(getContext(), 28), 1);
            dialog4.setFogRight(DisplayUtils.dpToPx(getContext(), 5), 0);
            dialog4.setFogBottom(DisplayUtils.dpToPx(getContext(), 70), 0);
            dialog4.setContentGravity(Gravity.BOTTOM);
            dialog4.setTriangleAboveVisibility(View.GONE);
            dialog4.setContentBottomHeight(DisplayUtils.dpToPx(getContext(), 376) + DisplayUtils.toPixels(getContext(), 28));
            dialog4.setTriangleBottomGravity(Gravity.CENTER);
            dialog4.setTriangleBottomLeftWidth(0);
            dialog4.setTriangleBottomRightWidth(0);
            dialog4.setMessage("The columns show sound decibel during the night. World Health Organization advises not sleeping in environments that exceed 55dB.");
            dialog4.setButtonText("OK!");
            dialog4.setDismissListener(new TutorialDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    // The final dismissal only records the tutorial as dismissed. It does not call
                    // showTutorial again, so the chain ends here.
                    AppPreferences.getInstance(getContext()).dismissDataTutorial();
                }
            });

            // tutorialStep is not advanced past 3 here.
            dialog4.show(getFragmentManager(), "TUTORIAL4");
        }
    }

    // Returns the section whose visible fraction inside the scroll view is largest, or 0 on a tie
    private int findVisibleSection(View scrollView, LinearLayout layout1, LinearLayout layout2, LinearLayout layout3) {
        // Measures how much of each section's height lies inside the visible bounds. For example,
        // with bounds 600 to 1600: the pressure section 0 to 800 scores 200/800 = 0.25, the motion
        // section 800 to 1400 scores 1.0, the sound section 1400 to 2400 scores 200/1000 = 0.2, so
        // motion wins.
        Rect scrollBounds = new Rect();
        scrollView.getLocalVisibleRect(scrollBounds);
        int minBound = scrollBounds.top;
        int maxBound = scrollBounds.bottom;

        int layoutTop1 = layout1.getTop();
        int layoutBottom1 = layout1.getBottom();
        int cumulativeOverlap1 = 0;
        int layoutHeight1 = layoutBottom1 - layoutTop1;
        // For the first section, only two cases count: fully inside, or its bottom edge inside the
        // bounds, which is the case when it has scrolled partly off the top.
        if (minBound <= layoutTop1 && layoutTop1 <= maxBound && minBound <= layoutBottom1 && layoutBottom1 <= maxBound) {
            cumulativeOverlap1 = layoutHeight1;
        } else if (minBound <= layoutBottom1 && layoutBottom1 <= maxBound) {
            cumulativeOverlap1 = layoutBottom1 - minBound;
        }

        double fractionOverlap1 = cumulativeOverlap1 / (double) layoutHeight1;

        int layoutTop2 = layout2.getTop();
        int layoutBottom2 = layout2.getBottom();
        int cumulativeOverlap2 = 0;
        int layoutHeight2 = layoutBottom2 - layoutTop2;
        // The middle section can stick out at either end, so it also checks for only its top edge
        // being inside.
        if (minBound <= layoutTop2 && layoutTop2 <= maxBound && minBound <= layoutBottom2 && layoutBottom2 <= maxBound) {
            cumulativeOverlap2 = layoutHeight2;
        } else if (minBound <= layoutTop2 && layoutTop2 <= maxBound) {
            cumulativeOverlap2 = maxBound - layoutTop2;
        } else if (minBound <= layoutBottom2 && layoutBottom2 <= maxBound) {
            cumulativeOverlap2 = layoutBottom2 - minBound;
        }

        double fractionOverlap2 = cumulativeOverlap2 / (double) layoutHeight2;

        int layoutTop3 = layout3.getTop();
        int layoutBottom3 = layout3.getBottom();
        int cumulativeOverlap3 = 0;
        int layoutHeight3 = layoutBottom3 - layoutTop3;
        // For the last section, only two cases count: fully inside, or its top edge inside the
        // bounds, which is the case when it is entering from below.
        if (minBound <= layoutTop3 && layoutTop3 <= maxBound && minBound <= layoutBottom3 && layoutBottom3 <= maxBound) {
            cumulativeOverlap3 = layoutHeight3;
        } else if (minBound <= layoutTop3 && layoutTop3 <= maxBound) {
            cumulativeOverlap3 = maxBound - layoutTop3;
        }

        double fractionOverlap3 = cumulativeOverlap3 / (double) layoutHeight3;

        // Each check uses strict comparisons, so a section must beat both others to win.
        if (fractionOverlap1 > fractionOverlap2 && fractionOverlap1 > fractionOverlap3) {
            return tabPressure;
        } else if (fractionOverlap2 > fractionOverlap1 && fractionOverlap2 > fractionOverlap3) {
            return tabMotion;
        } else if (fractionOverlap3 > fractionOverlap1 && fractionOverlap3 > fractionOverlap2) {
            return tabSound;
        }

        return 0;
    }

    /**
     * colorRes is a colour resource ID, resolved on each call. The fields used here must already
     * be assigned by the show methods.
     */
    private void setSectionHighlight(int section, int colorRes) {
        switch (section) {
            case tabPressure:
                // Colours all ten pressure and stats texts, titles and values alike.
                pressureTitleTv.setTextColor(getResources().getColor(colorRes));
                pillowTimeRangeTv.setTextColor(getResources().getColor(colorRes));
                totalSleepTimeTitleTv.setTextColor(getResources().getColor(colorRes));
                totalSleepTimeTv.setTextColor(getResources().getColor(colorRes));
                totalPillowTimeTitleTv.setTextColor(getResources().getColor(colorRes));
                totalPillowTimeTv.setTextColor(getResources().getColor(colorRes));
                timesWokenUpTitleTv.setTextColor(getResources().getColor(colorRes));
                timesWokenUpTv.setTextColor(getResources().getColor(colorRes));
                sleepDebtTitleTv.setTextColor(getResources().getColor(colorRes));
                sleepDebtTv.setTextColor(getResources().getColor(colorRes));
                break;

            case tabMotion:
                motionTitleTv.setTextColor(getResources().getColor(colorRes));
                motionScoreTv.setTextColor(getResources().getColor(colorRes));
                break;

            case tabSound:
                soundTitleTv.setTextColor(getResources().getColor(colorRes));
                soundLevelTv.setTextColor(getResources().getColor(colorRes));
                break;
        }
    }

    /**
     * Must be called before onCreateView, which is the only place the index is read.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Must be called before onCreateView, which is the only place the date is read.
     */
    public void setSelectedDate(long selectedDate) {
        this.selectedDate = selectedDate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs before onCreateView, so the first dialog can appear while the page is still being
        // built. Later steps need rootView, which exists by the time a dialog is dismissed.
        showTutorial();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while the fragment is resumed. onPause removes it.
        rootView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is removed from the same observer it was added to in onResume.
        rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        // Stops and releases any clip when the page pauses. Clearing the field lets the next click
        // create a new player.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }
}
