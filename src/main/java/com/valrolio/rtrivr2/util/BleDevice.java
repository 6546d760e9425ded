/*
 * A plain mutable event posted between the screens and the service. The poster sets command
 * together with whichever fields that command uses, and the subscriber reads them back through the
 * getters. Only message is set by the constructor. The int fields start at 0, so result reads as
 * success until it is set, and the object fields start as null.
 */
package com.valrolio.rtrivr2.util;

/**
 * EventBus event for account and list requests between the screens and the service. command is
 * the command text ("request login", "logout result", ...); the constructor's text is the
 * message, result the result code (0 is success), deviceIndex a device index, profile the sign-in
 * details and serviceName the caller of an auto login.
 */
public class BleDevice {
    private String command;
    private String message;
    private int result;
    private int deviceIndex;
    /**
     * Stays null unless the sender sets it, so subscribers handling commands other than a login
     * request should not read it.
     */
    private LoginRequest profile;
    private String serviceName;

    public BleDevice(String message) {
        this.message = message;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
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
