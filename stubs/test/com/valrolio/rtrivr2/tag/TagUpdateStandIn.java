// Stand-in for a Dialog tag in its firmware-update mode (SUOTA), next to the TagStandIn it belongs to: it
// advertises the update service, takes the GATT connections opened to the tag from then on, shows the update
// service and characteristics (ble.ota.core.util.UuidConstants, and the app's util.BleUuids status/data pair),
// and answers the update as the tag's boot loader does: memory device 0x12/0x13 -> status 0x10; each block
// (length written on SIZE, data on PAYLOAD) -> 0x02; end of transfer 0xFE -> 0x02 when the XOR of all bytes
// received is 0 (the image and its check byte), else 0x04; restart 0xFD -> keeps the image, drops the link and
// is the plain TagStandIn again. Status bytes are notified on CONTROL once the app switched its notifications on.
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ble.ota.core.util.UuidConstants;

import com.valrolio.rtrivr2.util.BleUuids;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class TagUpdateStandIn {

    /** GATT status of a link the remote side ended, as when the tag restarts. */
    public static final int STATUS_REMOTE_TERMINATED = 19;

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ShadowBluetoothDevice.BluetoothGattConnectionInterceptor plainTag;
    private final Handler air = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic control;
    private boolean notifying;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int blockLength;
    private int blockReceived;
    private byte[] firmwareImage;

    /** The tag enters its update mode: connections opened from now on reach the update service. */
    public TagUpdateStandIn(Context context, TagStandIn tag) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = tag.getDevice();
        plainTag = ReflectionHelpers.getField(shadowOf(device), "bluetoothGattConnectionInterceptor");
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** One advertisement (flags and the 16-bit update service 0xFEF5) to the scans running now. */
    public void advertise() {
        long uuid16 = (UuidConstants.SERVICE_UUID.getMostSignificantBits() >> 32) & 0xFFFF;
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8)};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && TagStandIn.matches(scan.scanFilters(), result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The image the tag took and restarted with (without its check byte); null before. */
    public byte[] getFirmwareImage() {
        return firmwareImage;
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int notify = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService update = new BluetoothGattService(UuidConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(update, UuidConstants.SETUP_UUID, write);
        add(update, UuidConstants.PARAMETER_UUID, write);
        add(update, UuidConstants.SIZE_UUID, write);
        add(update, UuidConstants.PAYLOAD_UUID, write);
        control = add(update, UuidConstants.CONTROL_UUID, notify);
        add(update, BleUuids.STATUS_UUID, notify);
        add(update, BleUuids.DATA_UUID, write);
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(update);
        shadowGatt.allowCharacteristicNotification(control);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        air.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    private void notifyStatus(int status) {
        if (!notifying) {
            return;
        }
        final byte[] value = {(byte) status};
        control.setValue(value);
        air.post(new Runnable() {
            @Override
            public void run() {
                appCallback.onCharacteristicChanged(gatt, control, value);
            }
        });
    }

    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (UuidConstants.SETUP_UUID.equals(c.getUuid())) {
            int command = value[3] & 0xFF;
            if (command == 0x12 || command == 0x13) {
                received.reset();
                notifyStatus(0x10);
            } else if (command == 0xFE) {
                byte check = 0;
                for (byte b : received.toByteArray()) {
                    check ^= b;
                }
                notifyStatus(check == 0 ? 0x02 : 0x04);
            } else if (command == 0xFD) {
                byte[] all = received.toByteArray();
                firmwareImage = Arrays.copyOf(all, all.length - 1);
                shadowOf(device).setGattConnectionInterceptor(plainTag);
                air.post(new Runnable() {
                    @Override
                    public void run() {
                        appCallback.onConnectionStateChange(gatt, STATUS_REMOTE_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
                    }
                });
            }
        } else if (UuidConstants.SIZE_UUID.equals(c.getUuid())) {
            blockLength = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
            blockReceived = 0;
        } else if (UuidConstants.PAYLOAD_UUID.equals(c.getUuid())) {
            received.write(value, 0, value.length);
            blockReceived += value.length;
            if (blockReceived >= blockLength) {
                blockReceived = 0;
                notifyStatus(0x02);
            }
        }
    }

    /** The tag's side of the link: forwards to the app's callback and takes the writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicWrite(g, c, status);
            onWrite(c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == control) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            appCallback.onDescriptorWrite(g, d, status);
        }
    }
}
