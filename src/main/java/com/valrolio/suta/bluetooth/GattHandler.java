/*
 * Base state for one firmware-update session. A subclass reacts to each broadcast in handleStep,
 * while this class holds what a replacement handler must be handed: the device, the reconnecting
 * and finished flags, and the model, image and hardware parameters. Characteristics are looked up
 * by UUID in the shared list taken from GattConnectionHolder. start() must run once the connection
 * and its control characteristic are known, or the tag's status notifications never arrive.
 */
package com.valrolio.suta.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Drives one firmware-update session over the connection in GattConnectionHolder, one step per
 * "BluetoothGattUpdate" broadcast of the update task. A screen may replace its handler during the
 * session; the new one is given the device and the reconnecting flag of the old one.
 */
public abstract class GattHandler {

    /**
     * Client configuration descriptor of the control characteristic; start() writes the
     * enable-notification value into it.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The update characteristics of the session's connection (shared by the handlers of one
     * session; GattConnectionHolder.release() empties it).
     */
    public final List<BluetoothGattCharacteristic> characteristics = GattConnectionHolder.getCharacteristics();

    /**
     * Set by the screen and handed on to a replacing handler; may be null, and subclasses then
     * report a null address.
     */
    private BluetoothDevice device;
    /**
     * Starts false; once set, subclasses stop treating failed writes as errors because the link is
     * expected to drop.
     */
    private boolean reconnecting;
    /**
     * Set by subclasses on success and on error, and cleared when an update begins again.
     */
    protected boolean finished;

    /**
     * Null until setParameters runs; subclasses read them only after that.
     */
    protected String name;
    protected String imageFile;
    protected int hardwareType;

    /**
     * Handles one broadcast of the session: "step" (0 services discovered, 1 begin the update) or
     * "event" (a GATT write, read or notification).
     */
    public abstract void handleStep(Intent intent);

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * True once the tag was told to restart: the link then drops and comes back without an error.
     */
    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /**
     * name is the tag's model, imageFile the image file in the firmware folder, hardwareType the
     * hardware type.
     */
    public void setParameters(String name, String imageFile, int hardwareType) {
        this.name = name;
        this.imageFile = imageFile;
        this.hardwareType = hardwareType;
    }

    /**
     * True when the session is over (the image went through, or the tag reported an error), so
     * it is not opened again.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Switches on the notifications of the control characteristic, through which the tag reports
     * each step of the update.
     */
    public void start() {
        BluetoothGatt gatt = GattConnectionHolder.getGatt();
        BluetoothGattCharacteristic control = GattConnectionHolder.getControlCharacteristic();
        // Without a connection or control characteristic nothing is switched on, and the session
        // then waits for statuses that cannot come.
        if (gatt == null || control == null) {
            return;
        }
        // The local switch only routes incoming notifications to the callback; the tag sends them
        // only after the descriptor write below.
        gatt.setCharacteristicNotification(control, true);
        BluetoothGattDescriptor descriptor = control.getDescriptor(CLIENT_CONFIG_UUID);
        // If the characteristic has no such descriptor, only the local switch is made.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Makes the system forget the services it cached for this connection (the firmware after an
     * update may have others). BluetoothGatt.refresh() is hidden, so it is called by reflection.
     */
    public static boolean refreshCache(BluetoothGatt gatt) {
        try {
            // getMethod sees only public methods; if the method is absent or the call throws, the
            // result is false rather than an exception.
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The collected characteristic with this UUID, or null.
     */
    protected BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        // Linear search in list order, so with duplicate UUIDs the first entry wins; an empty list
        // gives null.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().equals(uuid)) {
                return characteristic;
            }
        }
        return null;
    }
}
