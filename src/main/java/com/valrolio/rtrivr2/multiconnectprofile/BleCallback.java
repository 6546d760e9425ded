package com.valrolio.rtrivr2.multiconnectprofile;

/**
 * Interface used as a callback to receive the Bluetooth events of a device
 */
public interface BleCallback extends BleEventListener {
}
