// Stand-in for a Bluetooth LE tracker tag (a Nordic or a Dialog chip), sitting on Robolectric's Bluetooth
// shadows: it advertises the service and model markers the app scans for, accepts a GATT connection, answers
// the reads the app makes (battery, model, manufacturer, firmware) from its own state, records what the app
// writes (alarm on/off, link-loss flags, volume, ringtone, alarm delay), presses its button and goes out of
// range. Services, characteristics and command frames are the app's own (util.BleConstants).
package com.valrolio.rtrivr2.tag;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.BleConstants;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class TagStandIn {

    /** GATT status of a link that timed out, as when the tag leaves the radio range. */
    public static final int STATUS_CONNECTION_TIMEOUT = 8;
    /** GATT status of a connection attempt that found no tag. */
    public static final int STATUS_GATT_ERROR = 133;

    private final Context context;
    private final boolean dialog;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();

    private BluetoothGattCharacteristic batteryLevel;
    private BluetoothGattCharacteristic commandNotify;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private boolean inRange = true;
    private boolean linked;
    private long linkDelay;

    // The tag's own state: answered on reads, changed by the app's writes.
    private int battery = 80;
    private String model = "B2020";
    private String manufacturer;
    /** Two leading bytes, then the version digits, the form the app parses: "FW15" is version 15. */
    private String firmware = "FW15";
    private boolean alarmOn;
    private int alertLevel;
    private int linkLossFlags;
    private boolean disconnectAlert;
    private boolean connectionAlert;
    private int volume;
    private int ringtone;
    private int alarmDelay;
    private int lastOpcode = -1;

    /**
     * A tag with the given address; dialog picks the Dialog chip (frames on the command
     * characteristic), else the Nordic chip (battery level and alert levels).
     */
    public TagStandIn(Context context, String address, boolean dialog) {
        this.context = context;
        this.dialog = dialog;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        manufacturer = dialog ? "Dialog Semi" : "Nordic";
        shadowOf(device).setName("CUBE");
        buildServices();
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---- radio ----

    /**
     * Sends one advertisement: to the scans running now and, kept by the scanner, to the scans
     * started later.
     */
    public void advertise() {
        if (!inRange) {
            return;
        }
        byte[] record = advertisingData();
        // Every advertisement carries a fixed RSSI of -60, whatever the distance, unlike a real
        // radio, where the signal strength of each received advertisement is measured and varies.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
            shadowScanner.addScanResult(result);
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
                ScanCallback callback = scan.scanCallback();
                if (callback != null && matches(scan.scanFilters(), result)) {
                    // Matching scans always get CALLBACK_TYPE_ALL_MATCHES, and their ScanSettings
                    // are ignored. On Android, a scan set up for first-match or match-lost
                    // callbacks, or with a report delay for batched results, would get different
                    // callbacks.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        // Legacy LeScan callbacks get every advertisement here, with no check of the service UUIDs
        // the scan was started with. Android's startLeScan with a UUID list reports only devices
        // that advertise those services.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /**
     * The link drops with a timeout, and connection attempts fail until comeBackInRange.
     */
    public void goOutOfRange() {
        inRange = false;
        if (linked) {
            linked = false;
            notifying.clear();
            appCallback.onConnectionStateChange(gatt, STATUS_CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public void comeBackInRange() {
        inRange = true;
    }

    /** The link comes up (or fails) this many ms after the app's connectGatt; 0 (the default): at the next idle. */
    public void setLinkDelay(long millis) {
        linkDelay = millis;
    }

    // ---- the tag's button and battery ----

    /**
     * A press: Nordic tags notify the battery level value 128, Dialog tags a state frame
     * (F0 03, battery, 1). Nothing is sent while the app has not switched notifications on.
     */
    public void pressButton() {
        if (dialog) {
            notifyFrame(new byte[]{(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0xF0, 0x03, (byte) battery, 0x01, 0x00});
        } else {
            notifyValue(batteryLevel, new byte[]{(byte) 128});
            batteryLevel.setValue(new byte[]{(byte) battery});
        }
    }

    public void setBattery(int level) {
        battery = level;
        batteryLevel.setValue(new byte[]{(byte) level});
        if (dialog) {
            sendBatteryFrame();
        } else {
            notifyValue(batteryLevel, new byte[]{(byte) level});
        }
    }

    public void setDeviceInfo(String model, String manufacturer, String firmware) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.firmware = firmware;
        for (BluetoothGattService service : services) {
            if (BleConstants.deviceInfoServiceUuid.equals(service.getUuid())) {
                service.getCharacteristic(BleConstants.modelNumberUuid).setValue(model);
                service.getCharacteristic(BleConstants.manufacturerNameUuid).setValue(manufacturer);
                service.getCharacteristic(BleConstants.firmwareRevisionUuid).setValue(firmware);
            }
        }
    }

    // ---- what the app wrote ----

    public boolean isLinked() {
        return linked;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    /** Last value written to the Immediate Alert level (Nordic). */
    public int getAlertLevel() {
        return alertLevel;
    }

    /** Last value written to the Link Loss alert level (Nordic). */
    public int getLinkLossFlags() {
        return linkLossFlags;
    }

    /** Disconnect alert of the last settings frame (Dialog). */
    public boolean isDisconnectAlertOn() {
        return disconnectAlert;
    }

    public boolean isConnectionAlertOn() {
        return connectionAlert;
    }

    public int getVolume() {
        return volume;
    }

    public int getRingtone() {
        return ringtone;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    /** Last single-byte opcode written to the command characteristic, -1 if none. */
    public int getLastOpcode() {
        return lastOpcode;
    }

    // ---- inside ----

    private void buildServices() {
        BluetoothGattService deviceInfo = new BluetoothGattService(BleConstants.deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        deviceInfo.addCharacteristic(characteristic(BleConstants.modelNumberUuid, BluetoothGattCharacteristic.PROPERTY_READ));
        deviceInfo.addCharacteristic(characteristic(BleConstants.manufacturerNameUuid, BluetoothGattCharacteristic.PROPERTY_READ));
        deviceInfo.addCharacteristic(characteristic(BleConstants.firmwareRevisionUuid, BluetoothGattCharacteristic.PROPERTY_READ));
        services.add(deviceInfo);

        BluetoothGattService write = new BluetoothGattService(BleConstants.writeServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(characteristic(BleConstants.writeCharUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        services.add(write);

        BluetoothGattService batteryService = new BluetoothGattService(BleConstants.batteryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryLevel = characteristic(BleConstants.batteryLevelUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        batteryService.addCharacteristic(batteryLevel);
        services.add(batteryService);

        if (dialog) {
            BluetoothGattService command = new BluetoothGattService(BleConstants.commandServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            commandNotify = characteristic(BleConstants.commandCharUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            command.addCharacteristic(commandNotify);
            services.add(command);
        } else {
            BluetoothGattService immediateAlert = new BluetoothGattService(BleConstants.immediateAlertUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            immediateAlert.addCharacteristic(characteristic(BleConstants.alertLevelUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            services.add(immediateAlert);
            BluetoothGattService linkLoss = new BluetoothGattService(BleConstants.linkLossServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            linkLoss.addCharacteristic(characteristic(BleConstants.alertLevelUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
            services.add(linkLoss);
            BluetoothGattService aux = new BluetoothGattService(BleConstants.auxServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            aux.addCharacteristic(characteristic(BleConstants.auxCharUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            services.add(aux);
        }
        setDeviceInfo(model, manufacturer, firmware);
        batteryLevel.setValue(new byte[]{(byte) battery});
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (BleConstants.auxCharUuid.equals(c.getUuid())) {
                    c.setValue(new byte[]{(byte) firmwareNumber()});
                } else if (c.getValue() == null) {
                    c.setValue(new byte[]{0});
                }
            }
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(BleConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** The digits of the firmware revision as a number: "FW15" is 15. */
    private int firmwareNumber() {
        String digits = firmware.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * Flags, the base service, the name and, for Dialog tags, the diamond marker followed by the
     * tag's address in reverse byte order (the markers are the app's own model strings).
     */
    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        long uuid16 = (BleConstants.BASE_SERVICE_UUID.getUuid().getMostSignificantBits() >> 32) & 0xFFFF;
        out.write(3);
        out.write(0x03);
        out.write((int) (uuid16 & 0xFF));
        out.write((int) (uuid16 >> 8));
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        if (dialog) {
            byte[] marker = hexBytes(context.getString(R.string.model_cube_diamond));
            String[] parts = device.getAddress().split(":");
            out.write(marker.length + parts.length + 3);
            out.write(0xFF);
            out.write(0x00);
            out.write(0x00);
            out.write(marker, 0, marker.length);
            for (int i = parts.length - 1; i >= 0; i--) {
                out.write(Integer.parseInt(parts[i], 16));
            }
        }
        return out.toByteArray();
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A GATT client of the app opened a connection to this tag: the tag shows its services and
     * puts itself between the link and the app's callback, to see the writes; the link comes up
     * (or fails) the link delay later, as over the air, unless the app has closed that gatt meanwhile.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowGatt.allowCharacteristicNotification(c);
                }
            }
        }
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        air.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shadowGatt.isClosed()) {
                    return;
                }
                if (inRange) {
                    linked = true;
                    shadowGatt.notifyConnection(device.getAddress());
                } else {
                    // A failed attempt is reported as soon as the link delay runs out. A real
                    // direct connection to an absent device keeps trying until the phone's own
                    // connection timeout before the callback fires.
                    appCallback.onConnectionStateChange(gatt, STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }, linkDelay);
    }

    private void notifyValue(BluetoothGattCharacteristic c, byte[] value) {
        if (!linked || !notifying.contains(c.getUuid())) {
            return;
        }
        c.setValue(value);
        // The app's callback runs at once, on the thread that pressed the button or set the
        // battery. Android delivers BluetoothGattCallback events on a Binder thread, so ordering
        // against the test thread is stricter here than on a phone.
        appCallback.onCharacteristicChanged(gatt, c, value);
    }

    /** Fills in the checksum (bytes 2 through last sum to 0) and notifies the frame. */
    private void notifyFrame(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) -sum;
        notifyValue(commandNotify, frame);
    }

    /** Battery report: charging flag 0 and the level. */
    private void sendBatteryFrame() {
        if (commandNotify == null) {
            return;
        }
        notifyFrame(new byte[]{(byte) 0x55, (byte) 0xAA, 0x02, (byte) 0xC0, 0x02, 0x00, (byte) battery, 0x00});
    }

    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (value == null || value.length == 0) {
            return;
        }
        if (BleConstants.alertLevelUuid.equals(c.getUuid())) {
            if (BleConstants.linkLossServiceUuid.equals(c.getService().getUuid())) {
                linkLossFlags = value[0] & 0xFF;
            } else {
                // The low bits are the alert level; bit 7 carries the link-loss flag along.
                alertLevel = value[0] & 0xFF;
                alarmOn = (alertLevel & 0x7F) != 0;
            }
        } else if (BleConstants.writeCharUuid.equals(c.getUuid())) {
            if (value.length == 1) {
                lastOpcode = value[0] & 0xFF;
            } else {
                onFrame(value);
            }
        }
    }

    /** A command frame; one with a wrong header or checksum is dropped, as the tag does. */
    private void onFrame(byte[] frame) {
        if (frame.length < 6 || (frame[0] & 0xFF) != 0x55 || (frame[1] & 0xFF) != 0xAA) {
            return;
        }
        int sum = 0;
        for (int i = 2; i < frame.length; i++) {
            sum += frame[i] & 0xFF;
        }
        if ((sum & 0xFF) != 0) {
            return;
        }
        if (isFrame(frame, BleConstants.alarmCommand)) {
            alarmOn = frame[5] == 2;
        } else if (isFrame(frame, BleConstants.settingsCommand)) {
            disconnectAlert = frame[5] == 1;
            connectionAlert = frame[6] == 1;
            // The tag answers a settings frame with its state.
            sendBatteryFrame();
        } else if (isFrame(frame, BleConstants.volumeCommand)) {
            volume = frame[5] & 0xFF;
        } else if (isFrame(frame, BleConstants.buzzerCommand)) {
            ringtone = frame[5] & 0xFF;
        } else if (isFrame(frame, BleConstants.alarmDelayCommand)) {
            alarmDelay = frame[5] & 0xFF;
        }
    }

    private static boolean isFrame(byte[] frame, byte[] command) {
        return frame.length == command.length && frame[3] == command[3] && frame[4] == command[4];
    }

    /**
     * The tag's side of the link: forwards everything to the app's callback and takes note of
     * the writes and of the notifications the app switches on.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                notifying.clear();
            }
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c);
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (BleConstants.clientConfigUuid.equals(d.getUuid())) {
                UUID uuid = d.getCharacteristic().getUuid();
                // Only the exact notification-enable value counts. Writing the indication-enable
                // value removes the characteristic from the notifying set, whereas a real GATT
                // server would then send indications.
                if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(uuid);
                    // A Dialog tag reports its state as soon as the app listens.
                    if (dialog && uuid.equals(commandNotify.getUuid())) {
                        sendBatteryFrame();
                    }
                } else {
                    notifying.remove(uuid);
                }
            }
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            appCallback.onReadRemoteRssi(g, rssi, status);
        }
    }
}
