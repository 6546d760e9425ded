package com.valrolio.rtrivr2.util;

import com.valrolio.rtrivr2.domain.BleConnStateData;

/**
 * EventBus event for device requests and results between the screens and the service. The
 * command text travels in firmwareVersion ("request unbound device", "result change category",
 * ...); deviceAddress is the device MAC, status the device index or the int the command carries,
 * value a second int, retryCount the result (0 is success), deviceName the text the command
 * carries and connState the device's state.
 */
public class BleSession {
    private String firmwareVersion;
    private String deviceAddress;
    private int status;
    private int value;
    private int retryCount;
    private String deviceName;
    private BleConnStateData connState;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BleConnStateData getConnState() {
        return connState;
    }

    public void setConnState(BleConnStateData connState) {
        this.connState = connState;
    }
}
