/*
 * Settings screen for the paired pillow. It shows the pillow name, the time since the last data
 * transfer and a battery gauge, and it offers a sound-recording switch, pillow setup and a debug
 * menu. onCreateView fetches the database, store, Bluetooth and preference singletons and
 * registers a broadcast receiver before it binds views, so every handler can rely on those fields.
 * Bluetooth results reach this screen only as broadcasts, which the receiver routes to the gauge,
 * the no-data state, the vibration-test dialog or the log. onDestroy unregisters the receiver and
 * detaches the permission dialog.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.DisplayUtils;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.VibrationTestDialog;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.DbDataExtractor;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SmartPillowDatabaseHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.datatransfer.SleepDataAnalyzeManager;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.AlertDialogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.PermissionDialogFragment;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.ProgressDialogs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements the permission callback so the record-audio dialog can report its outcome, and the
 * switch can be turned back off when the permission is refused.
 */
public class SettingFragment extends Fragment implements PermissionDialogFragment.PermissionCallback
{
	/**
	 * Writable handle used directly for the preset inserts, while dataStore handles reads and
	 * table clearing.
	 */
	private SQLiteDatabase database;
	private SleepDatabase dataStore;
	private BluetoothController bluetoothController;
	private AppPreferences preferences;
	private View rootView;

	private TextView pillowNameText;
	private TextView lastSyncText;
	private LinearLayout batteryShell;
	private LinearLayout batteryGauge;
	private Button profileButton;
	private Switch saveSoundSwitch;
	private Button setupButton;
	private TextView batteryText;
	private Button debugButton;

	/**
	 * Kept so onDestroy can detach this fragment from a dialog that may outlive it. It stays null
	 * until the switch first asks for permission.
	 */
	private PermissionDialogFragment permissionDialog = null;

	/**
	 * Reached for both the success and the failure of an alarm-pattern write. In either case it
	 * only logs and closes the dialog that startVibrationTest opened.
	 */
	private void onVibrationTestResult(boolean isSucceed) {
		Log.d("OnTestVibration", "isSucceed : " + isSucceed);
		vibrationTester.dismissDialog();
	}

	/**
	 * Needs at least two bytes and leaves the views unchanged for null or shorter data. The first
	 * two bytes are read as one signed big-endian short, which is ByteBuffer's default order.
	 */
	private void updateBatteryGauge(byte[] batteryValue) {
		if (batteryValue == null || batteryValue.length < 2) {
			return;
		}
		double battery = (double) ByteBuffer.wrap(batteryValue).getShort();
		// Raw reading scaled to a charge fraction; values outside 0..1 are handled below
		double percentage = ((battery/2047*2.5-1)/0.5);
		Log.d("Battery", "percentage : " + percentage);

		batteryShell.setVisibility(View.VISIBLE);
		batteryText.setVisibility(View.GONE);

		// Worked example: a raw 1023 gives 1023/2047*2.5 = 1.249, minus 1 gives 0.249, and
		// dividing by 0.5 gives 0.499. That selects the yellow drawable and a bar about 17 dp
		// wide. A raw 818 lands just below 0 and hides the bar, while the shell stays visible.
		if(percentage < 0) {
			batteryGauge.setVisibility(View.GONE);
		} else if (0 <= percentage && percentage <= 1){
			batteryGauge.setVisibility(View.VISIBLE);
			if(percentage <= 0.25) {
				batteryGauge.setBackground(getResources().getDrawable(R.drawable.battery_status_red));
			} else if(0.25 < percentage && percentage <= 0.5) {
				batteryGauge.setBackground(getResources().getDrawable(R.drawable.battery_status_yellow));
			} else {
				batteryGauge.setBackground(getResources().getDrawable(R.drawable.battery_status_green));
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) batteryGauge.getLayoutParams();
			// The width is a fraction of a 34 dp full bar, converted to pixels and then truncated
			// to an int.
			lp.width = (int)(DisplayUtils.dpToPx(getContext(), 34f) * percentage);
			batteryGauge.setLayoutParams(lp);
		} else if (percentage > 1) {
			batteryGauge.setVisibility(View.VISIBLE);
			batteryGauge.setBackground(getResources().getDrawable(R.drawable.battery_status_green));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) batteryGauge.getLayoutParams();
			lp.width = (int)(DisplayUtils.dpToPx(getContext(), 34f));
			batteryGauge.setLayoutParams(lp);
		}
	}

	/**
	 * Used on disconnect: it swaps the gauge for the text and replaces the pillow name with the
	 * no-data string. refreshLastSync puts the saved name back after a reconnect.
	 */
	private void showNoBatteryData(){
		batteryShell.setVisibility(View.GONE);
		batteryText.setVisibility(View.VISIBLE);
		pillowNameText.setText(getResources().getString(R.string.no_data));
	}

	/**
	 * Checks run in order: first ask to enable Bluetooth, then refuse if a pillow is already
	 * connected, and only then replace the main container with the pairing screen.
	 */
	private void openPillowSetup() {
		if(!bluetoothController.isBluetoothEnabled()) {
			Intent enableBtIntent = bluetoothController.getEnableBluetoothIntent();
			// Started on the activity with request code 1, so the result goes to the activity's
			// onActivityResult and not to this fragment.
			getActivity().startActivityForResult(enableBtIntent, 1);
		} else if (bluetoothController.isConnected()){
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.toast_there_is_pillow_already_connected),Toast.LENGTH_SHORT).show();
		} else {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.main_fragmentreplacement_ll, new DevicePairingFragment());
			// The replacement is not added to the back stack.
			ft.commit();
		}
	}

	/**
	 * Set only by startVibrationTest and replaced by each new test. The alarm-pattern broadcasts
	 * close whichever dialog it currently holds.
	 */
	private VibrationTestDialog vibrationTester;

	/**
	 * Each index in the switch below follows the order of the setting_debug_options array, so
	 * reordering that resource changes which action each entry runs.
	 */
	private void showDebugMenu() {
		String[] debugArray = getResources().getStringArray(R.array.setting_debug_options);
		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.setting_debug_option))
				.setItems(debugArray, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								// In this class the export's progress dialog is closed only by the
								// THREAD_DATAEXPORT_SUCCESS and THREAD_DATAEXPORT_FAIL broadcasts
								// handled in receiver.
								ProgressDialogs.show(getContext(),"Please wait", "Exporting the data...");
								new DbDataExtractor(getContext()).exportAll();
								break;

							case 1:
								confirmDeleteAllData();
								break;

							case 2: {
								// The preset import reads raw files and writes the database, so it
								// runs off the UI thread, and the progress dialog is closed back
								// on the UI thread.
								// The context and activity are taken now: the screen may be gone when
								// the thread ends.
								final Context context = getContext().getApplicationContext();
								final android.app.Activity activity = getActivity();
								Thread preset_load = new Thread(new Runnable() {
									public void run() {
										loadDataPreset(context);
										activity.runOnUiThread(new Runnable() {
											public void run() {
												ProgressDialogs.dismiss();
											}
										});
									}
								});

								// The dialog is shown before start(), so the worker's dismiss,
								// posted back to the UI thread, cannot run ahead of the show.
								ProgressDialogs.show(getContext(), "Please wait", "Loading data preset...");
								preset_load.start();
								break;
							}
							case 3:
								startVibrationTest();
								break;
							case 4:
								// Cases 4 to 6 only send requests. The receiver only logs the
								// BLE_LASTDATA and BLE_ENTEROTA results.
								bluetoothController.writeLastData();
								break;
							case 5: {
								bluetoothController.readEnterOTA();
								break;
							}
							case 6: {
								bluetoothController.writeEnterOTA();
								break;
							}
						}
					}
				})
				.create().show();
	}

	private void startVibrationTest() {
		vibrationTester = new VibrationTestDialog(bluetoothController);
		vibrationTester.showDialog(getContext());
	}

	/**
	 * Yes wipes every table through dataStore and clears the preset flag, so the preset can be
	 * loaded again later. No just closes the dialog.
	 */
	private void confirmDeleteAllData() {
		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.dialog_alert_delete_all_data))
				.setMessage(getResources().getString(R.string.dialog_alert_do_you_really_want_to_delete_all_data))
				.setPositiveButton(getResources().getString(R.string.dialog_alert_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dataStore.clearAllTables();
						preferences.saveDataPreset(false);
					}
				})
				.setNegativeButton(getResources().getString(R.string.dialog_alert_no), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	/**
	 * Runs on the debug menu's worker thread and returns at once if the preset flag is set, so
	 * repeated loads add no duplicate rows. Each of five raw CSV files has its first line skipped
	 * as a header. Every other line is split into a timestamp and the values stored as AIR_AVG and
	 * AIR_MAXSUBMIN.
	 */
	private void loadDataPreset(Context context) {
		Log.d(getClass().getSimpleName(), "loadDataPreset start");
		if (preferences.isDataPreset()) {
			Log.d(getClass().getSimpleName(), "dataPreset exists");
			return;
		}

		int[] resArray = {R.raw.nights_1, R.raw.nights_2, R.raw.nights_3, R.raw.nights_4, R.raw.nights_5};
		for (int res : resArray) {
			try {
				InputStream inputStream = context.getResources().openRawResource(res);
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String dataString;
				reader.readLine();

				ArrayList<Long> timeStamps = new ArrayList<>();
				ArrayList<Integer> airs = new ArrayList<>();
				ArrayList<Integer> subMins = new ArrayList<>();
				while ((dataString = reader.readLine()) != null) {
					String[] lineData = dataString.split(",");
					// A line with fewer than three fields, or with a non-numeric field, throws.
					// That abandons the current file before any insert, the catch logs it, and the
					// loop moves on to the next file.
					timeStamps.add(Long.valueOf(lineData[0]));
					airs.add(Integer.valueOf(lineData[1]));
					subMins.add(Integer.valueOf(lineData[2]));
				}
				reader.close();

				// All rows of one file go in one transaction. A file with only a header inserts
				// nothing, and the loop never reaches get(0).
				database.beginTransaction();
				for (int i = 0; i < timeStamps.size(); i++) {
					ContentValues values = new ContentValues();
					// Every row of a file carries that file's first timestamp as START_DATE. For
					// example, a file starting at T stores T for all its rows.
					values.put("START_DATE", timeStamps.get(0));
					values.put("TIME_STAMP", timeStamps.get(i));
					values.put("AIR_AVG", airs.get(i));
					values.put("AIR_MAXSUBMIN", subMins.get(i));
					database.insert("PILLOW_MINUTE_DATA", null, values);
				}
				database.setTransactionSuccessful();
				database.endTransaction();

				// The analyzer receives the same three parallel lists, so it sees exactly the rows
				// just inserted.
				SleepDataAnalyzeManager blankAnalyzer = new SleepDataAnalyzeManager(context);
				blankAnalyzer.analyzeSleep(timeStamps, airs, subMins);
			} catch (Exception e) {
				LogHelper.debug("LoadDataPreset", e.toString());
			}
		}

		// The flag is saved after the loop regardless of per-file outcomes, because each file's
		// exception is caught inside the loop.
		preferences.saveDataPreset(true);
		LogHelper.debug(getClass().getSimpleName(), "loadDataPreset end");
	}

	/**
	 * A stored time of -1 leaves the sync text as it is. Otherwise the elapsed time is shown in
	 * the largest whole unit. When a pillow is connected, the method also requests the battery
	 * level and restores the saved pillow name.
	 */
	private void refreshLastSync() {
		long lastTransferTime = dataStore.getLastTransferTime();
		if(lastTransferTime != -1) {
			long inBetween = System.currentTimeMillis() - lastTransferTime;
			int min = 60 * 1000;
			int hour = 60 * min;
			int day = 24 * hour;

			String result;
			// Example: 90 minutes is 5,400,000 ms, which is not under an hour (3,600,000) but is
			// under a day. So 5,400,000 / 3,600,000 truncates to 1, and the hours plural is chosen
			// with quantity 1.
			if(inBetween < min) {
				result = getResources().getString(R.string.setting_now);
			} else if (inBetween < hour) {
				result = getResources().getQuantityString(R.plurals.setting_d_minutes_ago, (int)(inBetween / min), (int)(inBetween / min));
			} else if (inBetween < day) {
				result = getResources().getQuantityString(R.plurals.setting_d_hours_ago, (int)(inBetween / hour), (int)(inBetween / hour));
			} else {
				result = getResources().getQuantityString(R.plurals.setting_d_days_ago, (int)(inBetween / day), (int)(inBetween / day));
			}

			lastSyncText.setText(result);
		}

		if(bluetoothController.isConnected()){
			// This only sends the request. The gauge changes later, when a
			// BLE_BATTERY_READ_SUCCESS broadcast delivers the bytes to updateBatteryGauge.
			bluetoothController.writeBattery();
			pillowNameText.setText(preferences.getPillowName());
		}
	}

	public SettingFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These singletons must be assigned before bindViews and refreshLastSync, since both of
		// them and the receiver use them.
		database = SmartPillowDatabaseHelper.getInstance(getContext()).getWritableDatabase();
		dataStore = SleepDatabase.getInstance(getContext());
		bluetoothController = BluetoothController.getInstance(getContext());
		preferences = AppPreferences.getInstance(getContext());
		// The receiver is registered on the activity in onCreateView and unregistered in onDestroy(); each
		// view creation must be paired with that call or the registration is doubled.
		getActivity().registerReceiver(receiver, createActionFilter());
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);

		bindViews();
		refreshLastSync();

		return rootView;
	}

	@Override
	public void onPermissionsChanged(String[] permissions, boolean[] results) {
		Log.d("SETTING", "onPermissionResult called");

		for(int x = 0; x < permissions.length; x++) {
			if(permissions[x].equals(Manifest.permission.RECORD_AUDIO) && results[x]) {
				preferences.saveSoundFiles(true);
				return;
			}
		}

		saveSoundSwitch.setChecked(false);
	}

	/**
	 * Looks views up in rootView, so it must run after inflation. onCreateView calls it.
	 */
	public void bindViews()
	{
		pillowNameText = (TextView) rootView.findViewById(R.id.setting_pillowname_tv);
		lastSyncText = (TextView) rootView.findViewById(R.id.setting_lastsync_tv);
		batteryShell = (LinearLayout) rootView.findViewById(R.id.setting_batteryshell_ll);
		batteryGauge = (LinearLayout) rootView.findViewById(R.id.setting_batterygauge_ll);
		batteryText = (TextView) rootView.findViewById(R.id.setting_batterytext_tv);

		profileButton = (Button) rootView.findViewById(R.id.setting_profile_btn);
		profileButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ActivityMain activityMain = (ActivityMain) getActivity();
				// Assumes the host activity is ActivityMain; the cast throws for any other host.
				activityMain.selectTab(7);
			}
		});

		saveSoundSwitch = (Switch) rootView.findViewById(R.id.setting_savesound_sw);
		saveSoundSwitch.setChecked(preferences.isSaveSoundFiles());

		saveSoundSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Turning the switch on without RECORD_AUDIO only opens the permission dialog and
				// saves nothing; onPermissionsChanged settles the outcome. Turning it off, or
				// turning it on with the permission already granted, saves at once.
				if (isChecked && ActivityCompat
						.checkSelfPermission(SettingFragment.this.getActivity(),
								Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				{
					permissionDialog = PermissionDialogFragment.getInstance(SettingFragment.this.getContext());
					permissionDialog.setCallback(SettingFragment.this);
					permissionDialog.show(getActivity().getSupportFragmentManager(), "PERMISSION");
				}
				else
				{
					preferences.saveSoundFiles(isChecked);
				}
			}
		});

		setupButton = (Button) rootView.findViewById(R.id.setting_setupnewpillow_btn);
		setupButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				openPillowSetup();
			}
		});

		debugButton = (Button) rootView.findViewById(R.id.setting_debug_btn);
		debugButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showDebugMenu();
			}
		});
	}

	/**
	 * Each action here has a matching branch in receiver. A branch whose action is missing from
	 * this filter is never reached.
	 */
	public IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("THREAD_DATAEXPORT_FAIL");
		filter.addAction("THREAD_DATAEXPORT_SUCCESS");
		filter.addAction("BLE_CONNECT_SUCCESS");
		filter.addAction("BLE_DISCONNECTED");
		filter.addAction("BLE_BATTERY_READ_SUCCESS");
		filter.addAction("BLE_ALARMPATTERN_WRITE_SUCCESS");
		filter.addAction("BLE_ALARMPATTERN_WRITE_FAIL");
		filter.addAction("BLE_LASTDATA_READ_SUCCESS");
		filter.addAction("BLE_LASTDATA_READ_FAIL");
		filter.addAction("BLE_ENTEROTA_READ_SUCCESS");
		filter.addAction("BLE_ENTEROTA_READ_FAIL");
		return filter;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are matched by string, and an intent without an action is ignored.
			if (intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals("THREAD_DATAEXPORT_FAIL")) {
				// Both export branches post their dialog work through the activity's UI thread.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						ProgressDialogs.dismiss();
						AlertDialogHelper dialogHelper = new AlertDialogHelper(SettingFragment.this.getActivity());
						dialogHelper.setTitle("Data export failed");
						dialogHelper.setMessage("Error occured during the data export.\nPlease try again.");
						dialogHelper.show();
					}
				});
			} else if (intent.getAction().equals("THREAD_DATAEXPORT_SUCCESS")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						ProgressDialogs.dismiss();
					}
				});
			} else if (intent.getAction().equals("BLE_CONNECT_SUCCESS")) {
				refreshLastSync();
			} else if (intent.getAction().equals("BLE_DISCONNECTED")) {
				showNoBatteryData();
			} else if (intent.getAction().equals("BLE_BATTERY_READ_SUCCESS")) {
				updateBatteryGauge(intent.getByteArrayExtra("data"));
			} else if (intent.getAction().equals("BLE_ALARMPATTERN_WRITE_SUCCESS")) {
				onVibrationTestResult(true);
			} else if (intent.getAction().equals("BLE_ALARMPATTERN_WRITE_FAIL")) {
				onVibrationTestResult(false);
			} else if (intent.getAction().equals("BLE_LASTDATA_READ_SUCCESS")) {
				byte[] lastData = intent.getByteArrayExtra("data");
				// Six bytes are needed. Each value is three bytes, least significant first, placed
				// behind a zero byte so getInt yields an unsigned 24-bit number. For example,
				// bytes 0x34, 0x12, 0x00 give 0x001234 = 4660.
				if (lastData == null || lastData.length < 6) {
					return;
				}
				int median = ByteBuffer.wrap(new byte[] { 0, intent.getByteArrayExtra("data")[2], intent
						.getByteArrayExtra("data")[1], intent.getByteArrayExtra("data")[0] }).getInt();
				int peakToPeak = ByteBuffer.wrap(new byte[] { 0, intent.getByteArrayExtra("data")[5], intent
						.getByteArrayExtra("data")[4], intent.getByteArrayExtra("data")[3] }).getInt();

				LogHelper.debug("LastData", "0 : " + intent.getByteArrayExtra("data")[0]);
				LogHelper.debug("LastData", "1 : " + intent.getByteArrayExtra("data")[1]);
				LogHelper.debug("LastData", "2 : " + intent.getByteArrayExtra("data")[2]);
				LogHelper.debug("LastData", "3 : " + intent.getByteArrayExtra("data")[3]);
				LogHelper.debug("LastData", "4 : " + intent.getByteArrayExtra("data")[4]);
				LogHelper.debug("LastData", "5 : " + intent.getByteArrayExtra("data")[5]);

				LogHelper.debug("LastData", "median : " + median);
				LogHelper.debug("LastData", "peakToPeak : " + peakToPeak);
			} else if (intent.getAction().equals("BLE_LASTDATA_READ_FAIL")) {
				LogHelper.debug("LastData", "FAIL");
			} else if (intent.getAction().equals("BLE_ENTEROTA_READ_SUCCESS")) {
				byte[] otaData = intent.getByteArrayExtra("data");
				// Two bytes are needed; they are only logged.
				if (otaData == null || otaData.length < 2) {
					return;
				}
				LogHelper.debug("EnterOTA", "0 : " + intent.getByteArrayExtra("data")[0]);
				LogHelper.debug("EnterOTA", "1 : " + intent.getByteArrayExtra("data")[1]);
			} else if (intent.getAction().equals("BLE_ENTEROTA_READ_FAIL")) {
				LogHelper.debug("EnterOTA", "FAIL");
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the activity that registered the receiver. Clearing the dialog's
		// callback keeps it from calling into a destroyed fragment.
		getActivity().unregisterReceiver(receiver);
		if(permissionDialog != null) {
			permissionDialog.setCallback(null);
		}
	}
}
