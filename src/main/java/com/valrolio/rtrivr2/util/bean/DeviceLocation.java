/*
 * A position report for one device, mapped to and from JSON by Gson through the SerializedName
 * keys. The coordinates are boxed Doubles, so either can be null when the JSON lacks it.
 * positionDate and address stay as the raw strings received or set.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class DeviceLocation {

    @SerializedName("mac")
    private String mac;

    @SerializedName("longitude")
    private Double longitude;

    @SerializedName("latitude")
    private Double latitude;

    @SerializedName("address")
    private String address;

    @SerializedName("positionDate")
    private String positionDate;

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * May return null when no longitude was received or set.
     */
    public Double getLongitude() {
        return longitude;
    }

    public String getPositionDate() {
        return positionDate;
    }

    @Override
    public String toString() {
        // The label reads Location rather than the class name.
        return "Location{" +
                "mac='" + mac + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", address='" + address + '\'' +
                ", positionDate='" + positionDate + '\'' +
                '}';
    }

    public String getAddress() {
        return address;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }
}
