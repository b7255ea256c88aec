/*
 * Manages one Bluetooth LE link to a device that exposes a fixed GATT service, and reports nearly
 * every outcome as a broadcast intent addressed to this app rather than through return values. A
 * scan, run by the Lollipop scanner or the legacy adapter scan depending on API level, either
 * collects devices for the user to pick or looks for the address saved in SleepDatabase. A delayed
 * task ends the scan and reports BLE_CONNECT_FAIL when a history connect has not completed. The
 * GATT callback discovers the service, fills the characteristic table and sets connected, after
 * which request methods write, read or enable notifications, and their results come back through
 * the callback and are rebroadcast. The flags pairing, scanning, connected and streaming are
 * shared by the public methods, the scan callbacks and the GATT callback.
 */
package com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.LogHelper;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothController {
    // Singleton
    private static BluetoothController instance;
    private BluetoothController() {}
    /**
     * Lazily builds the single instance under a class lock with a second null check, so only the
     * first caller's context is kept; it serves every later broadcast, database call and receiver
     * registration, and contexts passed on later calls are ignored.
     */
    public static BluetoothController getInstance(Context context) {
        if(instance == null) {
            synchronized (BluetoothController.class) {
                if(instance == null) {
                    LogHelper.debug("SSBluetoothController", "Initialize");
                    instance = new BluetoothController();
                    instance.context = context;
                    instance.history = SleepDatabase.getInstance(context);
                    instance.bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                    instance.bluetoothAdapter = instance.bluetoothManager.getAdapter();
                    // The LE scanner only exists from Lollipop on; startScanUpperVersion fetches
                    // it again if it is still null when a scan starts.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        instance.initLeScanner();
                }
            }
        }

        return instance;
    }

    // Objects
    private Context context;
    private SleepDatabase history;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    /**
     * Replaced by a new list at every startScan and null until the first one; in pairing mode the
     * scan callbacks keep appending to this same list while the scan runs.
     */
    private ArrayList<BluetoothDevice> foundDevices;

    // Private constants
    private final int dataSyncIndex = 0;
    /**
     * These indices must match the slots that onServicesDiscovered fills, 0 to 8 in the same
     * order; the request methods read the characteristic table only through them.
     */
    private final int timeAndAlarmIndex = 1;
    private final int extraIndex = 2;
    private final int batteryIndex = 3;
    private final int streamingIndex = 4;
    private final int clearFirmwareIndex = 5;
    private final int alarmPatternIndex = 6;
    private final int lastDataIndex = 7;
    private final int enterOtaIndex = 8;

    // UUID
    private final String clientConfigUuid = "00002902-0000-1000-8000-00805F9B34FB";
    /**
     * Used both as the scan filter and to look up the service after discovery, so a device that
     * does not advertise this UUID is never found by either scan path.
     */
    private final String serviceUuid = "0FD05290-8705-4AF6-8463-75549071FA7A";
    private final String dataSyncUuid = "DF2764AF-BEDE-4DF2-BF53-775A3A46D6A8";
    private final String timeAndAlarmUuid = "0003CBB3-0000-1000-8000-00805F9B0131";
    private final String extraUuid = "0481EF63-2853-483A-9F59-B887E37E6E87";
    private final String batteryUuid = "0003CBB7-0000-1000-8000-00805F9B0131";
    private final String streamingUuid = "0003CBB5-0000-1000-8000-00805F9B0131";
    private final String clearFirmwareUuid = "0003CBB6-0000-1000-8000-00805F9B0131";
    private final String alarmPatternUuid = "28921BF6-0E81-4F1B-9DD8-768BD4F5B237";
    private final String lastDataUuid = "6B3C20AA-3B6A-4B34-B9D2-557B91853433";
    private final String enterOtaUuid = "0B2E0CAD-A511-4720-A2F3-84149BE068FB";

    // Scan timeout
    private final long scanTimeoutMillis = 60000;

    // Discovered GATT characteristics
    private BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[9];

    // Connection variables
    private BluetoothGatt gatt = null;
    /**
     * A Handler created with no arguments runs its tasks on the looper of the thread that builds
     * the controller, so both scan timeout tasks run there.
     */
    private Handler handler = new Handler();
    /**
     * True means a scan collects devices for the user and a successful discovery saves the device
     * to history; false means a history connect, where the scan matches targetAddress and the
     * timeout reports failure. Every history attempt sets it back to true when it ends.
     */
    private boolean pairing = true;
    private boolean scanning = false;
    private boolean connected = false;
    private boolean streaming = false;
    /**
     * Set by connectDeviceInHistory and read by the scan callbacks only while pairing is false.
     */
    private String targetAddress = null;
    private String lastAddress = null;

    // Builds a broadcast intent carrying the given data
    public Intent makeIntent(String action, byte[] data) {
        // setPackage limits delivery to receivers in this app; when data is null the "data" extra
        // is present but null.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("data", data);
        return intent;
    }

    public void sendBroadcast(Intent intent) { context.sendBroadcast(intent); }

    // Device search
    private Runnable stopLegacyScanTask = new Runnable() {
        @Override
        public void run() {
            LogHelper.debug("SSBluetoothController", "stopScan, isConnected=" + connected + ", isScanning=" + scanning + ", isPairing=" + pairing);
            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(legacyScanCallback);
            }

            // Pairing / history connect FAIL
            if (!pairing) {
                if (!connected) {
                    disconnect();
                    pairing = true;
                    sendBroadcast(makeIntent("BLE_CONNECT_FAIL", null));
                }
            }
        }
    };

    /**
     * Same job as stopLegacyScanTask for the Lollipop scanner; whichever task was posted must be
     * the one removed once the link comes up.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            LogHelper.debug("SSBluetoothController", "stopScan, isConnected=" + connected + ", isScanning=" + scanning + ", isPairing=" + pairing);
            if (scanning) {
                scanning = false;
                leScanner.stopScan(scanCallback);

            }

            // Pairing / history connect FAIL
            if (!pairing) {
                if (!connected) {
                    disconnect();
                    pairing = true;
                    sendBroadcast(makeIntent("BLE_CONNECT_FAIL", null));
                }
            }
        }
    };

    /**
     * The scanning check drops results that arrive after the scan was stopped. In pairing mode,
     * contains keeps each device once in foundDevices. In history mode, the first device whose
     * address equals targetAddress stops the scan and starts a GATT connect without auto-connect,
     * and the result comes back through gattCallback.
     */
    private final BluetoothAdapter.LeScanCallback legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scanning) {
                return;
            }

            LogHelper.debug("SSBluetoothController", "scan : FOUND_MAC=" + device.getAddress());
            LogHelper.debug("SSBluetoothController", "scan : FOUND_NAME=" + device.getName());

            if (pairing) {
                if(!foundDevices.contains(device))
                    foundDevices.add(device);
            }
            else{
                LogHelper.debug("SSBluetoothController", "scan : SEARCH_MAC=" + targetAddress);
                if(targetAddress.equals(device.getAddress())) {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(legacyScanCallback);
                    device.connectGatt(context, false, gattCallback);
                }
            }
        }
    };

    /**
     * Same logic as legacyScanCallback for the Lollipop scanner; the scan filter already limits
     * results to devices advertising the service UUID.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
            if (!scanning) {
                return;
            }

            BluetoothDevice device = result.getDevice();
            LogHelper.debug("SSBluetoothController", "scanUpperVersion : FOUND_MAC=" + device.getAddress());
            LogHelper.debug("SSBluetoothController", "scanUpperVersion : FOUNC_NAME=" + device.getName());

            if (pairing) {
                if(!foundDevices.contains(device))
                    foundDevices.add(device);
            }
            else{
                LogHelper.debug("SSBluetoothController", "scan : SEARCH_MAC=" + targetAddress);
                if(targetAddress.equals(device.getAddress())) {
                    scanning = false;
                    leScanner.stopScan(scanCallback);
                    device.connectGatt(context, false, gattCallback);
                }
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanUpperVersion(long timeout) {
        LogHelper.debug("SSBluetoothController", "startScanUV, isConnected=" + connected + ", isScanning=" + scanning + ", isPairing=" + pairing);

        if(leScanner == null)
            initLeScanner();

        List<ScanFilter> filterList = new ArrayList<>();
        filterList.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(serviceUuid)).build());
        LogHelper.debug("TEST", "filter count :: " + filterList.size());

        // scanning must be true before startScan, or the callback's guard would throw away the
        // first results.
        scanning = true;
        leScanner.startScan(filterList, new ScanSettings.Builder().build(), scanCallback);

        handler.postDelayed(stopScanTask, timeout);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initLeScanner() {
        instance.leScanner = instance.bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Does nothing while a scan runs, so a second call neither clears the list nor restarts the
     * timer. The caller sets pairing before calling, because it decides how results are handled;
     * the timeout is in milliseconds.
     */
    public void startScan(long timeout) {
        LogHelper.debug("SSBluetoothController", "startScan call");
        if (scanning) return;

        foundDevices = new ArrayList<BluetoothDevice>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startScanUpperVersion(timeout);
        } else {
            LogHelper.debug("SSBluetoothController", "startScan, isConnected=" + connected + ", isScanning=" + scanning + ", isPairing=" + pairing);

            scanning = true;
            bluetoothAdapter.startLeScan(new UUID[] { UUID.fromString(serviceUuid) }, legacyScanCallback);

            handler.postDelayed(stopLegacyScanTask, timeout);
        }
    }

    /**
     * Null before the first scan; during a pairing scan the returned list keeps growing.
     */
    public ArrayList<BluetoothDevice> getFoundDevices() { return foundDevices; }

    public boolean isBluetoothEnabled() { return bluetoothAdapter != null && bluetoothAdapter.isEnabled(); }

    public Intent getEnableBluetoothIntent() { return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); }

    // Connection
    public void connectDeviceInHistory() {
        LogHelper.debug("SSBluetoothController", "connectDeviceInHistory call");
        if (connected) {
            LogHelper.debug("SSBluetoothController", "device is already connected");
            sendBroadcast(makeIntent("BLE_CONNECT_SUCCESS", null));
            return;
        }

        targetAddress = history.getLastDeviceAddress();
        if("".equals(targetAddress)) {
            LogHelper.debug("SSBluetoothController", "no device history");
            sendBroadcast(makeIntent("BLE_NO_DEVICE_HISTORY", null));
            return;
        }

        // A new scan is needed when the saved address differs from the last one or when no gatt
        // exists, for example after close(). Any old link is closed first.
        if (!targetAddress.equals(lastAddress) || gatt == null) {
            if (gatt != null) {
                LogHelper.debug("SSBluetoothController", "disconnect already connected device");
                close();
            }
            // pairing must be false before the scan starts so that the callbacks match by address
            // and the timeout task treats no link as a failure.
            pairing = false;
            startScan(scanTimeoutMillis);
        } else {
            LogHelper.debug("SSBluetoothController", "gatt has device info");
            // Reuses the existing gatt; true only means the reconnect request was accepted and the
            // outcome arrives through gattCallback, while false falls back to closing the gatt and
            // scanning afresh.
            if (gatt.connect()) {
                return;
            } else {
                LogHelper.debug("SSBluetoothController", "disconnect already connected device");
                close();
                pairing = false;
                startScan(scanTimeoutMillis);
            }
        }
    }

    /**
     * Only asks the stack to drop the link and keeps the gatt object; connected and streaming are
     * cleared later, when onConnectionStateChange reports the disconnected state.
     */
    public void disconnect() {
        LogHelper.debug("SSBluetoothController", "disconnect call");
        if (bluetoothAdapter != null && gatt != null)
            gatt.disconnect();
        else
            LogHelper.debug("SSBluetoothController", "adapter is not initialized");
    }

    /**
     * Releases the gatt and nulls it, so the next connectDeviceInHistory has to scan again;
     * calling it with no gatt only logs.
     */
    public void close() {
        LogHelper.debug("SSBluetoothController", "close call");
        if (gatt == null) {
            LogHelper.debug("SSBluetoothController", "gatt is null");
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * Exposes the shared callback so that a connectGatt made elsewhere updates the same state and
     * sends the same broadcasts.
     */
    public BluetoothGattCallback getGattCallback() { return gattCallback; }

    // Callback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogHelper.debug("SSBluetoothController", "gattCallback: connected");
                // The parameter shadows the field, hence instance.gatt; the gatt returned by
                // connectGatt is not kept, so this is where the field is set.
                instance.gatt = gatt;
                instance.gatt.discoverServices();
                // The pending scan timeout is cancelled so it cannot report BLE_CONNECT_FAIL after
                // the link is already up. The task removed must match the scanner that was started
                // for this API level. A pairing scan may still run, so its task is left to end it.
                if(!pairing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    handler.removeCallbacks(stopScanTask);
                else if(!pairing)
                    handler.removeCallbacks(stopLegacyScanTask);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogHelper.debug("SSBluetoothController", "gattCallback: disconnected");
                // Only the flags are cleared; the gatt object is kept. A later
                // connectDeviceInHistory to the same address can then reconnect through it without
                // scanning.
                connected = false;
                streaming = false;
                sendBroadcast(makeIntent("BLE_DISCONNECTED", null));
            } else {
                LogHelper.debug("SSBluetoothController", "gattCallback: other");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
                if (service != null) {
                    // Get characteristics
                    characteristics[0] = service.getCharacteristic(UUID.fromString(dataSyncUuid));
                    characteristics[1] = service.getCharacteristic(UUID.fromString(timeAndAlarmUuid));
                    characteristics[2] = service.getCharacteristic(UUID.fromString(extraUuid));
                    characteristics[3] = service.getCharacteristic(UUID.fromString(batteryUuid));
                    characteristics[4] = service.getCharacteristic(UUID.fromString(streamingUuid));
                    characteristics[5] = service.getCharacteristic(UUID.fromString(clearFirmwareUuid));
                    characteristics[6] = service.getCharacteristic(UUID.fromString(alarmPatternUuid));
                    characteristics[7] = service.getCharacteristic(UUID.fromString(lastDataUuid));
                    characteristics[8] = service.getCharacteristic(UUID.fromString(enterOtaUuid));

                    // connected becomes true only after the service and its characteristics are
                    // resolved, not at link-up. Request methods therefore refuse until discovery
                    // finishes. If the service is missing, connected stays false and the connect
                    // fails below.
                    connected = true;
                    // A pairing connect saves the device so later history connects can find it; a
                    // history connect instead switches pairing back to true, so the next scan
                    // collects devices by default.
                    if (pairing)
                        history.saveDeviceInfo(gatt.getDevice());
                    else pairing = true;

                    LogHelper.debug("SSBluetoothController", "gattCallback: service discovered");

                    sendBroadcast(makeIntent("BLE_CONNECT_SUCCESS", null));
                    return;
                }
            }
            // Discovery failed or the service is missing: the connect fails, as on a scan timeout
            pairing = true;
            sendBroadcast(makeIntent("BLE_CONNECT_FAIL", null));
            disconnect();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogHelper.debug("SSBluetoothController", "onDescriptorWrite");
            Intent intent;

            if (UUID.fromString(dataSyncUuid).equals(descriptor.getCharacteristic().getUuid())) {
                LogHelper.debug("SSBluetoothController", "onDescriptorWrite - DATASYNC");
                if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.equals(descriptor.getValue())) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        LogHelper.debug("SSBluetoothController", "onDescriptorWrite - DATASYNC - Success");
                        intent = makeIntent("BLE_DATASYNC_NOTIFICATIONENABLE_SUCCESS", null);
                    } else {
                        LogHelper.debug("SSBluetoothController", "onDescriptorWrite - DATASYNC - Fail");
                        intent = makeIntent("BLE_DATASYNC_NOTIFICATIONENABLE_FAIL", null);
                    }
                } else {
                    return;
                }
            } else if (UUID.fromString(streamingUuid).equals(descriptor.getCharacteristic().getUuid())) {
                LogHelper.debug("SSBluetoothController", "onDescriptorWrite - STREAMING");
                if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.equals(descriptor.getValue())) {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        intent = makeIntent("BLE_STREAMING_NOTIFICATIONENABLE_SUCCESS", null);
                    else
                        intent = makeIntent("BLE_STREAMING_NOTIFICATIONENABLE_FAIL", null);
                } else if (BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.equals(descriptor.getValue())) {
                    if (status == BluetoothGatt.GATT_SUCCESS)
                        intent = makeIntent("BLE_STREAMING_NOTIFICATIONDISABLE_SUCCESS", null);
                    else
                        intent = makeIntent("BLE_STREAMING_NOTIFICATIONDISABLE_FAIL", null);
                } else
                    return;
            } else {
                return;
            }

            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LogHelper.debug("SSBluetoothController", "onCharacteristicChanged");
            Intent intent;

            if (UUID.fromString(dataSyncUuid).equals(characteristic.getUuid())) {
                LogHelper.debug("SSBluetoothController", "onCharacteristicChanged - DATASYNC");
                intent = makeIntent("BLE_DATASYNC_READ_PACKET", characteristic.getValue());
            } else if (UUID.fromString(streamingUuid).equals(characteristic.getUuid())) {
                intent = makeIntent("BLE_STREAMING_READ_PACKET", characteristic.getValue());
            } else {
                return;
            }

            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent;
            if (UUID.fromString(timeAndAlarmUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    intent = makeIntent("BLE_TIMEANDALARM_WRITE_SUCCESS", characteristic.getValue());
                else
                    intent = makeIntent("BLE_TIMEANDALARM_WRITE_FAIL", characteristic.getValue());
            } else if(UUID.fromString(alarmPatternUuid).equals(characteristic.getUuid())) {
                if(status == BluetoothGatt.GATT_SUCCESS)
                    intent = makeIntent("BLE_ALARMPATTERN_WRITE_SUCCESS", characteristic.getValue());
                else
                    intent = makeIntent("BLE_ALARMPATTERN_WRITE_FAIL", characteristic.getValue());
            } else if (UUID.fromString(batteryUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (readBattery()) return;
                }

                intent = makeIntent("BLE_BATTERY_READ_FAIL", characteristic.getValue());
            } else if (UUID.fromString(lastDataUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (readLastData()) return;
                }

                intent = makeIntent("BLE_LASTDATA_READ_FAIL", characteristic.getValue());
            } else if(UUID.fromString(enterOtaUuid).equals(characteristic.getUuid())) {
                if(status == BluetoothGatt.GATT_SUCCESS)
                    LogHelper.debug("SSBluetoothController", "writeEnterOTA SUCCESS");
                else
                    LogHelper.debug("SSBluetoothController", "writeEnterOTA FAIL");
                return;
            } else {
                return;
            }

            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent;
            if (UUID.fromString(batteryUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    intent = makeIntent("BLE_BATTERY_READ_SUCCESS", characteristic.getValue());
                else
                    intent = makeIntent("BLE_BATTERY_READ_FAIL", characteristic.getValue());
            } else if (UUID.fromString(lastDataUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    intent = makeIntent("BLE_LASTDATA_READ_SUCCESS", characteristic.getValue());
                else
                    intent = makeIntent("BLE_LASTDATA_READ_FAIL", characteristic.getValue());
            } else if(UUID.fromString(enterOtaUuid).equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS)
                    intent = makeIntent("BLE_ENTEROTA_READ_SUCCESS", characteristic.getValue());
                else
                    intent = makeIntent("BLE_ENTEROTA_READ_FAIL", characteristic.getValue());
            } else {
                return;
            }

            sendBroadcast(intent);
        }
    };

    @Override
    protected void finalize() throws Throwable {
        LogHelper.debug("SSBluetoothController", "finalize bluetooth controller");
        disconnect();
        close();
        super.finalize();
    }

    // Request
    public boolean isConnected() {
        LogHelper.debug("SSBluetoothController", "connection status : " + connected);
        return connected;
    }

    public boolean isStreaming() {
        LogHelper.debug("SSBluetoothController", "streaming status : " + streaming);
        return streaming;
    }

    public boolean isScanning() {
        LogHelper.debug("SSBluetoothController", "scanning status : " + scanning);
        return scanning;
    }

    /**
     * Two steps are needed: setCharacteristicNotification lets the local stack deliver
     * notifications, and writing ENABLE to the client configuration descriptor makes the device
     * send them. True means the write was issued; confirmation comes as
     * BLE_DATASYNC_NOTIFICATIONENABLE_SUCCESS or FAIL, and packets follow as
     * BLE_DATASYNC_READ_PACKET.
     */
    public boolean requestDataTransfer() {
        LogHelper.debug("SSBluetoothController", "requestDataTransfer call");
        if (!connected || characteristics[dataSyncIndex] == null) {
            LogHelper.debug("SSBluetoothController", "dataTransfer request FAIL");
            return false;
        }

        gatt.setCharacteristicNotification(characteristics[dataSyncIndex], true);
        BluetoothGattDescriptor descriptor = characteristics[dataSyncIndex].getDescriptor(UUID.fromString(clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        return true;
    }

    /**
     * streaming turns true as soon as the request is issued, before the descriptor write is
     * confirmed; the confirmation arrives as BLE_STREAMING_NOTIFICATIONENABLE_SUCCESS or FAIL.
     */
    public boolean startStreaming() {
        LogHelper.debug("SSBluetoothController", "startStreaming call");
        if ((!connected) || characteristics[streamingIndex] == null) {
            LogHelper.debug("SSBluetoothController", "streaming start request FAIL");
            return false;
        }
        streaming = true;

        gatt.setCharacteristicNotification(characteristics[streamingIndex], true);
        BluetoothGattDescriptor descriptor = characteristics[streamingIndex].getDescriptor(UUID.fromString(clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);

        return true;
    }

    /**
     * Mirrors startStreaming with the disable value; streaming is cleared when the request is
     * issued and the result arrives as BLE_STREAMING_NOTIFICATIONDISABLE_SUCCESS or FAIL.
     */
    public boolean stopStreaming() {
        LogHelper.debug("SSBluetoothController", "stopStreaming call");
        if (connected && characteristics[streamingIndex] != null) {
            gatt.setCharacteristicNotification(characteristics[streamingIndex], false);
            BluetoothGattDescriptor descriptor = characteristics[streamingIndex].getDescriptor(UUID.fromString(clientConfigUuid));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            streaming = false;
            return true;
        }
        LogHelper.debug("SSBluetoothController", "streaming stop request FAIL");
        return false;
    }

    public boolean saveTransferHistory(long time) { return history.saveTransferHistory(time); }

    /**
     * Sends the caller's bytes unchanged; the outcome arrives as BLE_ALARMPATTERN_WRITE_SUCCESS or
     * FAIL carrying the value.
     */
    public boolean writeAlarmPatternPacket(byte[] data) {
        LogHelper.debug("SSBluetoothController", "writeAlarmPatternPacket call");
        if (connected && characteristics[alarmPatternIndex] != null) {
            characteristics[alarmPatternIndex].setValue(data);
            gatt.writeCharacteristic(characteristics[alarmPatternIndex]);
            return true;
        } else {
            LogHelper.debug("SSBluetoothController", "writeAlarmPatternPacket request FAIL");
            return false;
        }
    }

    /**
     * Writes two zero bytes to start the write-then-read chain in onCharacteristicWrite; the level
     * arrives as BLE_BATTERY_READ_SUCCESS.
     */
    public boolean writeBattery() {
        LogHelper.debug("SSBluetoothController", "writeBattery call");
        if (connected && characteristics[batteryIndex] != null) {
            characteristics[batteryIndex].setValue(new byte[] { (byte)0, (byte)0 });
            gatt.writeCharacteristic(characteristics[batteryIndex]);
            return true;
        }
        LogHelper.debug("SSBluetoothController", "writeBattery request FAIL");
        return false;
    }

    /**
     * Private because it is only called from onCharacteristicWrite, after a successful battery
     * write; false there turns into BLE_BATTERY_READ_FAIL.
     */
    private boolean readBattery() {
        LogHelper.debug("SSBluetoothController", "readBattery call");
        if (connected && characteristics[batteryIndex] != null) {
            gatt.readCharacteristic(characteristics[batteryIndex]);
            return true;
        }
        LogHelper.debug("SSBluetoothController", "readBattery request FAIL");
        return false;
    }

    /**
     * Writes six zero bytes to start the same write-then-read chain for last data, ending in
     * BLE_LASTDATA_READ_SUCCESS or FAIL.
     */
    public boolean writeLastData() {
        LogHelper.debug("SSBluetoothController", "writeLastData call");
        if (connected && characteristics[lastDataIndex] != null) {
            characteristics[lastDataIndex].setValue(new byte[] { (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0 });
            gatt.writeCharacteristic(characteristics[lastDataIndex]);
            return true;
        }
        LogHelper.debug("SSBluetoothController", "writeLastData request FAIL");
        return false;
    }

    private boolean readLastData() {
        LogHelper.debug("SSBluetoothController", "readLastData call");
        if (connected && characteristics[lastDataIndex] != null) {
            gatt.readCharacteristic(characteristics[lastDataIndex]);
            return true;
        }

        LogHelper.debug("SSBluetoothController", "readLastData request FAIL");
        return false;
    }

    /**
     * Writes two zero bytes; the write result is only logged, and readEnterOTA is the way to get a
     * broadcast back.
     */
    public boolean writeEnterOTA() {
        LogHelper.debug("SSBluetoothController", "writeEnterOTA call");
        if (connected && characteristics[enterOtaIndex] != null) {
            characteristics[enterOtaIndex].setValue(new byte[] { (byte)0, (byte)0 });
            gatt.writeCharacteristic(characteristics[enterOtaIndex]);
            return true;
        }
        LogHelper.debug("SSBluetoothController", "writeEnterOTA request FAIL");
        return false;
    }

    /**
     * The value arrives later as BLE_ENTEROTA_READ_SUCCESS or FAIL.
     */
    public boolean readEnterOTA() {
        LogHelper.debug("SSBluetoothController", "readEnterOTA call");
        if (connected && characteristics[enterOtaIndex] != null) {
            gatt.readCharacteristic(characteristics[enterOtaIndex]);
            return true;
        }
        LogHelper.debug("SSBluetoothController", "readEnterOTA request FAIL");
        return false;
    }

    /**
     * Divides the argument by 1000 and writes the quotient big-endian into the first 8 of 10
     * bytes, leaving the last two at zero. Example: 1500000 gives 1500, which is 0x05DC, so bytes
     * 6 and 7 are 0x05 and 0xDC and the rest are zero. No broadcast follows this write.
     */
    public boolean clearFirmwareData(long error) {
        LogHelper.debug("SSBluetoothController", "clearFirmwareData call");
        if (connected && characteristics[clearFirmwareIndex] != null) {
            // Integer division truncates toward zero, so 1999 becomes 1 and -1500 becomes -1.
            long time = error / 1000;
            byte[] value = new byte[10];

            value[0] = (byte)(time >> 56);
            value[1] = (byte)(time >> 48);
            value[2] = (byte)(time >> 40);
            value[3] = (byte)(time >> 32);
            value[4] = (byte)(time >> 24);
            value[5] = (byte)(time >> 16);
            value[6] = (byte)(time >> 8);
            value[7] = (byte)time;

            characteristics[clearFirmwareIndex].setValue(value);
            gatt.writeCharacteristic(characteristics[clearFirmwareIndex]);

            return true;
        }
        LogHelper.debug("SSBluetoothController", "clearFirmwareData request FAIL");
        return false;
    }

    // Broadcast receiver
    public void unregisterReceiver(BroadcastReceiver receiver) { context.getApplicationContext().unregisterReceiver(receiver); }

    /**
     * Registers on the application context, so the registration does not depend on any activity's
     * lifetime; the same receiver object must later go to unregisterReceiver.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) { context.getApplicationContext().registerReceiver(receiver, filter);}
}
