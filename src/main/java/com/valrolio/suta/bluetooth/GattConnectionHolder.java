/*
 * A process-wide static holder for the update session's GATT connection, its control
 * characteristic and its list of characteristics, so the screen and the step handlers reach the
 * same objects without passing them around. Nothing synchronizes the fields, and setGatt does not
 * close a connection that is already held, so release must run before a new session stores its
 * own.
 */
package com.valrolio.suta.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

/**
 * The GATT connection of the running firmware-update session, shared by the screen and its step
 * handlers: the connection the update task opened, the update characteristics found on it and
 * the control (status) characteristic. release() ends the connection and forgets all of it.
 */
public class GattConnectionHolder {

    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic controlCharacteristic;
    /**
     * Final, so getCharacteristics always returns this same live list; callers add to it and read
     * it directly, and release clears it in place.
     */
    private static final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    public static BluetoothGatt getGatt() {
        return gatt;
    }

    public static void setGatt(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
    }

    public static BluetoothGattCharacteristic getControlCharacteristic() {
        return controlCharacteristic;
    }

    public static void setControlCharacteristic(BluetoothGattCharacteristic characteristic) {
        controlCharacteristic = characteristic;
    }

    /**
     * The update characteristics of the current connection. A step handler that replaces another
     * during the session finds them here.
     */
    static List<BluetoothGattCharacteristic> getCharacteristics() {
        // Package-private, so only classes in this package can reach the list.
        return characteristics;
    }

    public static void release() {
        if (gatt != null) {
            // The connection is disconnected first and then closed, which frees the client; the
            // reference is dropped right after.
            gatt.disconnect();
            gatt.close();
        }
        // The fields are cleared even when gatt was already null, so a second call has no further
        // effect.
        gatt = null;
        controlCharacteristic = null;
        characteristics.clear();
    }
}
