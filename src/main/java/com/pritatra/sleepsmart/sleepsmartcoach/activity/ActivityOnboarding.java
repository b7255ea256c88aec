/*
 * Runs first-launch setup as a scripted chat between a coach and the user, moving through numbered
 * steps held in currentStep. showNextMessages picks the coach lines for the current step and plays
 * them one at a time on a Handler. When the last line is shown it calls showUserOptions, which
 * puts text input or reply buttons in the input container. Each reply sets the next step and calls
 * showNextMessages again. Results from other screens, the permission dialog and Bluetooth
 * broadcasts also set currentStep and restart that loop, ending in finishOnboarding.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.MessageSequence.SequenceHandler;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChartMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ChatAdapter;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.chat.ChatMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.ImageMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.chat.TextMessage;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.SoftKeyboardWatcher;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.CloudDataUploader;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.PermissionDialogFragment;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM;
import static com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT;
import static com.github.mikephil.charting.data.LineDataSet.Mode.HORIZONTAL_BEZIER;

/**
 * The permission dialog callback starts the chat, and the keyboard watcher callbacks shrink and
 * restore the chat list around the soft keyboard.
 */
public class ActivityOnboarding extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, PermissionDialogFragment.PermissionCallback, SoftKeyboardWatcher.KeyboardListener {

    /**
     * The step constants are compile-time constants, which lets them be used as case labels in
     * both switch statements. Several cases fall through on purpose to chain two steps' messages
     * into one sequence.
     */
    private final int stepOne = 1; // Coach introduction, user enters name
    private final int stepTwo = 2; // Offer profile setup
    private final int stepThree = 3; // Profile setup postponed
    private final int stepFour = 4; // Pillow squeeze instruction
    private final int stepFive = 5; // Enable bluetooth and start pillow search
    private final int stepSix = 6; // BL connection in progress
    private final int stepSeven = 7; // BL connection successful
    private final int stepEight = 8; // BL connection not successful
    private final int stepNine = 9; // Setup pillow later
    private final int stepTen = 10; // Name the pillow
    private final int stepEleven = 11; // Live air pressure chart of the pillow
    private final int stepTwelve = 12; // Pillow setup done or postponed
    private final int stepThirteen = 13;
    private final int stepFourteen = 14; // Close onboarding screen
    private View rootView;
    private AppPreferences pillowProfile;
    private LinearLayout chatListContainer;
    private ListView chatList;
    private LinearLayout userInputContainer;
    private LinearLayout keyboardSpacer;
    /**
     * Chat list container height from before the keyboard appeared, written in onKeyboardShown and
     * put back in onKeyboardHidden.
     */
    private int savedChatListHeight;
    private ChatAdapter chatAdapter;
    /**
     * Replaced on every showNextMessages call; the sequence callback reschedules itself through
     * this field, so it must point at the handler that is currently running.
     */
    private Handler messageHandler;
    private SoftKeyboardWatcher viewHelper;
    /**
     * Reply labels for the step on screen. Button listeners read this field when clicked, not when
     * created, so they see whatever array was loaded last.
     */
    private String[] userOptions;
    private SleepDatabase profileStore;

    private BluetoothController bluetoothManager;
    private PermissionDialogFragment permissionDialog;

    /**
     * -1 marks "no baseline yet". The first streamed sample replaces it and it is never reset, so
     * every later chart in this activity is measured against that first sample.
     */
    private float baselinePressure = -1.0f;
    private float pressureValue;
    private LineChart pressureChart;
    /**
     * Time of the last plotted point, used to throttle plotting to at most one point per 33 ms.
     */
    private long lastPlotTime = 0;
    /**
     * Set when the chart is created; x values are seconds since this moment.
     */
    private long chartStartTime = 0;

    /**
     * Starts at 0, which no case handles, so nothing is shown until onPermissionsChanged sets
     * stepOne.
     */
    private int currentStep = 0;

    /**
     * Adds one message, redraws the list and scrolls so the newest message is visible.
     */
    public void appendMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        chatAdapter.notifyDataSetChanged();
        scrollChatToBottom();
    }

    /**
     * Trims first, so input made only of spaces counts as empty; "  " gives length 0 and returns
     * true.
     */
    public boolean isInputEmpty(EditText editText) {
        if (editText.getText().toString().trim().length() == 0)
            return true;
        return false;
    }

    /**
     * Stores the finished flag before leaving, so it is already written when ActivityMain starts.
     * CLEAR_TOP plus finish() leaves this screen out of the back stack.
     */
    public void finishOnboarding() {

        SharedPreferences globalPrefs = getSharedPreferences("SleepSmart", MODE_PRIVATE);
        globalPrefs.edit().putBoolean("onboardingFinished", true).apply();

        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a reply button of the same style for every step; only the background drawable and
     * label change.
     */
    private Button createOptionButton(int backgroundResId, String label) {
        Button button = new Button(this);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(0, DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 10.0f), DisplayUtils.dpToPx(this, 5.0f));
        // Removing the transformation method shows the label with its own letter case instead of
        // the button's default all-caps.
        button.setTransformationMethod(null);
        button.setPadding(DisplayUtils.dpToPx(this, 15.0f), 0, DisplayUtils.dpToPx(this, 15.0f), 0);
        button.setLayoutParams(buttonParams);
        button.setText(label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setTextColor(Color.WHITE);
        button.setBackground(ContextCompat.getDrawable(this, backgroundResId));
        return button;
    }

    /**
     * Shows a drawable in a dimmed, untitled dialog with rounded corners. Disk caching is turned
     * off for this load.
     */
    private void showImageDialog(int drawableId) {
        // setup dialog view
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_image, null, false);
        ImageView dialogImage;
        dialogImage = (ImageView) dialogView.findViewById(R.id.image_image_iv);
        Glide.with(this)
            .load(Integer.valueOf(drawableId))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
            .apply(new RequestOptions().transform(new RoundedCorners(DisplayUtils.dpToPx(this, 10.0f))))
            .into(dialogImage);

        // show dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        // Outside touches are ignored at first so the image can't be dismissed by a stray tap; the
        // delayed message below turns them back on after 3000 ms.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                dialog.setCanceledOnTouchOutside(true);
                return true;
            }
        }).sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * Builds a row with a stretching text field and a fixed 70 dp send button. The click handler
     * saves the text in a way that depends on the step: stepOne stores the user name, stepTen
     * stores the pillow name.
     */
    private void addTextInput(int stringId) {

        // Input edittext configuration
        final LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // With weight 1 the text field takes all width left after the send button, which has
        // weight 0.
        lpInput.weight=1;
        lpInput.setMargins(DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 5.0f));

        final EditText input = new EditText(this);
        input.setLayoutParams(lpInput);
        input.setHint(stringId);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        input.setBackgroundResource(R.drawable.rounded_edittext);
        input.setPadding(DisplayUtils.dpToPx(this, 5.0f),
            0,
            0,
            0);

        // Send button configuration
        final LinearLayout.LayoutParams lpSend = new LinearLayout.LayoutParams(
            DisplayUtils.dpToPx(this, 70.0f),
            ViewGroup.LayoutParams.MATCH_PARENT);
        lpSend.weight=0;
        lpSend.setMargins(0,
            DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 5.0f),
            DisplayUtils.dpToPx(this, 5.0f));

        final Button sendButton = new Button(this);
        sendButton.setLayoutParams(lpSend);
        sendButton.setText(R.string.onboarding_send);
        sendButton.setPadding(0, 0, 0, 0);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sendButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        sendButton.setBackgroundColor(Color.TRANSPARENT);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_onboarding_maintheme));

        // set click listener
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input does nothing, so the user stays on the same step until real text is
                // sent.
                if (!isInputEmpty(input)) {
                    if (currentStep == stepOne) {
                        // At stepOne the trimmed name goes to the local database, the preferences
                        // and the cloud uploader. A default pillow name is built from it, for
                        // example "Anna" gives "Anna's Pillow", and stepTen may overwrite it
                        // later.
                        String userName = input.getText().toString().trim();

                        // Insert data to local DB
                        profileStore.insertDefaultProfile(userName, System.currentTimeMillis());

                        pillowProfile.saveUserName(userName);
                        pillowProfile.savePillowName(userName + "'s Pillow");

                        CloudDataUploader uploader = CloudDataUploader.getInstance(getApplicationContext());
                        uploader.saveUserInfo();
                    } else if (currentStep == stepTen) {
                        String pillowName = input.getText().toString().trim();
                        pillowProfile.savePillowName(pillowName);
                    }

                    // hide keyboard
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    userInputContainer.removeAllViews();
                    // Moves to the step after the current one: stepOne goes to stepTwo (profile
                    // offer) and stepTen goes to stepEleven (live pressure chart).
                    currentStep++;
                    // The echoed reply uses the untrimmed text, so the bubble shows exactly what
                    // was typed, while the stored names are trimmed.
                    ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), input.getText().toString());
                    appendMessage(userMessage);
                    showNextMessages();
                }
            }
        });

        userInputContainer.addView(input);
        userInputContainer.addView(sendButton);
        // The keyboard is forced open only if the new field actually got focus.
        if (input.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
        }
    }

    /**
     * Request code 2 is matched in onActivityResult, which turns the profile screen's OK or cancel
     * into the next step.
     */
    private void openProfileScreen() {
        Intent intent = new Intent(this, ActivityOnboardingProfile.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Builds a non-interactive line chart for pressure relative to the first sample, with the left
     * axis fixed from -10 to 10. Points are added later by the BLE_STREAMING_READ_PACKET branch of
     * bleReceiver.
     */
    private LineChart createPressureChart() {
        LineChart chart = new LineChart(this);
        chart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        chart.setClickable(false);
        chart.setTouchEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDragEnabled(false);

        // General configuration
        chart.getDescription().setEnabled(false);
        chart.getLegend().setTextColor(ContextCompat.getColor(this, R.color.white));
        chart.setNoDataText("No pillow connected");
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.orange_maintheme));

        // Configure X axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineWidth(1.0f);
        xAxis.setAxisLineColor(Color.argb(150, 255, 255, 255));
        xAxis.setPosition(BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Configure left axis
        YAxis leftAxis = chart.getAxisLeft();
        // The range is fixed, so changes that fall outside -10..10 after scaling run off the plot
        // instead of rescaling the axis.
        leftAxis.setAxisMaximum(10f);
        leftAxis.setAxisMinimum(-10f);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setAxisLineColor(Color.argb(150, 255, 255, 255));
        leftAxis.setAxisLineWidth(1.0f);
        leftAxis.enableGridDashedLine(10.0f, 10.0f, 0.0f);
        // Forcing 11 labels over -10..10 puts one every 2 units: -10, -8, … 10.
        leftAxis.setLabelCount(11, true);
        leftAxis.setTextColor(ContextCompat.getColor(this, R.color.white));

        // Configure right axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        // The data set starts with no entries. The receiver checks for that empty state to add its
        // first padding point.
        LineDataSet pressureSet = new LineDataSet(null, getResources().getString(R.string.onboarding_air_pressure));
        pressureSet.setDrawCircles(false);
        pressureSet.setDrawValues(false);
        pressureSet.setDrawFilled(true);
        pressureSet.setColor(ContextCompat.getColor(this, R.color.skyblue_chartline));
        pressureSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                // Filling down to -10, the axis minimum, shades everything under the line instead
                // of only down to zero.
                return -10f;
            }
        });

        pressureSet.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.gradation_linechartfilling_skyblue));
        pressureSet.setAxisDependency(LEFT);
        pressureSet.setLineWidth(1.8f);
        pressureSet.setMode(HORIZONTAL_BEZIER);

        LineData pressureChartData = new LineData(pressureSet);
        chart.setData(pressureChartData);
        chart.moveViewToX(0.0f);
        return chart;
    }

    /**
     * Selecting the last position scrolls the list to the newest message.
     */
    private void scrollChatToBottom() {
        int bottom = chatList.getCount() - 1;
        chatList.setSelection(bottom);
    }

    /**
     * How long the first message of a sequence stays alone before the next appears: for text, 10
     * ms per character plus 2000 ms, so 50 characters give 2500 ms. Images and charts get 3500 ms.
     */
    public long getDisplayDuration(ChatMessage message) {
        if(message instanceof TextMessage) {
            return ((String)message.getContent()).length()*10+2000;
        } else {
            return 3500;
        }
    }

    @Override
    public void onPermissionsChanged(String[] permissions, boolean[] isGranted) {
        // Starts the chat whatever the grant results were; the arrays are not checked.
        currentStep = stepOne;
        showNextMessages();
    }

    /**
     * Delay after each later message before the sequence moves on: 5 ms per character plus 1000 ms
     * for text, so 50 characters give 1250 ms, and 2000 ms for anything else.
     */
    public long getTypingDelay(ChatMessage message) {
        if (message instanceof TextMessage) {
            return ((String) message.getContent()).length()*5+1000;
        } else {
            return 2000;
        }
    }

    @Override
    public void onKeyboardShown(int heightDiff) {
        // The spacer is created lazily on the first keyboard show and appended to the end of the
        // root layout.
        if (keyboardSpacer == null) {
            keyboardSpacer = new LinearLayout(this);
            ((LinearLayout) rootView).addView(keyboardSpacer);
            keyboardSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightDiff));
        }
        // Update keyboard spacer height
        LinearLayout.LayoutParams keyboardSpacerParams = (LinearLayout.LayoutParams) keyboardSpacer.getLayoutParams();
        keyboardSpacerParams.height = heightDiff;
        keyboardSpacer.setLayoutParams(keyboardSpacerParams);

        // Adjust chatlist container height
        LinearLayout.LayoutParams chatListParams = (LinearLayout.LayoutParams) chatListContainer.getLayoutParams();
        Log.d("Callback Called", Integer.toString(rootView.getHeight()));
        Log.d("Callback Called", Integer.toString(heightDiff));
        // Saves the height from just before shrinking so onKeyboardHidden can put it back. If the
        // container is shrunk, say from 1200 by 700, it becomes 500 and 1200 is saved.
        savedChatListHeight = chatListParams.height;
        chatListParams.height -= heightDiff;
        chatListContainer.setLayoutParams(chatListParams);

    }

    /**
     * Must run after rootView is inflated, because every lookup goes through rootView.
     */
    public void bindViews() {

        userInputContainer = (LinearLayout) rootView.findViewById(R.id.coach_userinput_container);

        // Set background color
        userInputContainer.setBackgroundColor(Color.TRANSPARENT);

        // Clear all contents
        userInputContainer.removeAllViews();

        // Stick all the content to the right
        userInputContainer.setGravity(8388613);

        // Initialize ListView and its container
        chatList = (ListView) rootView.findViewById(R.id.coach_chatlist);
        chatListContainer = (LinearLayout) rootView.findViewById(R.id.coach_chatlist_container);
    }

    /**
     * Builds the coach lines for currentStep, shows the first at once, and has the sequence
     * handler show the rest. Steps that need the user to reply end in showUserOptions. Some cases
     * change currentStep and fall through, so showUserOptions later sees the step reached, not the
     * one entered.
     */
    public void showNextMessages() {
        String[] messageLabels;
        List<ChatMessage> nextMessages = null;

        switch (currentStep) {
            case stepOne:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_1);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                break;

            case stepTwo:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_2);

                // This array is indexed directly, so it must hold at least three entries, and the
                // second must be a format string taking the first name.
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[0], true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(),
                    String.format(Locale.US, messageLabels[1], profileStore.getLatestFirstName()), true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[2], true));
                break;

            case stepThree:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_2_notnow);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
            // Entered either directly, with a new empty list, or by falling through from
            // stepThree. Then it keeps stepThree's messages and sets the step to stepFour so the
            // squeeze-instruction buttons follow.
            case stepFour:
                if (currentStep != stepThree) {
                    nextMessages = new ArrayList<>();
                } else {
                    currentStep = stepFour;
                }
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_3);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                break;
            case stepFive:
                // Check if bluetooth is enabled
                if (!bluetoothManager.isBluetoothEnabled()) {
                    startActivityForResult(bluetoothManager.getEnableBluetoothIntent(), 1);
                }

                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_4);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                nextMessages.add(new ImageMessage(0, System.currentTimeMillis(), R.drawable.pillow_searching_ver2_resized, true));
                // Sets stepSix and falls through so the scan starts in the same call as the search
                // messages.
                currentStep = stepSix;

            // Also entered directly when the stepEight retry button is pressed. nextMessages is
            // then still null, so the method returns after starting the scan and shows no new
            // coach lines.
            case stepSix:
                // Perform scan
                bluetoothManager.startScan(8000L);

                // Set timeout handler
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Check if pillow is found. If it's found, start to connect. If it's not found, allow user retry
                        List<BluetoothDevice> foundDevices = bluetoothManager.getFoundDevices();

                        if (foundDevices.isEmpty()) {
                            currentStep = stepEight;
                            showNextMessages();
                        } else {
                            BluetoothDevice bleDevice = foundDevices.get(0);
                            bleDevice.connectGatt(getApplicationContext(), false, bluetoothManager.getGattCallback());
                        }

                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 8000);
                break;

            case stepSeven:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_4_success);

                ChatMessage receivedMessage = new TextMessage(0, System.currentTimeMillis(),
                    String.format(Locale.US, messageLabels[0], profileStore.getLatestFirstName()), true);
                nextMessages.add(receivedMessage);

                break;

            case stepEight:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_4_fail);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                break;

            case stepNine:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_4_fail_setuplater);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                // Sets stepTwelve and falls through, so the "set up later" lines are followed by
                // the stepTwelve lines and the stepTwelve buttons.
                currentStep = stepTwelve;

            case stepTwelve:
                // Null only when stepTwelve is entered directly from a stepEleven button; after
                // the stepNine fall-through the list already holds stepNine's lines.
                if (nextMessages == null) {
                    nextMessages = new ArrayList<>();
                }
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_6);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                break;

            case stepTen:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_4_success_no);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                break;

            case stepEleven:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_5);

                // The chart is created here and stored in the field, which lets bleReceiver start
                // plotting packets. Streaming stops on its own after 25000 ms or in onPause.
                pressureChart = createPressureChart();
                chartStartTime = System.currentTimeMillis();
                bluetoothManager.startStreaming();

                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        bluetoothManager.stopStreaming();
                        return true;
                    }
                }).sendEmptyMessageDelayed(0, 25000);

                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[0], true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[1], true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[2], true));
                // The chart goes into the chat as its own message between the third and fourth
                // text lines, so it scrolls with the conversation.
                nextMessages.add(new ChartMessage(0, System.currentTimeMillis(), pressureChart, true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[3], true));
                break;

            case stepThirteen:
                nextMessages = new ArrayList<>();
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_6_yes);
                for(String label : messageLabels) {
                    nextMessages.add(new TextMessage(0, System.currentTimeMillis(), label, true));
                }
                // Sets stepFourteen and falls through, so showUserOptions ends the onboarding
                // after these lines.
                currentStep = stepFourteen;

            case stepFourteen:
                if (nextMessages == null) {
                    nextMessages = new ArrayList<>();
                }
                messageLabels = getResources().getStringArray(R.array.onboarding_coach_7);
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[0], true));
                nextMessages.add(new TextMessage(0, System.currentTimeMillis(), messageLabels[1], true));

                ChatMessage interactionInstruction = new TextMessage(0, System.currentTimeMillis(),
                    String.format(Locale.US, messageLabels[2], profileStore.getLatestFirstName()), true);
                nextMessages.add(interactionInstruction);
                break;

        }

        // Null for steps with nothing to say, such as a direct stepSix retry or the initial step
        // 0.
        if (nextMessages == null) {
            return;
        }

        Iterator<ChatMessage> messageIterator = nextMessages.iterator();
        // The list must not be empty: an empty string array would make this next() throw
        // NoSuchElementException.
        ChatMessage currentMessage = messageIterator.next();

        appendMessage(currentMessage);

        // Each time the handler runs, it clears the loading state of the message shown last. It
        // then either appends the next message and waits that message's typing delay, or, once all
        // are shown, shows the reply options. The first wait uses the display duration of the
        // first message.
        messageHandler = new Handler(new SequenceHandler(currentMessage, messageIterator) {

            @Override
            public boolean handleMessage(Message msg) {
                if (current != null) {
                    current.setLoading(false);
                    chatAdapter.notifyDataSetChanged();
                }
                if (iterator.hasNext()) {
                    current = iterator.next();
                    appendMessage(current);
                    messageHandler.sendEmptyMessageDelayed(0, getTypingDelay(current));
                }
                else {
                    showUserOptions();
                }
                return true;
            }
        });
        messageHandler.sendEmptyMessageDelayed(0, getDisplayDuration(currentMessage));
    }

    /**
     * Puts the reply controls for currentStep into the input container; each button clears the
     * container, echoes its label as a user message and sets the next step. At stepFourteen it
     * ends onboarding instead.
     */
    public void showUserOptions() {
        Button leftButton, rightButton;

        switch (currentStep) {
            // Both free-text steps share the input row; the send handler tells them apart by
            // currentStep.
            case stepOne:
            case stepTen:
                addTextInput(R.string.onboarding_chat_hint);
                break;

            case stepTwo:
                userOptions = getResources().getStringArray(R.array.onboarding_user_2);

                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "yes" path does not set a step here; onActivityResult sets it when
                        // the profile screen returns.
                        userInputContainer.removeAllViews();
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[0]);
                        appendMessage(userMessage);
                        openProfileScreen();
                    }
                });

                userInputContainer.addView(leftButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_red, userOptions[1]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepThree;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[1]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });

                userInputContainer.addView(rightButton);
                break;

            case stepFour:
                // The instruction image is shown when the buttons appear, and the right button
                // only shows it again without leaving stepFour.
                showImageDialog(R.drawable.pillow_squeeze_instruction);
                userOptions = getResources().getStringArray(R.array.onboarding_user_3);

                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepFive;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[0]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(leftButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_red, userOptions[1]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showImageDialog(R.drawable.pillow_squeeze_instruction);
                    }
                });
                userInputContainer.addView(rightButton);
                break;

            case stepSeven:
                userOptions = getResources().getStringArray(R.array.onboarding_user_4_success);

                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepEleven;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[0]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(leftButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_red, userOptions[1]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepTen;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[1]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(rightButton);
                break;

            case stepEight:
                userOptions = getResources().getStringArray(R.array.onboarding_user_4_fail);

                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepSix;
                        // The retry drops the last chat entry and restarts the scan at stepSix
                        // without adding a user message.
                        chatAdapter.removeMessage(chatAdapter.getCount()-1);
                        chatAdapter.notifyDataSetChanged();
                        showNextMessages();
                    }
                });
                userInputContainer.addView(leftButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_red, userOptions[1]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepNine;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[1]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(rightButton);
                break;

            // All three choices go to stepTwelve and show the same image; they differ only in the
            // label echoed into the chat.
            case stepEleven:
                userOptions = getResources().getStringArray(R.array.onboarding_user_5);
                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepTwelve;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[0]);
                        appendMessage(userMessage);
                        showImageDialog(R.drawable.pillow_squeeze_instruction_resized);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(leftButton);

                Button centerButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[1]);
                centerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepTwelve;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[1]);
                        appendMessage(userMessage);
                        showImageDialog(R.drawable.pillow_squeeze_instruction_resized);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(centerButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[2]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepTwelve;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[2]);
                        appendMessage(userMessage);
                        showImageDialog(R.drawable.pillow_squeeze_instruction_resized);
                        showNextMessages();
                    }
                });
                userInputContainer.addView(rightButton);
                break;

            case stepTwelve:
                userOptions = getResources().getStringArray(R.array.onboarding_user_6);

                leftButton = createOptionButton(R.drawable.button_onboarding_maintheme, userOptions[0]);
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepThirteen;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[0]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });

                userInputContainer.addView(leftButton);

                rightButton = createOptionButton(R.drawable.button_onboarding_red, userOptions[1]);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userInputContainer.removeAllViews();
                        currentStep = stepFourteen;
                        ChatMessage userMessage = new TextMessage(1, System.currentTimeMillis(), userOptions[1]);
                        appendMessage(userMessage);
                        showNextMessages();
                    }
                });

                userInputContainer.addView(rightButton);
                break;

            case stepFourteen:
                finishOnboarding();
                break;

        }
    }

    /**
     * Looks up the system status bar height by resource name; returns 0 when that resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the profile screen's code 2 is handled. OK continues to the squeeze instructions
        // (stepFour). Cancel goes to stepThree, whose "not now" lines fall through to the same
        // instructions. Other result codes are ignored.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                currentStep = stepFour;
                showNextMessages();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                currentStep = stepThree;
                showNextMessages();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup crashlytics
        Fabric.with(this, new Crashlytics());

        // Inflated by hand instead of by id so the root can get its background and status bar
        // padding before setContentView.
        rootView = getLayoutInflater().inflate(R.layout.fragment_coach, null, false);
        rootView.setBackgroundResource(R.drawable.concept1_2_background);

        // Top padding equal to the status bar height keeps the chat from drawing under the status
        // bar.
        rootView.setPadding(0, getStatusBarHeight(), 0, 0);
        bindViews();
        setContentView(rootView);
        profileStore = SleepDatabase.getInstance(getApplicationContext());
        chatAdapter = new ChatAdapter(this, new ArrayList<ChatMessage>());
        pillowProfile = AppPreferences.getInstance(getApplicationContext());

        chatList.setAdapter(chatAdapter);
        // The watcher reports keyboard show and hide to this activity through onKeyboardShown and
        // onKeyboardHidden.
        viewHelper = new SoftKeyboardWatcher(rootView, this, false);
        viewHelper.setListener(this);

        // Show dialog
        permissionDialog = PermissionDialogFragment.getInstance(getApplicationContext());
        // The chat starts only when this dialog calls onPermissionsChanged.
        permissionDialog.setCallback(this);
        permissionDialog.show(getSupportFragmentManager(), "PERMISSION");

        // Get the bluetooth controller
        bluetoothManager = BluetoothController.getInstance(getApplicationContext());

        // Register BLE receiver
        registerReceiver(bleReceiver, buildBleIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bleReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops an active stream when the screen goes to the background; the 25-second timer in
        // stepEleven may still call stopStreaming later.
        if (bluetoothManager != null && bluetoothManager.isStreaming()) {
            bluetoothManager.stopStreaming();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards runtime permission results to the dialog that asked for them.
        permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns Bluetooth broadcasts into steps: connect success goes to stepSeven and failure to
     * stepEight. A disconnect counts as failure only while still searching at stepSix. Streamed
     * packets are plotted on the pressure chart.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BLE_CONNECT_SUCCESS".equals(intent.getAction())) {
                currentStep = stepSeven;
                showNextMessages();
            } else if ("BLE_CONNECT_FAIL".equals(intent.getAction())) {
                currentStep = stepEight;
                showNextMessages();
            } else if ("BLE_DISCONNECTED".equals(intent.getAction())) {
                if (currentStep == stepSix) {
                    currentStep = stepEight;
                    showNextMessages();
                }
            } else if ("BLE_STREAMING_READ_PACKET".equals(intent.getAction())) {
                byte[] bytes = intent.getByteArrayExtra("data");
                // Packets are skipped until the chart exists (stepEleven) and when they are
                // shorter than the three bytes read below.
                if (bytes == null || bytes.length < 3 || pressureChart == null) {
                    return;
                }
                // The first three bytes are read as one unsigned big-endian 24-bit number: 0x01,
                // 0x02, 0x03 gives 65536 + 512 + 3 = 66051.
                pressureValue = ((0xff & bytes[0]) << 16) +
                    ((0xff & bytes[1]) << 8) +
                    (0xff & bytes[2]);

                if (baselinePressure == -1.0f) {
                    baselinePressure = pressureValue;
                }

                long timePassed = System.currentTimeMillis();
                // Seconds since the chart was created; a packet 2500 ms after chartStartTime gets
                // x = 2.5.
                float xValue = (timePassed - chartStartTime)/1000.0f;
                // Plots at most one point per 33 ms; packets in between still update pressureValue
                // but add no point.
                if (timePassed-lastPlotTime >= 33) {
                    // The difference from the baseline is divided by 4096 and multiplied by
                    // 0.750062. A raw rise of 8192 gives 2 × 0.750062 ≈ 1.50 on the axis.
                    float yValue = ((pressureValue-baselinePressure)/4096.0f) * 0.750062f;
                    LineData lineData = (LineData) pressureChart.getData();

                    if (lineData != null) {
                        // Add empty point to shift the drawing from right to left
                        if (lineData.getEntryCount() == 0) {
                            // A padding point 10 seconds before the first real one fills the
                            // visible window, so the line starts at the right edge instead of
                            // stretching over the whole chart.
                            lineData.addEntry(new Entry(xValue - 10.0f, yValue), 0);
                        }

                        lineData.addEntry(new Entry(xValue, yValue), 0);
                        lineData.notifyDataChanged();

                        // let the chart know it's data has changed
                        pressureChart.notifyDataSetChanged();

                        // limit the number of visible entries
                        pressureChart.setVisibleXRangeMaximum(10f);

                        // move to the latest entry
                        pressureChart.moveViewToX(xValue);

                        // The timestamp is saved only after a point is actually added, so the
                        // throttle measures gaps between plotted points.
                        lastPlotTime = timePassed;
                    }
                }
            }
        }
    };

    /**
     * Matches the four actions bleReceiver handles, in any order.
     */
    public IntentFilter buildBleIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_STREAMING_READ_PACKET");
        intentFilter.addAction("BLE_CONNECT_SUCCESS");
        intentFilter.addAction("BLE_CONNECT_FAIL");
        intentFilter.addAction("BLE_DISCONNECTED");
        return intentFilter;
    }

    @Override
    public void onKeyboardHidden() {
        // Zeroes the spacer and gives the chat list the height saved in onKeyboardShown.
        LinearLayout.LayoutParams keyboardSpacerParams = (LinearLayout.LayoutParams) keyboardSpacer.getLayoutParams();
        keyboardSpacerParams.height = 0;
        keyboardSpacer.setLayoutParams(keyboardSpacerParams);

        LinearLayout.LayoutParams chatListParams = (LinearLayout.LayoutParams) chatListContainer.getLayoutParams();
        chatListParams.height = savedChatListHeight;
        chatListContainer.setLayoutParams(chatListParams);
    }
}
