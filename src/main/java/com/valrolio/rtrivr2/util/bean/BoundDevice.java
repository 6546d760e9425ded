/*
 * Holds one device entry, filled by setters. There are no getters in this class, so toString is
 * the only place its fields are read here.
 */
package com.valrolio.rtrivr2.util.bean;

public class BoundDevice {

    /**
     * uuid has no setter here, so toString prints it as null.
     */
    private String name, mac, uuid, status, phoneName, type, hardware, category;

    private Boolean separationAlarm, quietZone, quietTime;
    /**
     * Primitive, so it is false until set, unlike the boxed flags above, which start as null.
     */
    private boolean connected;
    /**
     * Not included in toString.
     */
    private boolean shared;

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // connected prints under the label isConnected.
        return "BoundDevice{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", uuid='" + uuid + '\'' +
                ", status='" + status + '\'' +
                ", isConnected=" + connected +
                ", phoneName='" + phoneName + '\'' +
                ", type='" + type + '\'' +
                ", hardware='" + hardware + '\'' +
                ", category='" + category + '\'' +
                ", separationAlarm=" + separationAlarm +
                ", quietZone=" + quietZone +
                ", quietTime=" + quietTime +
                '}';
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Writes quietZone.
     */
    public void setSafeZoneWifi(Boolean quietZone) {
        this.quietZone = quietZone;
    }

    public void setSeparationAlarm(Boolean separationAlarm) {
        this.separationAlarm = separationAlarm;
    }

    /**
     * Writes quietTime.
     */
    public void setSafeTime(Boolean quietTime) {
        this.quietTime = quietTime;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
