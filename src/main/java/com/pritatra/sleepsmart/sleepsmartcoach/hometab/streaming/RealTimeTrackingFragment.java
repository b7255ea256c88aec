/*
 * Shows a live sleep-tracking screen. Pressure packets arriving as broadcasts are plotted on one
 * line chart, and a background thread polls the microphone level about every 50 ms to plot it on a
 * second chart and drive a waveform. onCreate registers the receiver and schedules alarms from the
 * preferences. onCreateView records the start time, builds the views and starts Bluetooth
 * streaming and sound polling. A one-second countdown then swaps the charts for an animated
 * placeholder. The stop button saves the session times, cancels alarms, stops recording, polling
 * and streaming, returns to the first tab and starts a data transfer.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.hometab.streaming;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AlarmScheduler;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.VibrationStopThread;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.DataTransferThread;

public class RealTimeTrackingFragment extends Fragment {

    private DynamicSineWaveView waveformView;
    private TextView countdownText;
    private Button stopButton;

    private TextView placeholderCommentText;
    private TextView optionCommentText;

    private LinearLayout contentLayout;
    private LinearLayout placeholderLayout;

    private LinearLayout pressureChartContainer;
    private LinearLayout soundChartContainer;

    /**
     * Seconds left before the charts are hidden. Each countdown tick lowers it by one, so starting
     * at 6 the charts disappear about six seconds after onCreateView.
     */
    private int countdownSeconds = 6;

    /**
     * True from onCreateView until the countdown ends or the fragment pauses. A
     * BLE_CONNECT_SUCCESS broadcast restarts streaming only while this is true.
     */
    private boolean isTracking;

    private final int axisColor = Color.argb(150, 255, 255, 255);

    /**
     * Cleared in onPause. A countdown tick that sees false does nothing and schedules no further
     * tick, so the countdown chain ends there.
     */
    private boolean isResumed = true;

    private BluetoothController bluetoothService;
    private AppPreferences settings;

    // CHART
    private int currentPressure;
    /**
     * -1 means no packet has been seen yet. The first packet's value becomes the zero point for
     * every later pressure point, and a disconnect does not reset it.
     */
    private int basePressure = -1;

    /**
     * Size of the ring buffer that smooths the sound level fed to the waveform.
     */
    private final int windowSize = 7;
    private double soundLevel;
    /**
     * Ring buffer holding the latest windowSize sound levels. windowHead is the oldest slot,
     * writeIndex the next slot to fill, and sampleCount the number filled, which is capped at
     * windowSize.
     */
    private double[] soundSamples = new double[windowSize];
    private int windowHead = 0;
    private int writeIndex = 0;
    private int sampleCount = 0;
    /**
     * Times of the last plotted points, used to plot at most one point per 33 ms on each chart. A
     * start of 0 lets the first call through.
     */
    private long lastPressureUpdate = 0;
    private long lastSoundUpdate = 0;

    private LineChart pressureChart = null;
    private LineChart soundChart = null;

    /**
     * Set in onCreateView. Chart x values are seconds elapsed since this moment.
     */
    private long startTime = -1;

    private MediaPlayer alarmPlayer;

    /**
     * Background sound-polling thread. It stays null unless the microphone permission is granted
     * and saving sound files is enabled.
     */
    private Thread soundThread;

    /**
     * Overwrites the oldest sample once the buffer is full. Trace with 7 slots: samples 1 to 7
     * fill slots 0 to 6 with head 0; sample 8 goes to slot 0 and head moves to 1; sample 9 goes to
     * slot 1, leaving head and writeIndex both at 2.
     */
    private void addSoundSample(double value) {
        soundSamples[writeIndex] = value;
        writeIndex = (writeIndex + 1) % windowSize;
        if (sampleCount == windowSize) {
            windowHead = (windowHead + 1) % windowSize;
        } else {
            sampleCount++;
        }
    }

    private void playAlarm(Context context, Uri alarmUri) {
        if (alarmPlayer != null) alarmPlayer.release(); // a second alarm replaces the first
        // MediaPlayer.create returns null when the URI cannot be prepared, in which case no sound
        // plays and alarmPlayer stays null.
        alarmPlayer = MediaPlayer.create(context, alarmUri);
        if (alarmPlayer != null) {
            alarmPlayer.start();
        }
    }

    /**
     * The connected case gives reassurance text; the disconnected case shows a not-connected
     * message and empties the second line.
     */
    private void setConnectionStatus(boolean isConnected) {
        if (isConnected) {
            placeholderCommentText.setText(getString(R.string.home_tracking_sleepsmart_will_keep_tracking));
            optionCommentText.setText(getString(R.string.home_tracking_good_night_and_rest_well));
        } else {
            placeholderCommentText.setText(getString(R.string.home_tracking_sleepsmart_pillow_is_not_connected));
            optionCommentText.setText("");
        }
    }

    /**
     * Rebuilds the pressure chart with a fresh, empty data set. It is called again on every
     * successful connection, so the plot starts over after a reconnect.
     */
    private void setupPressureChart() {
        // x축
        XAxis xAxis = pressureChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(axisColor);         // x축 선 컬러
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);     //x축 위치
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // y축 (left)
        YAxis leftAxis = pressureChart.getAxisLeft();
        leftAxis.setAxisMaximum(10f);       // y축 최대값
        leftAxis.setAxisMinimum(-10f);      // y축 최소값
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisLineColor(axisColor);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // With the forced count of 11 labels on the range -10 to 10, the grid lines fall every 2
        // units.
        leftAxis.setLabelCount(11, true);       // Y축 라벨 개수, force가 true면 반드시 개수 유지
        leftAxis.setGridColor(axisColor);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));  // For Y Axis

        // y축 (right)
        YAxis rightAxis = pressureChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // 그래프
        LineDataSet set = new LineDataSet(null, getResources().getString(R.string.home_tracking_air_pressure));
        set.setDrawCircles(false);     // x축 위 point 그리기 여부
        set.setDrawValues(false);     // x축 위 value 표시 여부
        set.setDrawFilled(true);      // fill 여부
        set.setColor(ContextCompat.getColor(getContext(), R.color.skyblue_chartline));
        set.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // -10 matches the axis minimum, so the fill reaches down to the bottom of the
                // chart.
                return -10f;      // 채워지는 영역의 경계선 지정
            }
        });
        set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gradation_linechartfilling_skyblue));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);  // y축 설정
        set.setLineWidth(1.8f);        // line 두께
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);    // line 개형
        // Data set index 0 is the only set here; updatePressureChart adds every point to index 0.
        LineData data = new LineData(set);
        pressureChart.setData(data);
        pressureChart.moveViewToX(0f);
    }

    /**
     * Builds two data sets: index 0 is the measured sound level and index 1 is a flat reference
     * line that updateSoundChart feeds a constant 55.
     */
    private void setupSoundChart() {
        // x축
        XAxis xAxis = soundChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineWidth(1f);
        xAxis.setAxisLineColor(axisColor);         // x축 선 컬러
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);     //x축 위치
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // y축 (left)
        YAxis leftAxis = soundChart.getAxisLeft();
        leftAxis.setAxisMaximum(80f);
        leftAxis.setAxisMinimum(20f);      // y축 최소값
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisLineColor(axisColor);
        leftAxis.setAxisLineWidth(1f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Four forced labels on the range 20 to 80 put grid lines at 20, 40, 60 and 80.
        leftAxis.setLabelCount(4, true);       // Y축 라벨 개수, force가 true면 반드시 개수 유지
        leftAxis.setGridColor(axisColor);
        leftAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.white));  // For Y Axis

        // y축 (right)
        YAxis rightAxis = soundChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // 그래프
        LineDataSet set = new LineDataSet(null, getResources().getString(R.string.home_tracking_sound_db));
        set.setDrawCircles(false);     // x축 위 point 그리기 여부
        set.setDrawValues(false);     // x축 위 value 표시 여부
        set.setDrawFilled(true);      // fill 여부
        set.setColor(ContextCompat.getColor(getContext(), R.color.green_chartline));
        set.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // 20 matches the axis minimum, so the fill reaches the bottom edge.
                return 20f;      // 채워지는 영역의 경계선 지정
            }
        });
        set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.gradation_linechartfilling_green));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);  // y축 설정
        set.setLineWidth(1.8f);        // line 두께
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);    // line 개형
        LineData data = new LineData(set);

        // 그래프
        LineDataSet set2 = new LineDataSet(null, getResources().getString(R.string.home_tracking_noisy_level));
        set2.setDrawCircles(false);     // x축 위 point 그리기 여부
        set2.setDrawValues(false);     // x축 위 value 표시 여부
        set2.setColor(axisColor);
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);  // y축 설정
        set2.setLineWidth(1.5f);        // line 두께
        set2.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);    // line 개형
        // The second set has no fill, so only the sound curve is shaded.
        data.addDataSet(set2);


        soundChart.setData(data);
        soundChart.moveViewToX(0f);
    }

    private void clearPressureChart() {
        // LineChart.clear removes the data, so getData returns null and updatePressureChart stops
        // adding points until setupPressureChart runs again on reconnect.
        pressureChart.clear();
    }

    private void updatePressureChart() {
        long now = System.currentTimeMillis();
        // Elapsed seconds since onCreateView. For example, 12,500 ms after the start this gives
        // 12.5.
        float recordedTime = (now - startTime) / 1000.0f;

        // Throttle: packets arriving less than 33 ms after the last plotted point are dropped, not
        // queued.
        if (now - lastPressureUpdate < 33) return;
        Log.d("RealTimeTracking", "currentPressure : " + currentPressure);
        // The offset from the first reading is scaled by 1/4096 and then by 0.750062. A raw value
        // 8192 above the baseline gives 2 × 0.750062 ≈ 1.50, and the first packet itself always
        // plots 0.
        float currentPressureInmmHg = (currentPressure - basePressure) / 4096.0f * 0.750062f;

        LineData data = pressureChart.getData();
        // Null after clearPressureChart or before setupPressureChart, for example when the pillow
        // was not connected at start.
        if (data == null) return;

        // The first point is doubled at 10 seconds earlier, so the chart already spans its full
        // 10-second window instead of starting with a single point.
        if (data.getEntryCount() == 0) {
            data.addEntry(new Entry(recordedTime - 10f, currentPressureInmmHg), 0);
        }
        data.addEntry(new Entry(recordedTime, currentPressureInmmHg), 0);

        data.notifyDataChanged();
        pressureChart.notifyDataSetChanged();

        // The visible range is set after the data change so the chart shows only the last 10
        // seconds; moveViewToX then scrolls to the newest point.
        pressureChart.setVisibleXRangeMaximum(10);  // 표시할 x축 범위가 10이다.
        pressureChart.moveViewToX(recordedTime);

        lastPressureUpdate = now;
    }

    private void updateSoundChart() {
        long now = System.currentTimeMillis();
        float recordedTime = (now - startTime) / 1000.0f;

        // Same 33 ms throttle as the pressure chart. Polling runs about every 50 ms, so most polls
        // produce a point.
        if (now - lastSoundUpdate < 33) return;

        LineData data = soundChart.getData();
        // Null when setupSoundChart never ran, which happens without the microphone permission or
        // the save-sound setting.
        if (data == null) return;

        if (data.getEntryCount() == 0) {

            // Both sets get a back-dated starting point so each fills the 10-second window from
            // the first update.
            data.addEntry(new Entry(recordedTime - 10f, (float)soundLevel), 0);
            data.addEntry(new Entry(recordedTime - 10f, 55), 1);

        }
        data.addEntry(new Entry(recordedTime, (float)soundLevel), 0);
        data.addEntry(new Entry(recordedTime, 55), 1);

        data.notifyDataChanged();
        soundChart.notifyDataSetChanged();

        soundChart.setVisibleXRangeMaximum(10);  // 표시할 x축 범위가 10이다.
        soundChart.moveViewToX(recordedTime);

        lastSoundUpdate = now;
    }

    /**
     * Runs on the main thread for the four actions in createIntentFilter, so it can touch the
     * charts and text views directly.
     */
    BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BLE_STREAMING_READ_PACKET".equals(intent.getAction())) {
                // Use data to update the chart
                byte[] data = intent.getByteArrayExtra("data");
                // Packets shorter than three bytes are ignored, so they leave currentPressure and
                // the baseline unchanged.
                if (data == null || data.length < 3) {
                    return;
                }
                // three bytes, most significant first
                currentPressure = ((data[0] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                if (basePressure == -1) {
                    basePressure = currentPressure;
                }

                updatePressureChart();

            } else if ("BLE_DISCONNECTED".equals(intent.getAction())) {
                Log.d("RealTimeTracking", "BLE Disconnected");
                setConnectionStatus(false);
                // Only the chart is cleared. basePressure keeps the first reading, so after a
                // reconnect points are still measured against it.
                clearPressureChart();

            } else if ("BLE_CONNECT_SUCCESS".equals(intent.getAction())) {
                Log.d("RealTimeTracking", "Connected, start streaming");
                setConnectionStatus(true);
                // The chart is rebuilt on every connect, discarding the points plotted before the
                // disconnect.
                setupPressureChart();
                // now start reading from the BLE
                if (isTracking) {
                    bluetoothService.startStreaming();
                }

            } else if ("SOUND_ALARM".equals(intent.getAction())) {
                Log.d("RealTimeTracking", "Sound Alarm");
                // Uses the device's default ringtone. Stopping and releasing it is left to the
                // stop button or onDestroy.
                playAlarm(getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

            }
        }
    };

    // mean of the buffered sound samples
    private float averageSoundLevel() {
        // Reads sampleCount entries starting at the oldest slot, wrapping with the modulus. With
        // no samples this divides 0 by 0 and gives NaN, so callers add a sample first.
        double avg = 0.0;
        for (int i = 0; i < sampleCount; i++) {
            avg += soundSamples[(windowHead + i) % windowSize];
        }
        return (float)avg / sampleCount;
    }

    private void startCountdown() {
        // Each call creates a new Handler and posts one message one second later. The next tick is
        // scheduled only from inside the current one, so a single chain runs.
        android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isResumed) {
                    countdownSeconds = countdownSeconds - 1;
                    // On the last tick the charts are hidden and streaming stops. The sound
                    // polling thread keeps running and keeps updating the waveform.
                    if (countdownSeconds == 0) {
                        isTracking = false;
                        contentLayout.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                        waveformView.startAnimation();
                        setConnectionStatus(bluetoothService.isConnected());
                        if (bluetoothService.isStreaming()) {
                            bluetoothService.stopStreaming();
                        }
                    } else {
                        // The plural resource takes the count twice: once to pick the plural form
                        // and once as the number shown.
                        countdownText.setText(getResources().getQuantityString(R.plurals.home_tracking_graphs_will_disappear_in, countdownSeconds, countdownSeconds));
                        startCountdown();
                    }
                }
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are obtained through getInstance and kept for the whole fragment lifetime;
        // onCreateView and the receiver use them.
        bluetoothService = BluetoothController.getInstance(getContext());
        settings = AppPreferences.getInstance(getContext());
        // Registered on the host activity and unregistered in onDestroy. Broadcasts can therefore
        // arrive before onCreateView has bound the views.
        getActivity().registerReceiver(bleReceiver, createIntentFilter());

        AlarmScheduler alarmScheduler = new AlarmScheduler(getContext());

        // Alarms are scheduled as soon as the fragment is created; only the stop button cancels
        // them.
        if (settings.isAlarmVibration()) {
            alarmScheduler.scheduleWakeupAlarm();
        }

        if (settings.isAlarmSound()) {
            alarmScheduler.scheduleSoundAlarm();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_realtimetracking, container, false);

        // Resetting the start time here means every chart time and the saved session start are
        // measured from view creation.
        startTime = System.currentTimeMillis();
        isTracking = true;
        bindViews(rootView);

        // Streaming starts only when already connected. Otherwise it waits for
        // BLE_CONNECT_SUCCESS, which starts it while isTracking is still true.
        if (bluetoothService.isConnected()) {
            setupPressureChart();
            bluetoothService.startStreaming();
        }


        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (settings.isSaveSoundFiles()) {
                // The sound chart must have data before polling starts, because updateSoundChart
                // returns early while the chart has no data.
                setupSoundChart();
                startSoundRecording();

                soundThread = new Thread(soundPollingTask);
                soundThread.start();
            }
        }

        startCountdown();

        return rootView;
    }

    /**
     * The path is the app's external files directory followed by /SoundData/. Nothing happens if
     * the host activity's homeDataStore is null, and the cast requires the fragment to be hosted
     * by ActivityMain.
     */
    public void startSoundRecording() {
        // actual data generation from Microphone recording
        String path = getContext().getExternalFilesDir(null) + "/SoundData/";
        if (((ActivityMain) getActivity()).homeDataStore != null) {
            ((ActivityMain) getActivity()).homeDataStore.setSavePath(path);
            ((ActivityMain) getActivity()).homeDataStore.setSaveFiles(settings.isSaveSoundFiles());
            ((ActivityMain) getActivity()).homeDataStore.startRecording();
        }
    }

    private Runnable soundPollingTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends only through the interrupt flag. Both the stop button and onDestroy
            // interrupt this thread.
            while (true) {
                if (Thread.interrupted()) {
                    return;
                }
                try {
                    // Chart and view updates must run on the main thread, so each poll is posted
                    // there. The sleep then spaces the polls about 50 ms apart.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (((ActivityMain) getActivity()).homeDataStore != null) {
                                // If homeDataStore is null, the previous soundLevel is reused and
                                // keeps being plotted.
                                soundLevel = ((ActivityMain) getActivity()).homeDataStore.getSoundLevel();
                            }
                            updateSoundChart();
                            // The sample is added before averaging so sampleCount is at least one
                            // and the average is never NaN.
                            addSoundSample(soundLevel);
                            // 55 is the reference level drawn on the sound chart, so an average of
                            // 55 gives scale 1.0 and an average of 66 gives 1.2.
                            waveformView.setBaseWaveAmplitudeScale(averageSoundLevel() / 55.0f);
                            waveformView.refreshWave();

                        }
                    });
                    // An interrupt that arrives during sleep throws InterruptedException, which
                    // clears the interrupt flag.
                    Thread.sleep(50L);
                } catch (Exception pE) {
                    Log.d("RealTimeTracking", "SoundObserver error");
                    Log.d("RealTimeTracking", "ERROR :: " + pE.toString());
                    // Setting the flag again makes the next loop check return. Any other exception
                    // in the body, such as a failing call on the activity, also ends the loop
                    // after logging.
                    Thread.currentThread().interrupt();
                }
            }
        }
    };

    public void bindViews(View rootView) {
        contentLayout = (LinearLayout) rootView.findViewById(R.id.home_tracking_content_ll);
        placeholderLayout = (LinearLayout) rootView.findViewById(R.id.home_tracking_placeholder_ll);
        // The placeholder stays hidden until the countdown ends or the fragment pauses.
        placeholderLayout.setVisibility(View.GONE);
        waveformView = (DynamicSineWaveView) rootView.findViewById(R.id.home_tracking_placeholder_waveform_wv);
        // Six waves in the theme colour; the last is drawn 2 dp wide, the others 1 dp.
        waveformView.addWave(0.5f, 0.5f, 0, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 1.0f));
        waveformView.addWave(-0.05f, 2.0f, 0.5f, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 1.0f));
        waveformView.addWave(0.05f, 2.0f, 0.5f, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 1.0f));
        waveformView.addWave(0.2f, 2.0f, 0.5f, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 1.0f));
        waveformView.addWave(0.35f, 2.0f, 0.5f, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 1.0f));
        waveformView.addWave(0.5f, 2.0f, 0.5f, getResources().getColor(R.color.orange_maintheme), DisplayUtils.dpToPx(getContext(), 2.0f));
        waveformView.setBaseWaveAmplitudeScale(1.0f);

        placeholderCommentText = (TextView) rootView.findViewById(R.id.home_tracking_placeholder_comment_tv);
        optionCommentText = (TextView) rootView.findViewById(R.id.home_tracking_placeholder_optioncomment_tv);

        countdownText = (TextView) rootView.findViewById(R.id.home_tracking_content_countdown_tv);
        // Shows the starting count of 6 before the first tick changes it.
        countdownText.setText(getResources().getQuantityString(R.plurals.home_tracking_graphs_will_disappear_in, countdownSeconds, countdownSeconds));


        stopButton = (Button) rootView.findViewById(R.id.home_tracking_stop_btn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CloudDataUploader cloudDataUploader = CloudDataUploader.getInstance(getContext());
                // Saves the span from view creation to the press.
                cloudDataUploader.saveButtonTimes(startTime, System.currentTimeMillis());

                AlarmScheduler alarmScheduler = new AlarmScheduler(getContext());
                if (settings.isAlarmVibration()) {
                    // A VibrationStopThread is started only when vibration alarms are enabled with
                    // a positive count; the wake-up alarm is cancelled either way.
                    if (settings.getAlarmVibrationCount() > 0) {
                        new VibrationStopThread(getContext()).start();
                    }
                    alarmScheduler.cancelWakeupAlarm();
                }

                if (settings.isAlarmSound()) {
                    alarmScheduler.cancelSoundAlarm();
                    // Stopped before release because isPlaying is queried first; the reference is
                    // nulled so onDestroy does not release it a second time.
                    if (alarmPlayer != null) {
                        if (alarmPlayer.isPlaying()) {
                            alarmPlayer.stop();
                        }
                        alarmPlayer.release();
                        alarmPlayer = null;
                    }
                }

                if (soundThread != null) {
                    // Ends the polling loop; see the interrupt handling in soundPollingTask.
                    soundThread.interrupt();
                }

                if (((ActivityMain) getActivity()).homeDataStore != null) {
                    ((ActivityMain) getActivity()).homeDataStore.stopRecording();
                }

                // Recording and streaming are stopped before the tab switch and the data transfer
                // start.
                if (bluetoothService.isStreaming()) {
                    bluetoothService.stopStreaming();
                }

                ((ActivityMain) getActivity()).selectTab(0);

                // Starts after all capture has stopped.
                new DataTransferThread(getContext()).start();
            }
        });

        pressureChartContainer = (LinearLayout) rootView.findViewById(R.id.home_tracking_content_pressurechartcontainer_ll);
        soundChartContainer = (LinearLayout) rootView.findViewById(R.id.home_tracking_content_soundchartcontainer_ll);

        // Charts are created in code and given weight 1 to fill their containers. Touch, scaling
        // and dragging are turned off, so the view moves only through moveViewToX.
        pressureChart = new LineChart(getActivity());
        pressureChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        pressureChartContainer.addView(pressureChart);
        pressureChart.setClickable(false);
        pressureChart.setTouchEnabled(false);
        pressureChart.setScaleEnabled(false);
        pressureChart.setDragEnabled(false);
        pressureChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        pressureChart.getDescription().setEnabled(false);
        // Shown while the chart has no data, which happens when no pillow is connected at start or
        // after a disconnect.
        pressureChart.setNoDataText("No pillow connected.");
        pressureChart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));

        soundChart = new LineChart(getActivity());
        soundChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        soundChartContainer.addView(soundChart);
        soundChart.setClickable(false);
        soundChart.setTouchEnabled(false);
        soundChart.setScaleEnabled(false);
        soundChart.setDragEnabled(false);
        soundChart.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        soundChart.getDescription().setEnabled(false);
        // Shown when setupSoundChart never ran because of missing permission or a disabled
        // setting.
        soundChart.setNoDataText("Please allow to record sounds on Setting page.");
        soundChart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.orange_maintheme));
    }

    /**
     * Lists the four actions bleReceiver handles; an action missing here would never reach the
     * receiver.
     */
    public IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_STREAMING_READ_PACKET");
        intentFilter.addAction("BLE_CONNECT_SUCCESS");
        intentFilter.addAction("BLE_DISCONNECTED");
        intentFilter.addAction("SOUND_ALARM");
        return intentFilter;
    }

    @Override
    public void onPause() {
        Log.d("RealTimeTracking", "onPause");
        super.onPause();

        // Pausing stops streaming. Because isTracking is also set to false, a later connection
        // does not restart it.
        if (bluetoothService.isStreaming()) {
            bluetoothService.stopStreaming();
        }

        isTracking = false;
        // Stops the countdown chain at its next tick. The placeholder is then shown at once
        // instead of waiting for the countdown.
        isResumed = false;

        contentLayout.setVisibility(View.GONE);
        placeholderLayout.setVisibility(View.VISIBLE);
        waveformView.startAnimation();
        setConnectionStatus(bluetoothService.isConnected());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches the charts after this
        // point.
        getActivity().unregisterReceiver(bleReceiver);
        // Left without the stop button: the alarm, the sound polling and the microphone stop too.
        if (alarmPlayer != null) alarmPlayer.release();
        if (soundThread != null) soundThread.interrupt();
        if (((ActivityMain) getActivity()).homeDataStore != null) ((ActivityMain) getActivity()).homeDataStore.stopRecording();
    }

}
