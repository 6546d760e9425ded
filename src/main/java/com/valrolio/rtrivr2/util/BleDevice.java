package com.valrolio.rtrivr2.util;

/**
 * EventBus event for account and list requests between the screens and the service. The command
 * text travels in address ("request login", "logout result", ...); the constructor's text is the
 * message (deviceName), rssi the result code (0 is success), mtu a device index or zone state,
 * profile the sign-in details and serviceName the caller of an auto login.
 */
public class BleDevice {
    private String address;
    private String deviceName;
    private int rssi;
    private int mtu;
    private LoginRequest profile;
    private String serviceName;

    public BleDevice(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public LoginRequest getProfile() {
        return profile;
    }

    public void setProfile(LoginRequest profile) {
        this.profile = profile;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
