/*
 * A mutable event for device commands, created empty and filled through setters before it is
 * posted. The subscriber switches on command and reads only the fields that command uses. Unset
 * ints stay 0, so result reads as success and status as device index 0 until they are set; unset
 * strings and connState stay null.
 */
package com.valrolio.rtrivr2.util;

import com.valrolio.rtrivr2.domain.BleConnStateData;

/**
 * EventBus event for device requests and results between the screens and the service. command
 * is the command text ("request unbound device", "result change category", ...); deviceAddress
 * is the device MAC, status the device index or the int the command carries, value a second
 * int, result the outcome (0 is success), deviceName the text the command carries and connState
 * the device's state.
 */
public class BleSession {
    private String command;
    private String deviceAddress;
    /**
     * Holds either a device index or the command's own int, depending on command, so the reader
     * must know which one the command sends.
     */
    private int status;
    private int value;
    private int result;
    private String deviceName;
    private BleConnStateData connState;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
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

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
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
