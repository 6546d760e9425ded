/*
 * A location entry inside device replies, mapped by Gson from the SerializedName keys;
 * DeviceInfoBean uses it for the last, lost and claim locations. The coordinates are boxed and may
 * be null, and the date fields stay as the server's strings.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class LocationRecord {

    @SerializedName("longitude")
    private  Double longitude;

    @SerializedName("latitude")
    private  Double latitude;

    /**
     * Filled from the _id key or by setLocationId; this class has no getter for it.
     */
    @SerializedName("_id")
    private  String locationId;

    @SerializedName("address")
    private  String address;

    @SerializedName("positionDate")
    private  String positionDate;

    /**
     * Has no getter here; only toString reads it.
     */
    @SerializedName("lastUpdated")
    private  String lastUpdated;

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String toString() {
        // The label reads LocationInfo, and locationId prints as _id.
        return "LocationInfo{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                ", _id='" + locationId + '\'' +
                ", address='" + address + '\'' +
                ", positionDate='" + positionDate + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setPositionDate(String positionDate) {
        this.positionDate = positionDate;
    }

    public String getPositionDate() {
        return positionDate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
