package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Interface used as a callback to communicate with the Bluetooth Device through Bluetooth
 */
public interface BleEventListener {

    /**
     * Called when a device reports an error
     *
     * @param bluetoothDevice BLE Device
     */
    void onDeviceError(BluetoothDevice bluetoothDevice,
                       int status);

    /**
     * Called when a device connected
     *
     * @param bluetoothDevice BLE Device
     */
    void onDeviceConnected(BluetoothDevice bluetoothDevice);

    /**
     * Called when a device disconnected
     *
     * @param bluetoothDevice BLE Device
     */
    void onDeviceDisconnected(BluetoothDevice bluetoothDevice);

    /**
     * Called when a device is discovered during the scan
     *
     * @param bluetoothDevice BLE Device
     */
    void onDeviceDiscovered(BluetoothDevice bluetoothDevice);

    /**
     * Called when a device RSSI changes
     *
     * @param bluetoothDevice BLE Device
     * @param rssi            RSSI value for the device
     */
    void onRssiRead(BluetoothDevice bluetoothDevice,
                    int rssi);

    /**
     * Called when a device is ready to take commands
     *
     * @param bluetoothDevice BLE Device
     */
    void onDeviceReady(BluetoothDevice bluetoothDevice);

    /**
     * Called when a device has timed out
     *
     * @param bluetoothDevice BlE Device
     */
    void onDeviceTimeout(BluetoothDevice bluetoothDevice);

    /**
     * Passes the GATT and the connection state as a raw int, unlike onDeviceConnected and
     * onDeviceDisconnected, so an implementation must interpret the value itself.
     */
    void onGattConnectionState(BluetoothGatt gatt, int state);

    /**
     * Called when a characteristic has been read from a BLE Device
     *
     * @param gatt                  Bluetooth GATT
     * @param characteristic        GATT characteristic that was read
     */
    void onCharacteristicRead(BluetoothGatt gatt,
                              BluetoothGattCharacteristic characteristic);

    /**
     * Called when a descriptor has been read
     *
     * @param gatt       Bluetooth GATT
     * @param descriptor GATT descriptor
     */
    void onDescriptorRead(BluetoothGatt gatt,
                          BluetoothGattDescriptor descriptor);

    /**
     * Called when a characteristic has been written to a BLE Device
     *
     * @param gatt           Bluetooth GATT
     * @param characteristic GATT characteristics that was written
     */
    void onCharacteristicWrite(BluetoothGatt gatt,
                               BluetoothGattCharacteristic characteristic);

    /**
     * Describes a GATT Descriptor Write Operation
     *
     * @param gatt           Bluetooth GATT
     * @param descriptor     GATT descriptor used to write the Descriptor
     */
    void onDescriptorWrite(BluetoothGatt gatt,
                           BluetoothGattDescriptor descriptor);

    /**
     * Called when a characteristic of a BLE Device has changed
     */
    void onCharacteristicChanged(BluetoothGatt gatt,
                                 BluetoothGattCharacteristic characteristic);

    /**
     * Carries only a free-form tag and text, with no device and no message type, unlike
     * onDeviceMessage.
     */
    void onMessage(String tag, String message);

    /**
     * Called with a message from the device and the type of that message
     */
    void onDeviceMessage(BluetoothDevice bluetoothDevice, String message, int messageType);

    /**
     * Called when the device's readiness to execute commands changes
     */
    void onDeviceReadyChanged(BluetoothDevice bluetoothDevice, boolean ready);
}
