/*
 * Runs the pillow pairing screen. When the activity is created it shows a searching dialog and
 * starts a 15-second BLE scan through BluetoothController. After the same delay it fills the list
 * with the devices the controller found. Tapping a device starts a GATT connection using the
 * controller's callback and shows a progress dialog. The result comes back as a
 * BLE_CONNECT_SUCCESS or BLE_CONNECT_FAIL broadcast; either one closes the dialogs and returns the
 * activity to tab 0, and a failure also shows an alert. The Cancel button also leads back to tab
 * 0, and a device without BLE support is sent to tab 6.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatra.sleepsmart.sleepsmartcoach.R;
import com.pritatra.sleepsmart.sleepsmartcoach.activity.ActivityMain;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.AppPreferences;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.AlertDialogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.dialog.ProgressDialogs;

import java.util.ArrayList;

public class DevicePairingFragment extends Fragment
{
    private ListView deviceList;
    private Button cancelButton;
    /**
     * Created in onCreateView and used only for the delayed list build; onDestroyView clears its
     * pending posts.
     */
    private Handler handler;
    private DialogFragment loadingDialog;
    /**
     * Source of the last device address, which the list uses to mark the known pillow.
     */
    private SleepDatabase  deviceStore;
    private DeviceListAdapter deviceAdapter;
    /**
     * Source of the pillow name shown for the known device.
     */
    private AppPreferences dataManager;
    private BluetoothController bleManager;

    /**
     * Registered in onStart() and unregistered in onStop(), so connect results only reach this fragment
     * between those two callbacks.
     */
    private BroadcastReceiver connectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action strings must match those in buildIntentFilter, or the broadcast never
            // reaches this receiver.
            if("BLE_CONNECT_SUCCESS".equals(intent.getAction()))
            {
                // Closing dialogs and switching tabs are UI work, so they are posted to the
                // activity's UI thread.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ProgressDialogs.dismiss();
                        // Also dismisses the searching dialog in case the connect result arrives
                        // before the delayed runnable in onActivityCreated() has closed it.
                        loadingDialog.dismiss();
                        ((ActivityMain)getActivity()).selectTab(0);
                    }
                });
            }
            else if("BLE_CONNECT_FAIL".equals(intent.getAction()))
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ProgressDialogs.dismiss();
                        // loadingDialog is dismissed for the same reason as in the success branch.
                        loadingDialog.dismiss();
                        // The alert is shown before the tab switch, so the failure message appears
                        // over the screen the user is sent back to.
                        AlertDialogHelper alert = new AlertDialogHelper(getActivity());
                        alert.setTitle(getString(R.string.dialog_alert_pillowsetup_failed));
                        alert.setMessage(getString(R.string.dialog_alert_pillowsetup_tryagain));
                        alert.show();
                        ((ActivityMain)getActivity()).selectTab(0);
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_device, container, false);

        deviceStore = SleepDatabase.getInstance(getContext());
        dataManager = AppPreferences.getInstance(getContext());
        bleManager = BluetoothController.getInstance(getContext());

        handler = new Handler();
        initViews(view);

        return view;
    }

    /**
     * Builds the filter for the two connect-result actions; onStart registers connectReceiver with
     * it.
     */
    public IntentFilter buildIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("BLE_CONNECT_SUCCESS");
        intentFilter.addAction("BLE_CONNECT_FAIL");

        return intentFilter;
    }

    public void initViews(View rootView)
    {
        cancelButton = (Button) rootView.findViewById(R.id.fragment_setting_blePairing_setup_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ActivityMain)getActivity()).selectTab(0);
            }
        });

        deviceList = (ListView) rootView.findViewById(R.id.fragment_setting_blePairing_setup_listview);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItem returns Object, so the entry is cast back to the BluetoothDevice that
                // the adapter holds.
                BluetoothDevice device = (BluetoothDevice) deviceAdapter.getItem(position);
                // With autoConnect set to false, the connection is attempted directly. The outcome
                // is reported through the controller's GATT callback, not in this method.
                device.connectGatt(getContext(), false, bleManager.getGattCallback());
                // This progress dialog stays open until connectReceiver handles one of the two
                // connect results.
                ProgressDialogs.show(getContext(), "Please wait", "Pairing the pillow...");
            }
        });

        // Checks for the BLE feature; a device without it is sent to tab 6 and does not stay on
        // this screen.
        PackageManager packageManager = getContext().getPackageManager();
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            ((ActivityMain)getActivity()).selectTab(6);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Shown at once so the user sees progress while the scan runs.
        loadingDialog = new DeviceSearchingDialog();
        loadingDialog.show(getFragmentManager(), "DEVICE SEARCHING DIALOG");
        // The scan length (15 * 1000 ms) equals the postDelayed delay below, so the list is built
        // just as the scan period ends.
        bleManager.startScan(15 * 1000);

        // Show the found devices once the scan period has passed
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The list takes a snapshot of the controller's found devices at this moment;
                // devices found later are not added.
                deviceAdapter = new DeviceListAdapter(getContext(), bleManager.getFoundDevices(), deviceStore.getLastDeviceAddress(), dataManager.getPillowName());
                deviceList.setAdapter(deviceAdapter);

                // The screen may be in the background by now, after its state was saved.
                loadingDialog.dismissAllowingStateLoss();

                // Cancel is made visible only here, after the list has been shown.
                cancelButton.setVisibility(View.VISIBLE);
            }
        }, (long)(15 * 1000));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Left within the scan window: no list is built for the gone screen, and its searching
        // dialog goes with it.
        handler.removeCallbacksAndMessages(null);
        loadingDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        getActivity().registerReceiver(connectReceiver, buildIntentFilter());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Paired with the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two callbacks must stay matched.
        getActivity().unregisterReceiver(connectReceiver);
    }

    /**
     * Shows the scanned devices. The device whose address matches connectedAddress is labelled
     * with connectedLabel, and every other device shows its own name.
     */
    public static class DeviceListAdapter extends BaseAdapter
    {
        /**
         * Holds a row's looked-up views in its tag, so a recycled row skips findViewById.
         */
        public class ViewHolder
        {
            ImageView iconView;
            TextView nameView;
        }

        private Context context;
        private ArrayList<BluetoothDevice> devices;
        private String connectedAddress;
        private String connectedLabel;
        /**
         * A value of 0 means the parent's size has not been read yet; getView fills in both values
         * once.
         */
        private int height = 0;
        private int width = 0;

        public DeviceListAdapter(Context context, ArrayList<BluetoothDevice> devices, String connectedAddress, String connectedLabel)
        {
            this.devices = devices;
            this.context = context;
            this.connectedAddress = connectedAddress;
            this.connectedLabel = connectedLabel;
        }

        ViewHolder createViewHolder(View convertView)
        {
            ViewHolder holder = new DeviceListAdapter.ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.devicelist_item_devicename_tv);
            holder.iconView = (ImageView) convertView.findViewById(R.id.devicelist_item_deviceimage_iv);

            // The icon's width is capped at 1/2.5 of the list width, so a list 300 px wide gives
            // at most 120 px.
            holder.iconView.setMaxWidth((int)((float)width / 2.5f));
            holder.iconView.setAdjustViewBounds(true);

            return holder;
        }

        @Override
        public int getCount()
        {
            // A null device list counts as empty, so the ListView shows no rows.
            if(devices == null)
            {
                return 0;
            }

            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            if(devices == null)
            {
                return null;
            }

            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the row position, with no stable id per device.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // The size is read only while a value is still 0; once both are set, later layout
            // changes are not picked up.
            if(height == 0 || width == 0)
            {
                height = parent.getHeight();
                width = parent.getWidth();

                // Fall back to a default size when the list has not been laid out yet
                if(height == 0 || width == 0)
                {
                    // Fallback size; with width 300 the icon cap becomes 120 px.
                    height = 400;
                    width = 300;
                }
            }

            BluetoothDevice device = (BluetoothDevice)getItem(position);

            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row does not get its layout parameters from
                // the ListView.
                convertView = inflater.inflate(R.layout.devicelist_item, null, false);

                holder = createViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }


            // Compares Bluetooth addresses, not names, to spot the known pillow among the scanned
            // devices.
            if(connectedAddress.equals(device.getAddress()))
            {
                holder.nameView.setText(connectedLabel);
            }
            else
            {
                holder.nameView.setText(device.getName());
            }

            return convertView;
        }
    }

}
