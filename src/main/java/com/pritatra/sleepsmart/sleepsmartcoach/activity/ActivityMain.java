/*
 * Runs the app's main screen: a bottom tab bar that swaps eight fragment screens into one
 * container, a pillow Bluetooth status badge, and a background picked from the clock or from the
 * device location. The tab index (0 to 7, matching TAB_NAMES) is the shared state. showTabFragment
 * replaces the fragment under that name as its tag, updateTabIcons restyles icons from the old
 * index to the new one, and back handling, emoji forwarding and keyboard padding all read it. A
 * connect attempt starts a blinking badge, and broadcast results later settle the badge into
 * connected or disconnected. onCreate wires views, folders, database, receiver and keyboard
 * watcher, then shows the home tab and asks for permissions and location.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.alarm.AlarmFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.CoachEmojiFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.coach.CoachFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.datatab.DataFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.HomeFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.audio.AudioMonitor;
import com.pritatra.sleepsmart.sleepsmartcoach.hometab.streaming.RealTimeTrackingFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.nativewrapper.WrapperEmojiLog;
import com.pritatra.sleepsmart.sleepsmartcoach.pairing.SettingFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.pairing.SettingProfileFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AlarmScheduler;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.SoftKeyboardWatcher;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.SunTimeCalculator;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.PermissionDialogFragment;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;

/**
 * The activity is its own click, emoji-send and keyboard listener, so those callbacks all arrive
 * here and act on the same currentTab and views.
 */
public class ActivityMain
        extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener,
        CoachEmojiFragment.OnEmojiSendListener,
        SoftKeyboardWatcher.KeyboardListener,
        Serializable {

    /**
     * A tab's position here is the index used everywhere else, and the string is the tag its
     * fragment is stored under. Indexes 1, 4 and 7 are sub-screens that share the icon of 0, 3 and
     * 6.
     */
    public static final String[] TAB_NAMES =
            {
                    "HOME",
                    "HOME_TRACKING",
                    "ALARM",
                    "COACH",
                    "COACH_EMOJI",
                    "DATA",
                    "SETTING",
                    "SETTING_PROFILE"
            };

    private SQLiteDatabase database = null;
    private BluetoothController bluetoothController = null;
    private SoftKeyboardWatcher keyboardWatcher;

    /**
     * Starts at -1 so the first updateTabIcons call matches no old tab and only selects the new
     * one.
     */
    private int currentTab = -1;
    /**
     * Time of the last Back press that only showed the exit toast; a second press within 1000 ms
     * of it closes the screen.
     */
    private long lastBackPressTime;

    private RelativeLayout navigatorLayout;
    private View homeTabView;
    private View alarmTabView;
    private View dataTabView;
    private View coachTabView;
    private View settingTabView;
    private LinearLayout bleStatusContainer;
    private ImageView homeTabButton;
    private ImageView alarmTabButton;
    private ImageView dataTabButton;
    private ImageView coachTabButton;
    private ImageView settingTabButton;
    private ImageView bleStatusIcon = null;
    private TextView bleStatusText = null;
    private ValueAnimator blinkAnimator = null;

    public LinearLayout backgroundLayout;
    private PermissionDialogFragment permissionHelper;
    private AppPreferences pillowManager;
    private SunTimeCalculator locationHelper;
    private View rootView;
    /**
     * Built in onCreate from the writable database and left public for other code to reach.
     */
    public AudioMonitor homeDataStore;

    /**
     * Turns the three BLE broadcast actions from createBleFilter into badge updates on the UI
     * thread. A failure also shows a toast with the stored pillow name, so pillowManager must be
     * set before this receiver is registered.
     */
    private BroadcastReceiver bleStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("BLE_CONNECT_SUCCESS")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateBleStatus(true);
                    }
                });
            } else if (intent.getAction().equals("BLE_DISCONNECTED")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateBleStatus(false);
                    }
                });
            } else if (intent.getAction().equals(("BLE_CONNECT_FAIL"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateBleStatus(false);
                    }
                });
                Context applicationContext = getApplicationContext();
                Toast.makeText(applicationContext, pillowManager.getPillowName() + " is not found" , Toast.LENGTH_SHORT ).show();
            }
        }
    };

    /**
     * Selected icons are centered in their tab cell, while unselected ones are centered
     * horizontally and pinned to the bottom. A fresh params object is built on each call, so no
     * two icons share one.
     */
    private RelativeLayout.LayoutParams createTabIconParams(boolean isCenter) {
        RelativeLayout.LayoutParams tabIconParams;

        int alignType;

        if (isCenter) {
            tabIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            alignType = RelativeLayout.CENTER_IN_PARENT;
        } else {
            tabIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tabIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            alignType = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }
        tabIconParams.addRule(alignType);
        return tabIconParams;
    }

    /**
     * Creates the app's external files folder and its six data subfolders. Each mkdirs runs only
     * when the folder is missing, so calling this on every start leaves existing folders and their
     * files alone.
     */
    private void createDataFolders() {
        String filePath = getExternalFilesDir(null).toString();

        final File folder = new File(filePath);
        if (!folder.exists()) folder.mkdirs();

        final File receivingFolder = new File(filePath, "PillowStreaming");
        if (!receivingFolder.exists()) receivingFolder.mkdirs();

        final File pillowFolder = new File(filePath, "PillowMinute");
        if (!pillowFolder.exists()) pillowFolder.mkdirs();

        final File audioFolder = new File(filePath, "AudioMinute");
        if (!audioFolder.exists()) audioFolder.mkdirs();

        final File audioRecordFolder = new File(filePath, "AudioFiles");
        if (!audioRecordFolder.exists()) audioRecordFolder.mkdirs();

        final File sleepDataFolder = new File(filePath, "SleepDataGeneral");
        if (!sleepDataFolder.exists()) sleepDataFolder.mkdirs();

        final File logFolder = new File(filePath, "Log");
        if (!logFolder.exists()) logFolder.mkdirs();
    }

    @Override
    public void onEmojiSend(WrapperEmojiLog log) {
        returnToCoach();
        // After returnToCoach, currentTab is 3, so this looks up the fragment stored under the
        // coach tag and hands it the log. A fragment that does not implement the listener makes
        // the cast fail, and the exception is rethrown with that fragment named in the message.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_NAMES[currentTab]);
        try {
            CoachEmojiFragment.OnEmojiSendListener listener = (CoachEmojiFragment.OnEmojiSendListener) fragment;
            listener.onEmojiSend(log);
        } catch (ClassCastException e) {
            // The coach fragment does not implement the listener interface.
            throw new ClassCastException(fragment.toString() + "must implement OnEmojiSendListener");
        }
    }

    /** Returns from the emoji screen to the coach screen under it: on a sent mood, Back or Cancel. */
    public void returnToCoach()
    {
        // Set before the pop so later lookups through TAB_NAMES[currentTab] use the coach tag.
        currentTab = 3;
        // The emoji transaction is the only one showTabFragment adds to the back stack, so popping
        // it brings back the coach fragment it replaced.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Without fine-location permission, or with no last network fix, the background falls back to
     * the clock. Otherwise the last fix sets it at once, and the registered listener refreshes it
     * whenever the device moves at least 500 m, with fixes at most every 10 000 ms.
     */
    private void requestLocation() {
        locationHelper = SunTimeCalculator.getInstance();
        LocationManager locationManager;
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        boolean permissionFineLocationGranted = ActivityCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (permissionFineLocationGranted) {
            double longitude;
            double latitude;
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, (float) 500, locationListener);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();

                locationHelper.setLocation(latitude, longitude);
                setLocationBackground();
            } else {
                setDefaultBackground();
            }
        } else {
            setDefaultBackground();
        }
    }

    /**
     * Ending the blink first matters, because end() jumps the animator to its final color and
     * calls its listener one last time. Doing it after would let that last update overwrite the
     * color set here.
     */
    public void updateBleStatus(boolean isConnected)
    {
        if (blinkAnimator != null) blinkAnimator.end();

        if(isConnected)
        {
            this.bleStatusIcon.getDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.orange_maintheme),
                    PorterDuff.Mode.SRC_ATOP);
            GradientDrawable gradientDrawable = (GradientDrawable) bleStatusContainer.getBackground();
            gradientDrawable.setStroke(DisplayUtils.dpToPx(getBaseContext(), 1),
                    ContextCompat.getColor(this, R.color.orange_maintheme));
            this.bleStatusContainer.setBackground(gradientDrawable);
            bleStatusText.setText(R.string.connection_pillow_connected);
        }
        else
        {
            this.bleStatusIcon.getDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.white),
                    PorterDuff.Mode.SRC_ATOP);
            GradientDrawable gradientDrawable = (GradientDrawable) bleStatusContainer.getBackground();
            gradientDrawable.setStroke(DisplayUtils.dpToPx(getBaseContext(), 1),
                    ContextCompat.getColor(this, R.color.white));
            this.bleStatusContainer.setBackground(gradientDrawable);
            bleStatusText.setText(R.string.connection_pillow_disconnected);
        }
    }

    /**
     * Same as a tab tap, except that it does not ignore a tap on the current tab or on the
     * tracking screen. For the data tab, one SLEEP_DATA_GENERAL row is enough, so LIMIT 1 keeps
     * the query to a single row.
     */
    public void selectTab(int index)
    {
        if (index == 5) // the data tab needs at least one stored sleep record
        {
            String query = "SELECT * FROM SLEEP_DATA_GENERAL LIMIT 1";
            Cursor c = database.rawQuery(query, null);
            if (c.getCount() == 0) {
                c.close();
                Toast.makeText(getApplicationContext(), R.string.toast_no_data_available, Toast.LENGTH_SHORT).show();
                return;
            } else c.close();
        }
        updateTabIcons(index);
        showTabFragment(index);
    }

    /**
     * index must be 0 to 7, because it picks both the fragment and its tag in TAB_NAMES.
     * updateTabIcons reads currentTab before this method overwrites it, so callers restyle the
     * icons first.
     */
    public void showTabFragment(int index)
    {
        Fragment newFragment = null;
        switch (index)
        {
            case 0:
                newFragment = new HomeFragment();
                break;
            case 1:
                newFragment = new RealTimeTrackingFragment();
                break;
            case 2:
                newFragment = new AlarmFragment();
                break;
            case 3:
                newFragment = new CoachFragment();
                break;
            case 4:
                newFragment = new CoachEmojiFragment();
                break;
            case 5:
                newFragment = new DataFragment();
                break;
            case 6:
                newFragment = new SettingFragment();
                break;
            case 7:
                newFragment = new SettingProfileFragment();
                break;
        }

        if (currentTab == 4) getSupportFragmentManager().popBackStack(); // leave the emoji screen's entry too
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // place the tab's fragment into the container under the tab's tag
        transaction.replace(R.id.main_fragmentreplacement_ll, newFragment, TAB_NAMES[index]);
        // Only the emoji screen goes on the back stack, so popping it, on Back or through
        // returnToCoach, returns to the coach screen beneath it.
        if (index == 4) transaction.addToBackStack(null);
        transaction.commit();

        currentTab = index;
    }

    /**
     * Restyles in two passes: the old tab's icon goes back to its plain image at the bottom, then
     * the new tab's icon gets its selected image, centered. For example, moving from 5 to 3 resets
     * the data icon to tabbar_04 and selects the coach icon as tabbar_05_selected. Sub-screens map
     * to their parent's icon.
     */
    public void updateTabIcons(int index) {
        switch (currentTab) {
            case 0:
            case 1:
                homeTabButton.setImageResource(R.drawable.tabbar_01);
                homeTabButton.setLayoutParams(createTabIconParams(false));
                break;
            case 2:
                alarmTabButton.setImageResource(R.drawable.tabbar_02);
                alarmTabButton.setLayoutParams(createTabIconParams(false));
                break;
            case 3:
            case 4:
                coachTabButton.setImageResource(R.drawable.tabbar_05);
                coachTabButton.setLayoutParams(createTabIconParams(false));
                break;
            case 5:
                dataTabButton.setImageResource(R.drawable.tabbar_04);
                dataTabButton.setLayoutParams(createTabIconParams(false));
                break;
            case 6:
            case 7:
                settingTabButton.setImageResource(R.drawable.tabbar_03);
                settingTabButton.setLayoutParams(createTabIconParams(false));
                break;
        }

        switch (index) {
            case 0:
            case 1:
                homeTabButton.setImageResource(R.drawable.tabbar_01_selected);
                homeTabButton.setLayoutParams(createTabIconParams(true));
                break;
            case 2:
                alarmTabButton.setImageResource(R.drawable.tabbar_02_selected);
                alarmTabButton.setLayoutParams(createTabIconParams(true));
                break;
            case 3:
            case 4:
                coachTabButton.setImageResource(R.drawable.tabbar_05_selected);
                coachTabButton.setLayoutParams(createTabIconParams(true));
                break;
            case 5:
                dataTabButton.setImageResource(R.drawable.tabbar_04_selected);
                dataTabButton.setLayoutParams(createTabIconParams(true));
                break;
            case 6:
            case 7:
                settingTabButton.setImageResource(R.drawable.tabbar_03_selected);
                settingTabButton.setLayoutParams(createTabIconParams(true));
                break;
        }
    }

    @Override
    public void onKeyboardShown(int keyboardSize) {
        LogHelper.debug("SoftKeyboardOpened", Integer.toString(currentTab));
        if (currentTab != 3) return;
        LinearLayout paddingLayout = (LinearLayout)findViewById(R.id.main_inputpadding_ll);
        LinearLayout.LayoutParams paddingLayoutParams = (LinearLayout.LayoutParams)paddingLayout.getLayoutParams();
        LogHelper.debug("SoftKeyboardOpened", Integer.toString(paddingLayout.getHeight()));
        LogHelper.debug("SoftKeyboardOpened", Integer.toString(keyboardSize));
        LogHelper.debug("SoftKeyboardOpened", Integer.toString(navigatorLayout.getHeight()));
        paddingLayoutParams.height = keyboardSize - navigatorLayout.getHeight();
        paddingLayout.setLayoutParams(paddingLayoutParams);
    }
    @Override
    public void onKeyboardHidden() {
        // Removes the pad added in onKeyboardShown, but only while the coach tab is current.
        if (currentTab != 3) return;
        LinearLayout paddingLayout = (LinearLayout)findViewById(R.id.main_inputpadding_ll);
        LinearLayout.LayoutParams paddingLayoutParams = (LinearLayout.LayoutParams)paddingLayout.getLayoutParams();
        paddingLayoutParams.height = 0;
        paddingLayout.setLayoutParams(paddingLayoutParams);
    }

    /**
     * Fades the badge icon and border between white and the theme orange, one second each way,
     * reversing forever until end() or cancel() is called. Any earlier animator is ended first so
     * two animators never write the same drawables.
     */
    public void startStatusBlink()
    {
        if(blinkAnimator != null) blinkAnimator.end();

        blinkAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.orange_maintheme));
        blinkAnimator.setDuration(1000);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ActivityMain.this.bleStatusIcon.getDrawable().setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP);
                GradientDrawable gradientDrawable = (GradientDrawable) bleStatusContainer.getBackground();
                gradientDrawable.setStroke(DisplayUtils.dpToPx(getBaseContext(), 1), (int) animator.getAnimatedValue());
                bleStatusContainer.setBackground(gradientDrawable);
            }
        });
        blinkAnimator.start();
    }

    /**
     * Does nothing while a scan is running, or when DEVICE_CONNECT has no row yet. Otherwise it
     * toggles: a live connection is dropped, or a reconnect to the device in history begins with a
     * blinking badge. The outcome comes back through bleStatusReceiver.
     */
    public void connectBluetooth()
    {
        if(bluetoothController.isScanning())
        {
            LogHelper.debug("MANAGER", "bluetoothController still is scanning");
            return;
        }

        String query = "SELECT * FROM DEVICE_CONNECT LIMIT 1";
        Cursor c = database.rawQuery(query, null);
        if (c.getCount() == 0)
        {
            c.close();
            return;
        }
        else c.close();

        if(bluetoothController.isConnected())
        {
            bluetoothController.disconnect();
        }
        else
        {
            bleStatusText.setText(R.string.connection_trying_to_connect);
            startStatusBlink();
            bluetoothController.connectDeviceInHistory();
        }
    }

    /**
     * Every new network fix updates the stored location and picks the background again. The other
     * callbacks only log.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location)
        {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            locationHelper.setLocation(latitude, longitude);
            setLocationBackground();
        }
        @Override
        public void onProviderDisabled(String provider)
        {
            LogHelper.debug("test", "onProviderDisabled, provider:" + provider);
        }
        @Override
        public void onProviderEnabled(String provider)
        {
            LogHelper.debug("test", "onProviderEnabled, provider:" + provider);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            LogHelper.debug("test", "onStatusChanged, provider:" + provider + ", status:" + status + " ,Bundle:" + extras);
        }
    };

    /**
     * Must run after setContentView, since every lookup here reads the inflated layout. The five
     * tab areas and the badge all report to onClick, which dispatches on the view id.
     */
    public void bindViews()
    {
        navigatorLayout = (RelativeLayout) findViewById(R.id.main_navigator);

        alarmTabView = findViewById(R.id.main_alarmtab_rl);
        dataTabView = findViewById(R.id.main_datatab_rl);
        homeTabView = findViewById(R.id.main_hometab_rl);
        coachTabView = findViewById(R.id.main_coachtab_rl);
        settingTabView = findViewById(R.id.main_settingtab_rl);

        homeTabButton = (ImageView) findViewById(R.id.main_hometabbutton_iv);
        alarmTabButton = (ImageView) findViewById(R.id.main_alarmtabbutton_iv);
        dataTabButton = (ImageView) findViewById(R.id.main_datatabbutton_iv);
        coachTabButton = (ImageView) findViewById(R.id.main_coachtabbutton_iv);
        settingTabButton = (ImageView) findViewById(R.id.main_settingtabbutton_iv);

        bleStatusContainer = (LinearLayout) findViewById(R.id.main_blestatuscontainer_ll);
        bleStatusIcon = (ImageView) findViewById(R.id.main_blestatusicon_iv);
        bleStatusText = (TextView) findViewById(R.id.main_blestatustext_tv);

        bleStatusContainer.setOnClickListener(this);
        homeTabView.setOnClickListener(this);
        alarmTabView.setOnClickListener(this);
        coachTabView.setOnClickListener(this);
        dataTabView.setOnClickListener(this);
        settingTabView.setOnClickListener(this);
    }

    /**
     * If audio recording is not granted, saveSoundFiles(false) is stored. The dialog appears
     * unless both fine location and phone state are granted. The helper is kept so
     * onRequestPermissionsResult can pass results to it.
     */
    public void requestPermissions()
    {
        permissionHelper = PermissionDialogFragment.getInstance(getApplicationContext());
        LogHelper.debug("MANAGER", "requestPermission called");
        boolean permissionAudioGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if(!permissionAudioGranted) pillowManager.saveSoundFiles(false);
        boolean permissionFineLocationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        permissionFineLocationGranted = permissionFineLocationGranted && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        LogHelper.debug("MANAGER", "permissionGranted : " + permissionFineLocationGranted);
        // show the permission dialog
        if(!permissionFineLocationGranted) permissionHelper.show(getSupportFragmentManager(), "PERMISSION");
    }

    /**
     * These are exactly the three actions bleStatusReceiver checks for.
     */
    public IntentFilter createBleFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_CONNECT_SUCCESS");
        intentFilter.addAction("BLE_CONNECT_FAIL");
        intentFilter.addAction("BLE_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. It returns 0 when no such
     * resource id is found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A current fragment that extends BackHandlingFragment gets the press first, and returning
     * true consumes it. Otherwise two presses are needed: for example, a press at t shows the
     * toast, and one at t + 700 ms reaches super.onBackPressed. One at t + 1500 ms shows the toast
     * again and restarts the window.
     */
    @Override
    public void onBackPressed()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_NAMES[currentTab]);
        if (fragment != null && fragment instanceof BackHandlingFragment)
        {
            BackHandlingFragment backHandlingFragment = (BackHandlingFragment) fragment;
            if (backHandlingFragment.canHandleBackPress()) { return; }
        }
        if (System.currentTimeMillis() - lastBackPressTime < 1000)
        {
            super.onBackPressed();
        }
        else
        {
            Toast.makeText(getApplicationContext(), R.string.toast_to_close_the_app_please_press_back_button_again, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Taps on any tab are ignored while the tracking screen (1) is shown, as are taps on the tab
     * already current. The data tab also needs a SLEEP_DATA_GENERAL row. The badge asks the user
     * to turn Bluetooth on, with request code 1, when it is off, and otherwise toggles the
     * connection.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch(id)
        {
            case R.id.main_hometab_rl:
                if (currentTab == 1 || currentTab == 0) return;
                else
                {
                    updateTabIcons(0);
                    showTabFragment(0);
                }
                break;

            case R.id.main_alarmtab_rl:
                if(currentTab == 1 || currentTab == 2) return;
                else
                {
                    updateTabIcons(2);
                    showTabFragment(2);
                }
                break;

            case R.id.main_coachtab_rl:
                if(currentTab == 1 || currentTab == 3) return;
                else
                {
                    updateTabIcons(3);
                    showTabFragment(3);
                }
                break;

            case R.id.main_datatab_rl:
                if(currentTab == 1 || currentTab == 5) return;
                else
                {
                    // The cursor is closed on both branches, after the row count has been read.
                    String query = "SELECT * FROM SLEEP_DATA_GENERAL LIMIT 1";
                    Cursor c = database.rawQuery(query, null);
                    if (c.getCount() == 0) Toast.makeText(this, R.string.toast_no_data_available, Toast.LENGTH_SHORT).show();
                    else
                    {
                        updateTabIcons(5);
                        showTabFragment(5);
                    }
                    c.close();
                }
                break;

            case R.id.main_settingtab_rl:
                if (currentTab == 1 || currentTab == 6) return;
                else
                {
                    updateTabIcons(6);
                    showTabFragment(6);
                }
                break;

            case R.id.main_blestatuscontainer_ll:
                if(!bluetoothController.isBluetoothEnabled())
                {
                    startActivityForResult(bluetoothController.getEnableBluetoothIntent(),1);
                }
                else connectBluetooth();
                break;
        }
    }

    /**
     * The order matters here. Views are bound before anything styles them. The database is opened
     * before any tab can query it. pillowManager is set before the receiver that uses it is
     * registered, and before requestPermissions. The layout is shown before requestLocation sets
     * its background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        LayoutInflater layoutInflater = getLayoutInflater();
        rootView = layoutInflater.inflate(R.layout.activity_main,null,false);
        // Extra top space of 10 dp converted to pixels. For example, at density 3.0 this is 30 px,
        // and with a 72 px status bar the top padding becomes 102 px.
        int sidespace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        rootView.setPadding(0,getStatusBarHeight()+sidespace,0,0);
        setContentView(rootView);

        bindViews();
        createDataFolders();

        AlarmScheduler alarmScheduler = new AlarmScheduler(this);
        alarmScheduler.scheduleSmartTransfer();

        database = SmartPillowDatabaseHelper.getInstance(this).getWritableDatabase();
        bluetoothController = BluetoothController.getInstance(getApplicationContext());
        homeDataStore = new AudioMonitor(database);
        pillowManager = AppPreferences.getInstance(getApplicationContext());
        registerReceiver(bleStatusReceiver, createBleFilter());
        keyboardWatcher = new SoftKeyboardWatcher(rootView,this,false);
        keyboardWatcher.setListener(this);

        updateTabIcons(0);
        showTabFragment(0);

        requestPermissions();
        requestLocation();
    }

    /**
     * Undoes each registration made in onCreate and requestLocation: the broadcast receiver, the
     * location listener and any running blink.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(bleStatusReceiver);
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        if (blinkAnimator != null) blinkAnimator.cancel();
    }

    /**
     * The disconnect scheduled here is cancelled again in onResume, so it stays pending only while
     * the activity is not in the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        AlarmScheduler alarmScheduler = new AlarmScheduler(this);
        alarmScheduler.scheduleDisconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * When resumed, the badge shows connected if the link is still up. Otherwise it tries to
     * reconnect, but only when Bluetooth is on.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        AlarmScheduler alarmScheduler = new AlarmScheduler(this);
        alarmScheduler.cancelDisconnect();
        if (bluetoothController.isConnected()) updateBleStatus(true);
        else if(bluetoothController.isBluetoothEnabled()) connectBluetooth();
    }

    /**
     * Used when no location is available. For example, 07:30 gives hour 7 (morning) and 19:05
     * gives hour 19 (evening).
     */
    public void setDefaultBackground(){
        LogHelper.debug("setBackground", "use default time");
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(cal.getTimeZone());

        backgroundLayout = (LinearLayout) findViewById(R.id.main_background);
        int hours = cal.get(Calendar.HOUR_OF_DAY); //number between 0-23

        int morningBackground = R.drawable.concept1_4_background;
        int dayBackground = R.drawable.concept1_5_background;
        int eveningBackground = R.drawable.background_1920_1080;

        if(hours >=6 && hours<=7)backgroundLayout.setBackgroundResource(morningBackground); //from 6:00 to 7:59
        else if(hours >7 && hours <=18)backgroundLayout.setBackgroundResource(dayBackground); //from 8:00 to 18:59
        else backgroundLayout.setBackgroundResource(eveningBackground); //from 19:00 to 5:59
    }

    /**
     * Does nothing until the calculator holds a location. The calculator then picks the drawable
     * from its own sun times, and this method only applies it.
     */
    public void setLocationBackground(){
        LogHelper.debug("setBackground", "use location");

        if(locationHelper.hasLocation()){
            locationHelper = SunTimeCalculator.getInstance();
            locationHelper.updateBackground();
            backgroundLayout = (LinearLayout) findViewById(R.id.main_background);
            backgroundLayout.setBackgroundResource(locationHelper.getBackgroundRes());
        }
    }

}
