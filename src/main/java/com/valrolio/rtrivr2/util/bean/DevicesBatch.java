/*
 * Collects BoundDevice entries in the order addDevice is called.
 */
package com.valrolio.rtrivr2.util.bean;

import java.util.ArrayList;
import java.util.List;

public class DevicesBatch {

    /**
     * Starts empty, so it is never null.
     */
    private List<BoundDevice> devices = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it show up in this batch.
     */
    public List<BoundDevice> getDevices() {
        return devices;
    }

    @Override
    public String toString() {
        return "DevicesBatchBean{" +
                "devices=" + devices +
                '}';
    }

    public void addDevice(BoundDevice device) {
        this.devices.add(device);
    }
}
