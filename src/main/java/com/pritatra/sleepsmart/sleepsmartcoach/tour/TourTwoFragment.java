/*
 * Second tour page: a live demo of two line charts, air pressure and sound level, fed random
 * values. onCreateView wires the charts, gives each its LineData through the setup methods, draws
 * once and starts updateHandler. Every 50 ms the handler draws new values and calls both update
 * methods until the view is destroyed. The update methods share one time base, seconds since
 * startTime; each throttles itself with its own last-draw timestamp, then appends points and
 * slides a 10-second window. Setup has to run before the first update, since an update returns
 * early while a chart has no data.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tour;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;

import java.util.Random;

public class TourTwoFragment extends Fragment {

    private View rootView;
    private long startTime;
    private LineChart pressureChart;
    private LineChart soundChart;
    /**
     * Semi-transparent white used for the axis lines, the grid and the flat noise line.
     */
    private final int gridColor = Color.argb(150, 255, 255, 255);

    private int pendingIndex = -1;
    /**
     * Latest demo values, written by onCreateView and by the handler, and read by the update
     * methods.
     */
    private double pressureValue = 0;
    private double soundValue = 0;
    /**
     * Zero at start, so the first update always passes the 33 ms throttle.
     */
    private long lastPressureDraw = 0;
    private long lastSoundDraw = 0;

    private Random random;

    // Feeds random demo values into both charts every 50 ms
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The charts are set only in onCreateView, so a tick before that does nothing and does
            // not reschedule itself.
            if (pressureChart != null && soundChart != null) {
                // With nextDouble in [0, 1), sin gives 0 up to about 0.84, so pressure spans about
                // 0 to 2.5 and sound 30 to about 34.2, well inside the axes of -10 to 10 and 20 to
                // 80.
                pressureValue = Math.sin(random.nextDouble()) * 3;
                soundValue = Math.sin(random.nextDouble()) * 5 + 30;

                updateSoundChart();
                updatePressureChart();
                // Ticks are 50 ms apart, longer than the 33 ms throttle, so in practice nearly
                // every tick draws.
                updateHandler.sendEmptyMessageDelayed(0, 50);
            }

            return false;
        }
    });

    private void updateSoundChart() {
        long currentTime = System.currentTimeMillis();

        // Seconds since the page view was created, used as the x value; for example, 2500 ms later
        // gives 2.5.
        float sec = (currentTime - startTime) / 1000.0f;

        // Redraw at most about 30 times per second
        if (currentTime - lastSoundDraw < 33) {
            return;
        }

        LineData data = soundChart.getData();
        if (data == null) {
            return;
        }

        // The first pair of points is placed 10 seconds back, for example at x -10 and x 0 when
        // sec is 0, so the chart spans its full 10-second window from the start. Index 0 is the
        // sound set and index 1 the noise set, in the order setupSoundChart added them.
        if (data.getEntryCount() == 0) {
            data.addEntry(new Entry(sec - 10f, (float) soundValue), 0);
            data.addEntry(new Entry(sec - 10f, 55f), 1);
        }

        data.addEntry(new Entry(sec, (float) soundValue), 0);
        // The noise set is a flat line at 55 on the 20 to 80 axis, drawn as a reference beside the
        // sound values.
        data.addEntry(new Entry(sec, 55f), 1);

        // The data object recomputes its bounds first, then the chart refreshes its axes from
        // them; without both steps the new points are not drawn.
        data.notifyDataChanged();

        soundChart.notifyDataSetChanged();
        // Caps the visible width at 10 x units, which is 10 seconds, then scrolls the view to the
        // newest x so the chart keeps moving with time.
        soundChart.setVisibleXRangeMaximum(10);
        soundChart.moveViewToX(sec);

        lastSoundDraw = currentTime;
    }

    private void setupPressureChart() {
        pressureChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        XAxis xAxis = pressureChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(gridColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        YAxis leftAxis = pressureChart.getAxisLeft();
        leftAxis.setAxisMaximum(10f);
        leftAxis.setAxisMinimum(-10f);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisLineColor(gridColor);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Forced to 5 evenly spaced labels on -10 to 10, giving -10, -5, 0, 5 and 10.
        leftAxis.setLabelCount(5, true);
        leftAxis.setGridColor(gridColor);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        YAxis rightAxis = pressureChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // Starts with no entries; updatePressureChart appends the points later.
        LineDataSet pressureSet = new LineDataSet(null, getResources().getString(R.string.home_tracking_air_pressure));
        pressureSet.setDrawCircles(false);
        pressureSet.setDrawValues(false);
        pressureSet.setDrawFilled(true);
        pressureSet.setColor(ContextCompat.getColor(getContext(), R.color.skyblue_chartline));
        // The fill runs down to -10, the axis minimum, so the gradient covers the whole area under
        // the curve.
        pressureSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet iDataSet, LineDataProvider dataProvider) {
                return -10f;
            }
        });
        pressureSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gradation_linechartfilling_skyblue));
        pressureSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        pressureSet.setLineWidth(1.8f);
        pressureSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        LineData lineData = new LineData(pressureSet);
        pressureChart.setData(lineData);
        pressureChart.moveViewToX(0f);
    }

    private void setupSoundChart() {
        soundChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        XAxis xAxis = soundChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(gridColor);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        YAxis leftAxis = soundChart.getAxisLeft();
        leftAxis.setAxisMaximum(80f);
        leftAxis.setAxisMinimum(20f);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisLineColor(gridColor);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Four forced labels on 20 to 80 give 20, 40, 60 and 80.
        leftAxis.setLabelCount(4, true);
        leftAxis.setGridColor(gridColor);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        YAxis rightAxis = soundChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        LineDataSet soundDbSet = new LineDataSet(null, getResources().getString(R.string.home_tracking_sound_db));
        soundDbSet.setDrawCircles(false);
        soundDbSet.setDrawValues(false);
        soundDbSet.setDrawFilled(true);
        soundDbSet.setColor(ContextCompat.getColor(getContext(), R.color.green_chartline));
        // The fill runs down to 20, the sound axis minimum.
        soundDbSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet iDataSet, LineDataProvider dataProvider) {
                return 20f;
            }
        });
        soundDbSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gradation_linechartfilling_green));
        soundDbSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        soundDbSet.setLineWidth(1.8f);
        soundDbSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        // Plain line with no fill; it receives the constant 55 entries in updateSoundChart.
        LineDataSet noiseSet = new LineDataSet(null, getResources().getString(R.string.home_tracking_noisy_level));
        noiseSet.setDrawCircles(false);
        noiseSet.setDrawValues(false);
        noiseSet.setColor(gridColor);
        noiseSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        noiseSet.setLineWidth(1.5f);
        noiseSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        LineData lineData = new LineData(soundDbSet);
        lineData.addDataSet(noiseSet);
        soundChart.setData(lineData);

        soundChart.moveViewToX(0f);
    }

    /**
     * Same steps as updateSoundChart, applied to the single pressure set at index 0.
     */
    private void updatePressureChart() {
        long currentTime = System.currentTimeMillis();

        float sec = (currentTime - startTime) / 1000.0f;

        // Redraw at most about 30 times per second
        if (currentTime - lastPressureDraw < 33) {
            return;
        }

        LineData data = pressureChart.getData();
        if (data == null) {
            return;
        }

        if (data.getEntryCount() == 0) {
            data.addEntry(new Entry(sec - 10f, (float) pressureValue), 0);
        }

        data.addEntry(new Entry(sec, (float) pressureValue), 0);

        data.notifyDataChanged();

        pressureChart.notifyDataSetChanged();
        pressureChart.setVisibleXRangeMaximum(10);
        pressureChart.moveViewToX(sec);

        lastPressureDraw = currentTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created before the handler's first tick and before the initial values below, both of
        // which read it.
        random = new Random();
        rootView = inflater.inflate(R.layout.fragment_tour_two, container, false);
        startTime = System.currentTimeMillis();

        pressureChart = (LineChart)rootView.findViewById(R.id.tourtwo_pressure);
        pressureChart.getDescription().setEnabled(false);

        soundChart = (LineChart)rootView.findViewById(R.id.tourtwo_sound);
        soundChart.getDescription().setEnabled(false);

        pressureValue = Math.sin(random.nextDouble()) * 3;
        soundValue = Math.sin(random.nextDouble()) * 5 + 30;

        // Both setup calls must come before the first updates, which return early while getData is
        // null.
        setupPressureChart();
        setupSoundChart();

        updateSoundChart();
        updatePressureChart();

        updateHandler.sendEmptyMessageDelayed(0, 50);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The page's charts are gone, so their updates stop.
        updateHandler.removeMessages(0);
    }
}
