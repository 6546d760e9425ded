/*
 * Pairs a device mac with a DeviceLocation, both set by setters; with no getters, toString is the
 * only reader here.
 */
package com.valrolio.rtrivr2.util.bean;

public class FoundLostDevice {

    private String mac;
    private DeviceLocation location;

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "FoundLostDeviceInfo{" +
                "mac='" + mac + '\'' +
                ", location=" + location +
                '}';
    }

    public void setLocation(DeviceLocation location) {
        this.location = location;
    }
}
