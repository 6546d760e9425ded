/*
 * A mutable value holding an alert type code, a position date string and a connected flag. The
 * class does not check or convert any of them.
 */
package com.valrolio.rtrivr2.util.bean;

public class LabeledCount {

    /**
     * Kept exactly as given, with no parsing or format check.
     */
    private String positionDate;
    /**
     * A plain int code whose values are given meaning by the callers.
     */
    private int alertType;
    /**
     * Primitive, so it is never null.
     */
    private boolean connected;

    /**
     * Arguments come in the order alertType, positionDate, connected. All three stay mutable through setters.
     */
    public LabeledCount(int alertType, String positionDate, boolean connected) {
        this.alertType = alertType;
        this.positionDate = positionDate;
        this.connected = connected;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public int getAlertType() {
        return alertType;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
