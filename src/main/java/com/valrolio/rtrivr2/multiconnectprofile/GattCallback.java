/*
 * Connects a NordicDialogBleManager to the shared GATT callback logic of BleManager. Each service
 * check looks up a service by UUID and stores the matching characteristic in a package-visible
 * field of the owner. The manager's getters and command writers then use that field. onReset
 * clears all five characteristic fields and the settings state, so a later connection starts with
 * nothing cached. initRequests returns an empty queue.
 */
package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.valrolio.rtrivr2.util.BleConstants;

import java.util.Deque;
import java.util.LinkedList;

class GattCallback extends BleManager<BleCallback>.BaseGattCallback {
    final NordicDialogBleManager owner;

    GattCallback(NordicDialogBleManager bleManager) {
        // BaseGattCallback is an inner class of BleManager, so its constructor needs an enclosing
        // instance; the qualified super call makes the given manager that instance.
        bleManager.super();
        owner = bleManager;
    }

    @Override
    protected Deque<BleManager.Request> initRequests(BluetoothGatt gatt) {
        return new LinkedList<>();
    }

    @Override
    protected boolean isDeviceInfoServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService deviceInfoService = gatt.getService(BleConstants.deviceInfoServiceUuid);
        // The result is whether the field is set after the lookup; if the service is absent, the
        // field keeps whatever value it already held.
        if (deviceInfoService != null) {
            owner.readCharacteristic = deviceInfoService.getCharacteristic(BleConstants.firmwareRevisionUuid);
        }
        return owner.readCharacteristic != null;
    }

    @Override
    protected boolean isCommandServiceSupported(BluetoothGatt gatt) {
        // falls back to the second service when the first one is missing
        BluetoothGattService commandService = gatt.getService(BleConstants.commandServiceUuid);
        // The legacy service is tried only when the primary service is absent. If the primary
        // service exists but lacks the characteristic, the field is set to null and no fallback
        // happens.
        if (commandService != null) {
            owner.commandCharacteristic = commandService.getCharacteristic(BleConstants.commandCharUuid);
        } else {
            commandService = gatt.getService(BleConstants.legacyCommandServiceUuid);
            if (commandService != null) {
                owner.commandCharacteristic = commandService.getCharacteristic(BleConstants.legacyCommandCharUuid);
            }
        }

        return owner.commandCharacteristic != null;
    }

    @Override
    protected boolean isAlertServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService alertService = gatt.getService(BleConstants.immediateAlertUuid);
        if (alertService != null) {
            owner.nordicWriteCharacteristic = alertService.getCharacteristic(BleConstants.alertLevelUuid);
        }
        return owner.nordicWriteCharacteristic != null;
    }

    @Override
    protected boolean isWriteServiceSupported(BluetoothGatt gatt) {
        BluetoothGattService mcuService = gatt.getService(BleConstants.writeServiceUuid);
        if (mcuService != null) {
            owner.writeCharacteristic = mcuService.getCharacteristic(BleConstants.writeCharUuid);
        }
        return owner.writeCharacteristic != null;
    }

    @Override
    protected boolean isAuxServiceSupported(BluetoothGatt gatt) {

        BluetoothGattService auxService = gatt.getService(BleConstants.auxServiceUuid);
        if (auxService != null) {
            owner.auxCharacteristic = auxService.getCharacteristic(BleConstants.auxCharUuid);
        }
        return owner.auxCharacteristic != null;
    }

    @Override
    protected void onReset() {
        owner.nordicWriteCharacteristic = null;
        owner.commandCharacteristic = null;
        owner.auxCharacteristic = null;
        owner.writeCharacteristic = null;
        owner.readCharacteristic = null;

        // With settingsStage back at 0, cmdSettingsMCU no longer drops a repeated settings
        // command, so the next one is written.
        owner.settingsStage = 0;
        owner.mcuSettingEnabled = false;
    }
}
