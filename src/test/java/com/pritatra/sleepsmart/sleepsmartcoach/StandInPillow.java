package com.pritatra.sleepsmart.sleepsmartcoach;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.pritatra.sleepsmart.sleepsmartcoach.tools.bluetooth.BluetoothController;
import com.pritatra.sleepsmart.sleepsmartcoach.tools.database.SleepDatabase;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the smart pillow, the Bluetooth LE device that isn't here. It stands behind
 * Robolectric's Bluetooth shadows and answers the app's own BluetoothController with the pillow's
 * protocol: it advertises service 0FD05290-…, answers connections (or, out of range, a
 * disconnection with status 133), serves its nine characteristics for discovery, takes the app's
 * writes (alarm pattern, clear with the phone's epoch seconds, battery, last-data and OTA
 * requests), answers the reads (battery as a big-endian int16, last data as two little-endian
 * uint24, the OTA state), sends the night it holds when data sync is switched on (a 2-byte
 * big-endian length, then 20-byte chunks of a 4-byte length, 8 bytes and 6-byte records), forgets
 * it on the clear command, and sends its 3-byte big-endian pressure while streaming is on. Its
 * answers come from its own radio thread, as a phone's Bluetooth callbacks do.
 */
public final class StandInPillow {

    public static final String ADDRESS = "D4:CA:6E:50:12:34";
    public static final String NAME = "SleepSmart Pillow";
    public static final int FIRMWARE = 7;

    /**
     * The service the scan record advertises and every link offers unless it is left out.
     */
    static final UUID SERVICE = UUID.fromString("0FD05290-8705-4AF6-8463-75549071FA7A");
    static final UUID DATASYNC = UUID.fromString("DF2764AF-BEDE-4DF2-BF53-775A3A46D6A8");
    static final UUID TIME_AND_ALARM = UUID.fromString("0003CBB3-0000-1000-8000-00805F9B0131");
    static final UUID EXTRA = UUID.fromString("0481EF63-2853-483A-9F59-B887E37E6E87");
    static final UUID BATTERY = UUID.fromString("0003CBB7-0000-1000-8000-00805F9B0131");
    static final UUID STREAMING = UUID.fromString("0003CBB5-0000-1000-8000-00805F9B0131");
    static final UUID CLEAR_FIRMWARE = UUID.fromString("0003CBB6-0000-1000-8000-00805F9B0131");
    static final UUID ALARM_PATTERN = UUID.fromString("28921BF6-0E81-4F1B-9DD8-768BD4F5B237");
    static final UUID LAST_DATA = UUID.fromString("6B3C20AA-3B6A-4B34-B9D2-557B91853433");
    static final UUID ENTER_OTA = UUID.fromString("0B2E0CAD-A511-4720-A2F3-84149BE068FB");
    /**
     * The standard Client Characteristic Configuration descriptor, which the app writes to switch
     * notifications on or off.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final BluetoothDevice device;
    /**
     * One service object serves every link, so the values set by putReadables are what any link
     * reads.
     */
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * A single thread answers in order, so connection answers, the night dump and the stream never
     * run at once.
     */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

    /** The night held: records of two minutes, {average pressure, movement}. */
    private final List<int[]> night = Collections.synchronizedList(new ArrayList<int[]>());
    private final List<byte[]> alarmPatterns = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Every link ever made, closed or not, so openLinks can count those still open.
     */
    private final List<BluetoothGatt> links = Collections.synchronizedList(new ArrayList<BluetoothGatt>());
    private volatile boolean serviceLeftOut;
    private volatile boolean inRange = true;
    /**
     * Set once discovery finishes and cleared when that link disconnects; a dump stops as soon as
     * it changes.
     */
    private volatile BluetoothGatt connected;
    private volatile Future<?> dump;
    private volatile Future<?> stream;
    private volatile int pressure = 4150000;
    private volatile int movement;
    private volatile int battery = 1100;
    private volatile boolean otaMode;
    /**
     * -1 until a clear command arrives; it is sent in the night dump's header.
     */
    private volatile long clock = -1;
    /**
     * -1 means no loss; sendNight uses the value once and resets it.
     */
    private volatile int chunksBeforeLoss = -1;
    private volatile int refusedAlarmPatterns;

    /** Switches Bluetooth on and starts advertising. */
    public StandInPillow(Context context) throws Exception {
        // The app keeps one Bluetooth controller for the life of its process, holding the adapter
        // of the test that made it; each test has its own adapter, so the controller starts anew.
        Field controller = BluetoothController.class.getDeclaredField("instance");
        // The field is private and static, so it is opened up and set to null with no instance.
        controller.setAccessible(true);
        controller.set(null, null);

        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::answer);

        add(DATASYNC, NOTIFY);
        add(TIME_AND_ALARM, WRITE);
        add(EXTRA, READ);
        add(BATTERY, WRITE | READ);
        add(STREAMING, NOTIFY);
        add(CLEAR_FIRMWARE, WRITE);
        add(ALARM_PATTERN, WRITE);
        add(LAST_DATA, WRITE | READ);
        add(ENTER_OTA, WRITE | READ);

        // Flags, the complete list of 128-bit services (little-endian) and the complete name.
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        byte[] name = NAME.getBytes("UTF-8");
        // Three bytes of flags, eighteen for the service list (length, type and 16 bytes), and two
        // plus the name.
        ByteBuffer advertisement = ByteBuffer.allocate(3 + 18 + 2 + name.length);
        // Flags 0x06 (LE General Discoverable, no BR/EDR), then the length and type of a complete
        // list of 128-bit services.
        advertisement.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        // The bytes are reversed, since the big-endian UUID is sent little-endian.
        for (int i = 15; i >= 0; i--) advertisement.put(uuid[i]);
        advertisement.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        // parseFromBytes is hidden from apps, so it is called through reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) advertisement.array());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    private void add(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    /** Stores the pillow in the app's device history, as pairing does. */
    public void pair(Context context) {
        SleepDatabase.getInstance(context).saveDeviceInfo(device);
    }

    /** Takes a demo night, a row a minute, as the records of two minutes that the pillow stores. */
    public void keepNight(Context context, int rawNight) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawNight), "UTF-8"));
        reader.readLine();
        night.clear();
        int row = 0;
        for (String line; (line = reader.readLine()) != null; row++) {
            String[] fields = line.split(",");
            // Keeps rows 0, 2, 4, …, one record per two minutes: 481 rows give 241 records.
            if (row % 2 == 0) night.add(new int[]{Integer.parseInt(fields[1]), Integer.parseInt(fields[2])});
        }
    }

    /** A night with nobody on the pillow: its resting pressure and no movement. */
    public void keepEmptyNight(int records) {
        night.clear();
        for (int i = 0; i < records; i++) night.add(new int[]{pressure, 0});
    }

    public int nightRecords() {
        return night.size();
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** The signal is lost after this many chunks of the next night sent. */
    public void loseSignalAfter(int chunks) {
        chunksBeforeLoss = chunks;
    }

    /** The next writes of an alarm pattern fail, as a busy radio answers. */
    public void refuseAlarmPatterns(int writes) {
        refusedAlarmPatterns = writes;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public int getPressure() {
        return pressure;
    }

    public void setMovement(int movement) {
        this.movement = movement;
    }

    public void setBattery(int raw) {
        battery = raw;
    }

    public List<byte[]> alarmPatterns() {
        return new ArrayList<>(alarmPatterns);
    }

    /** The phone's time in epoch seconds from the last clear command, or -1. */
    public long clock() {
        return clock;
    }

    /** Next links offer only the standard battery service, not the pillow's own. */
    public void leaveOutService() {
        serviceLeftOut = true;
    }

    /** The phone's links to the pillow that it has not closed. */
    public int openLinks() {
        int open = 0;
        for (BluetoothGatt link : links.toArray(new BluetoothGatt[0])) {
            if (!shadowOf(link).isClosed()) open++;
        }
        return open;
    }

    public boolean isConnected() {
        return connected != null;
    }

    public boolean isStreaming() {
        return stream != null;
    }

    /** Idles the app's main thread until the condition holds, for at most 30 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of 20 ms is 30 s; the extra idle runs anything posted during the last sleep
        // before the final check.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** Whether the app has logged this message under this tag. */
    public static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) return true;
        }
        return false;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** A phone's connectGatt reached the pillow: it answers from its radio a moment later. */
    private void answer(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // Link wraps the app's callback, so the pillow sees every event before the app does.
        Link link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(gatt);
        shadow.addDiscoverableService(serviceLeftOut ? new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY) : service);
        shadow.allowCharacteristicNotification(characteristic(DATASYNC));
        shadow.allowCharacteristicNotification(characteristic(STREAMING));
        // The answer comes 50 ms later from the radio thread; out of range, Link turns the
        // connection into a failure.
        radio.schedule(() -> {
            if (inRange) shadow.notifyConnection(ADDRESS);
            else link.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Puts the answers to the next reads in place. */
    private void putReadables() {
        // Big-endian int16: 300 is sent as 0x01 0x2C; only the low 16 bits are sent.
        characteristic(BATTERY).setValue(ByteBuffer.allocate(2).putShort((short) battery).array());
        // Two little-endian uint24, pressure then movement: 0x123456 is sent as 56 34 12, and
        // higher bits are dropped.
        characteristic(LAST_DATA).setValue(new byte[]{(byte) pressure, (byte) (pressure >> 8), (byte) (pressure >> 16),
                (byte) movement, (byte) (movement >> 8), (byte) (movement >> 16)});
        // The OTA state (1 once entered), then the firmware number.
        characteristic(ENTER_OTA).setValue(new byte[]{(byte) (otaMode ? 1 : 0), FIRMWARE});
    }

    private void take(UUID uuid, byte[] value) {
        if (ALARM_PATTERN.equals(uuid)) {
            alarmPatterns.add(value.clone());
        } else if (CLEAR_FIRMWARE.equals(uuid) && value.length == 10) {
            clock = ByteBuffer.wrap(value, 0, 8).getLong();
            night.clear();
        } else if (ENTER_OTA.equals(uuid)) {
            otaMode = true;
        }
    }

    private void stopSending() {
        // The dump is interrupted; the stream is only cancelled, so a notification under way
        // completes.
        if (dump != null) dump.cancel(true);
        if (stream != null) stream.cancel(false);
        dump = null;
        stream = null;
    }

    private void sendNight(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic dataSync) {
        // Enabling again starts the night over from the first chunk.
        if (dump != null) dump.cancel(true);
        int[][] records = night.toArray(new int[0][]);
        // A 12-byte header of the total length and the clock, then 6 bytes a record: 241 records
        // make 1458 bytes, which is 73 chunks of 20 with 18 in the last.
        ByteBuffer buffer = ByteBuffer.allocate(12 + 6 * records.length);
        buffer.putInt(12 + 6 * records.length).putLong(clock);
        for (int[] record : records) {
            buffer.put(new byte[]{(byte) record[0], (byte) (record[0] >> 8), (byte) (record[0] >> 16),
                    (byte) record[1], (byte) (record[1] >> 8), (byte) (record[1] >> 16)});
        }
        byte[] data = buffer.array();
        int lostAfter = chunksBeforeLoss;
        chunksBeforeLoss = -1;
        dump = radio.submit(() -> {
            // The length goes first as 2 big-endian bytes, so 1458 is sent as 05 B2; above 65535
            // (over 10,920 records) the top bits are lost.
            dataSync.setValue(new byte[]{(byte) (data.length >> 8), (byte) data.length});
            app.onCharacteristicChanged(gatt, dataSync);
            for (int offset = 0, chunk = 0; offset < data.length && chunk != lostAfter; offset += 20, chunk++) {
                // Stops once cancelled, or once this link is no longer the connected one.
                if (Thread.currentThread().isInterrupted() || connected != gatt) return;
                dataSync.setValue(Arrays.copyOfRange(data, offset, Math.min(offset + 20, data.length)));
                app.onCharacteristicChanged(gatt, dataSync);
            }
        });
    }

    /** The pillow's side of a connection: it sees each callback first, then hands it to the app. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Out of range, a connection reaches the app as a disconnection with status 133.
            if (newState == BluetoothProfile.STATE_CONNECTED && !inRange) {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            // Only the connected link's disconnection stops sending; an older link's doesn't.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && connected == gatt) {
                connected = null;
                stopSending();
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        /** The link counts as up once the phone has found the service, as the app counts it. */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The readables are in place before the app hears of discovery and may read.
            putReadables();
            app.onServicesDiscovered(gatt, status);
            connected = gatt;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            boolean on = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            if (DATASYNC.equals(characteristic.getUuid()) && on) {
                sendNight(gatt, app, characteristic);
            } else if (STREAMING.equals(characteristic.getUuid())) {
                // At most one stream runs; disabling leaves it null.
                if (stream != null) stream.cancel(false);
                stream = !on ? null : radio.scheduleAtFixedRate(() -> {
                    // Read once, so all three bytes come from the same value: 0x123456 is sent as
                    // 12 34 56.
                    int now = pressure;
                    characteristic.setValue(new byte[]{(byte) (now >> 16), (byte) (now >> 8), (byte) now});
                    app.onCharacteristicChanged(gatt, characteristic);
                }, 0, 50, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A refused write isn't kept and leaves the readables as they were.
            if (ALARM_PATTERN.equals(characteristic.getUuid()) && refusedAlarmPatterns > 0) {
                refusedAlarmPatterns--;
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            take(characteristic.getUuid(), characteristic.getValue());
            // The readables are refreshed after each accepted write, so an ENTER_OTA write shows
            // in the next read.
            putReadables();
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }
    }
}
