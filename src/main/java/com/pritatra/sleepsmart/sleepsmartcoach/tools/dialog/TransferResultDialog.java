/*
 * Builds a non-cancelable result dialog that shows a title, a message and two charts of
 * minute-level pillow readings read from SQLite for a sleep interval. The constructor inflates the
 * layout and opens the database. The setters and chart methods fill the inflated view, and show()
 * then builds the dialog around that view. Both charts align data to whole hours around the
 * interval and label the x axis with hour-of-day text. The pressure chart plots centred and scaled
 * averages per minute, and the motion chart averages scaled values over five-minute groups and
 * colours them by a threshold.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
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
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TransferResultDialog {
    private Context context;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Converted to pixels once at construction and applied by setTitle only to long titles.
     */
    private int titleMarginStart;

    private SQLiteDatabase database;

    /**
     * If set, runs after the dialog closes when the confirm button is pressed.
     */
    private View.OnClickListener onConfirmListener = null;

    public TransferResultDialog(Context context) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(context);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_transferresult, null, false);
        titleMarginStart = DisplayUtils.dpToPx(context, 20.0F);
        this.database = SmartPillowDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * The view must already be filled by the setters and chart methods. A new dialog is built from
     * the builder on each call, and only the button can close it because cancel is disabled.
     */
    public void show() {
        if (onConfirmListener != null) {
            ((Button) dialogView.findViewById(R.id.transferresult_button_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onConfirmListener.onClick(view);
                }
            });
        } else {
            ((Button) dialogView.findViewById(R.id.transferresult_button_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        dialog = dialogBuilder.setView(dialogView).setCancelable(false).create();
        // The transparent window background lets the layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Reads AIR_AVG rows inside the interval, centres them on the midpoint of their own range,
     * scales them, and plots one line point per row on a minute-based x axis.
     */
    public void drawPressureChart(long sleepStart, long sleepEnd) {
        List<Long> x_Data = new ArrayList<>();
        List<Float> y_Data = new ArrayList<>();
        String[] selectionArgs = { String.valueOf(sleepStart), String.valueOf(sleepEnd) };
        // Both bounds are inclusive and rows come in time order, which the index-based x placement
        // below relies on.
        Cursor cursor = database.rawQuery("SELECT TIME_STAMP, AIR_AVG FROM PILLOW_MINUTE_DATA WHERE ? <= TIME_STAMP AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", selectionArgs);
        if (cursor.moveToFirst()) {
            while (true) {
                x_Data.add(cursor.getLong(0));
                y_Data.add((float)cursor.getInt(1));

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        // For an empty result these starting values are never replaced, but then no value uses
        // them.
        float min = Float.MAX_VALUE;
        float max = -1;
        for (int i=0; i < y_Data.size(); i++) {
            if (min > y_Data.get(i)) min = y_Data.get(i);
            if (max < y_Data.get(i)) max = y_Data.get(i);
        }

        // Center the values around the middle of their range, then scale them
        for (int i=0; i < y_Data.size(); i++) {
            // Worked example: with min 4000 and max 8096 the midpoint is 6048, so a reading of
            // 8096 becomes 2048 / 4096 * 0.750062, about 0.375.
            y_Data.set(i, (y_Data.get(i) - ((max + min) / 2)) / 4096 * 0.750062f);
        }

        LineChart chart = (LineChart) dialogView.findViewById(R.id.transferresult_pressurechart_lc);
        List<Entry> entries = new ArrayList<>();
        // Rounds the start down to a whole hour of epoch time, for example 23:20 becomes 23:00.
        long date_start = sleepStart - (sleepStart % DateUtils.HOUR_IN_MILLIS);
        // Rounds the end up to the next whole hour, for example 06:10 becomes 07:00. An end
        // exactly on the hour still gains a full hour.
        long date_end = sleepEnd + DateUtils.HOUR_IN_MILLIS - (sleepEnd % DateUtils.HOUR_IN_MILLIS);
        int offset = 0;
        if (x_Data.size() > 0) {
            // Minutes from the rounded start to the first row, so the first point lands at its
            // real time on the axis.
            offset = (int) ((x_Data.get(0) - date_start) / DateUtils.MINUTE_IN_MILLIS);
        }
        // Later points are placed by their position in the result, one minute apart, not by their
        // own timestamps.
        for (int i=0; i < y_Data.size(); i++) {
            float x_value = offset + i;
            float y_value = y_Data.get(i);
            entries.add(new Entry(x_value, y_value));
        }
        LineDataSet dataSet;
        dataSet = new LineDataSet(entries, "Pressure");
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setColor(ContextCompat.getColor(context, R.color.orange_maintheme));
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet iLineDataSet, LineDataProvider lineDataProvider) {
                // The fill is drawn down to -10, the same value as the fixed axis minimum, so the
                // shading reaches the bottom of the chart.
                return -10;
            }
        });
        dataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.gradation_linechartfilling_orange));
        LineData lineData = new LineData(dataSet);
        chart.setData(lineData);

        XAxis xAxis = chart.getXAxis();
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setGridColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10, 10, 0);
        // The axis spans the rounded interval in minutes, for example 23:00 to 07:00 gives 480.
        xAxis.setAxisMaximum((date_end - date_start) / DateUtils.MINUTE_IN_MILLIS);
        // One label per two hours plus one, capped at 7: an 8-hour span gives 8/2 + 1 = 5, and a
        // 14-hour span would give 8 and is capped.
        if (((date_end - date_start) / 7200000) + 1 < 7)
            xAxis.setLabelCount((int)(((date_end - date_start) / 7200000) + 1), true);
        else
            xAxis.setLabelCount(7, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Turns an x value in minutes back into a time of day. The "ha" pattern in the US
                // locale produces text such as "11PM" in the device's time zone.
                final DateFormat dateFormatChart = new SimpleDateFormat("ha", Locale.US);
                return dateFormatChart.format(new Date(date_start + Math.round(value) * DateUtils.MINUTE_IN_MILLIS));
            }
        });

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setTextColor(Color.BLACK);
        axisLeft.setAxisLineColor(Color.BLACK);
        // The y range is fixed rather than fitted to the data, so every night is shown on the same
        // scale.
        axisLeft.setAxisMinimum(-10f);
        axisLeft.setAxisMaximum(10f);
        axisLeft.setLabelCount(5, true);

        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.notifyDataSetChanged();
    }

    /**
     * Titles longer than 25 characters get the start margin set at construction. Shorter titles
     * leave the layout parameters as they are.
     */
    public void setTitle(String title) {
        ((TextView)dialogView.findViewById(R.id.transferresult_title_tv)).setText(title);
        if (title.length() > 25) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)((TextView)dialogView.findViewById(R.id.transferresult_title_tv)).getLayoutParams();
            params.setMarginStart(titleMarginStart);
        }
    }

    /**
     * Reads AIR_MAXSUBMIN rows inside the interval, scales each one, averages them in groups of
     * five, and plots the averages as bars on an x axis counted in five-minute slots.
     */
    public void drawMotionChart(long sleepStart, long sleepEnd) {
        final BarChart chart = (BarChart) dialogView.findViewById(R.id.transferresult_motionchart_bc);

        final int SHIFT_SIZE = 5;
        List<Float> rollingframe = new ArrayList<>(SHIFT_SIZE);

        List<Long> x_Data = new ArrayList<>();
        List<Float> y_Data = new ArrayList<>();
        String[] selectionArgs = { String.valueOf(sleepStart), String.valueOf(sleepEnd) };
        Cursor cursor = database.rawQuery("SELECT TIME_STAMP, AIR_MAXSUBMIN FROM PILLOW_MINUTE_DATA WHERE ? <= TIME_STAMP AND TIME_STAMP <= ? ORDER BY TIME_STAMP ASC", selectionArgs);
        if (cursor.moveToFirst()) {
            while (true) {
                // Average the samples in groups of SHIFT_SIZE
                if (rollingframe.size() == SHIFT_SIZE) {
                    // A full group is flushed at the start of the next row, so the group that ends
                    // the result is handled by the block after the loop.
                    y_Data.add((rollingframe.get(0) + rollingframe.get(1) +
                            rollingframe.get(2) + rollingframe.get(3) + rollingframe.get(4)) / SHIFT_SIZE);
                    rollingframe.clear();
                }

                // Only the first row of each group records a timestamp, and only the first of
                // these is used, to compute the offset.
                if (rollingframe.size() == 0) {
                    x_Data.add(cursor.getLong(0));
                }
                // Each sample is scaled before averaging, in the same way as the pressure values
                // but without centring.
                rollingframe.add(cursor.getInt(1) / 4096f * 0.750062f);

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();

        // The remaining group is averaged by its real size: 12 rows give groups of 5, 5 and 2, so
        // three bars, the last being the sum of two samples divided by 2.
        if (rollingframe.size() > 0) {
            float sum = 0;
            for (float value: rollingframe)
                sum += value;
            y_Data.add((sum / rollingframe.size()));
            rollingframe.clear();
        }

        List<BarEntry> entries_0 = new ArrayList<>();
        List<BarEntry> entries_1 = new ArrayList<>();

        long date_start = sleepStart - (sleepStart % DateUtils.HOUR_IN_MILLIS);
        long date_end = sleepEnd + DateUtils.HOUR_IN_MILLIS - (sleepEnd % DateUtils.HOUR_IN_MILLIS);
        int offset = 0;
        if (x_Data.size() > 0) {
            // Offset is in five-minute slots, matching the axis unit of this chart.
            offset = (int) ((x_Data.get(0) - date_start) / (5 * DateUtils.MINUTE_IN_MILLIS));
        }
        for (int i=0; i < y_Data.size(); i++) {
            float x_value = offset + i;
            float y_value = y_Data.get(i);
            // Averages above 5 go into the high-motion set with its own colour. A value of exactly
            // 5 counts as low.
            if (y_value > 5)
                entries_1.add(new BarEntry(x_value, y_value));
            else
                entries_0.add(new BarEntry(x_value, y_value));
        }
        BarDataSet bardataSet_0 = new BarDataSet(entries_0, "Motion_low");
        bardataSet_0.setDrawValues(false);
        bardataSet_0.setColor(ContextCompat.getColor(context, R.color.light_grey));
        BarDataSet bardataSet_1 = new BarDataSet(entries_1, "Motion_high");
        bardataSet_1.setDrawValues(false);
        bardataSet_1.setColor(ContextCompat.getColor(context, R.color.skyblue_chartbar));
        BarData barData = new BarData(bardataSet_0, bardataSet_1);
        chart.setData(barData);

        XAxis xAxis = chart.getXAxis();
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setGridColor(Color.BLACK);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.enableGridDashedLine(10, 10, 0);
        // Counted in five-minute slots, for example a span from 23:00 to 07:00 gives 480 / 5 = 96.
        xAxis.setAxisMaximum((date_end - date_start) / (5 * DateUtils.MINUTE_IN_MILLIS));
        if (((date_end - date_start) / 7200000) + 1 < 7)
            xAxis.setLabelCount((int)(((date_end - date_start) / 7200000) + 1), true);
        else
            xAxis.setLabelCount(7, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                final DateFormat dateFormatChart = new SimpleDateFormat("ha", Locale.US);
                // Multiplies the slot index by five minutes to turn it back into a time, so the
                // hour labels match the pressure chart.
                return dateFormatChart.format(new Date(date_start + Math.round(value) * (5 * DateUtils.MINUTE_IN_MILLIS)));
            }
        });

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setDrawGridLines(false);
        axisLeft.setTextColor(Color.BLACK);
        axisLeft.setAxisLineColor(Color.BLACK);
        // The y axis is fixed at 0 to 20, so the two bar sets share one scale across nights.
        axisLeft.setAxisMaximum(20f);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setLabelCount(5, true);

        chart.getAxisRight().setEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(true);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.notifyDataSetChanged();
    }

    public void setMessage(String message) {
        ((TextView)dialogView.findViewById(R.id.transferresult_message_tv)).setText(message);
    }

}
