/*
 * A request body with setters only. Its fields have no getters, so they can be read only by
 * serialization that reflects over the fields.
 */
package com.valrolio.rtrivr2.util.bean;

/**
 * Body of a device status change, e.g. status "lost" with the tag's name and MAC address.
 */
public class DeviceStatusRequest {

    private String status, name, address;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
