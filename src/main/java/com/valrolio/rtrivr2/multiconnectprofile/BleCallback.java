package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Interface used as a callback to receive the Bluetooth events of a device
 */
public interface BleCallback extends BleEventListener {

    /**
     * Called when disconnect() starts to take the link down
     */
    void onDeviceDisconnecting(BluetoothDevice device);

    /**
     * Called when the link went down after disconnect(), or a connection attempt failed, with the GATT status
     */
    void onDeviceDisconnected(BluetoothDevice device, int status);

    /**
     * Called when the Bluetooth adapter is turning off while the device is managed
     */
    void onBluetoothTurningOff(BluetoothDevice device);

    /**
     * Called with a value the device sent: a notification, or the battery level that was read
     */
    void onCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Called when the RSSI of the link has been read
     */
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi);

    /**
     * Called when the link went down without disconnect(), e.g. the device went out of range
     */
    void onLinklossOccur(BluetoothDevice device, int status);

    /**
     * Called when a GATT operation failed
     */
    void onError(BluetoothDevice device, String message, int errorCode);

    /**
     * Called when the remote name of the device changed
     */
    void onDeviceNameChanged(String address, String newName);

    /**
     * Called when the link came up (true) or went down (false)
     */
    void onDeviceStateChanged(BluetoothDevice device, boolean connected);

    /**
     * Called when the device has been bonded
     */
    void onDeviceBonded(BluetoothDevice device);

    /**
     * Called when the device is lost for good
     */
    void onDeviceLost(BluetoothDevice device);
}
