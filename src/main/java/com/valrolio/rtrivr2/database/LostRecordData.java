/*
 * Holds one lost record, made of several string fields and a latitude/longitude pair, and passes
 * it between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: five strings, two doubles, then one string. A Parcel is read back by
 * position, so any field added or moved must change both methods together.
 */
package com.valrolio.rtrivr2.database;

import android.os.Parcel;
import android.os.Parcelable;

public class LostRecordData implements Parcelable {

    private String devAddress = "";

    private String name = "";

    private String lostAddress = "";

    private String subAdminArea = "";

    private String lostTime = "";

    /**
     * Boxed Double values. writeToParcel unboxes latitude and longitude, so neither may be null
     * when the object is parcelled.
     */
    private Double latitude = 0.0;

    private Double longitude = 0.0;

    private String utcTime = "";


    public String getDevAddress() {
        return devAddress;
    }

    public void setDevAddress(String devAddress) {
        this.devAddress = devAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLostAddress() {
        return lostAddress;
    }

    public void setLostAddress(String lostAddress) {
        this.lostAddress = lostAddress;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public void setSubAdminArea(String subAdminArea) {
        this.subAdminArea = subAdminArea;
    }

    public String getLostTime() {
        return lostTime;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(String utcTime) {
        this.utcTime = utcTime;
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.devAddress);
        dest.writeString(this.name);
        dest.writeString(this.lostAddress);
        dest.writeString(this.subAdminArea);
        dest.writeString(this.lostTime);
        // writeDouble takes a primitive, so these two lines unbox the coordinates.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.utcTime);
    }

    @Override
    public String toString() {
        return "LostRecordData{" +
                "devAddress='" + devAddress + '\'' +
                ", name='" + name + '\'' +
                ", lostAddress='" + lostAddress + '\'' +
                ", subAdminArea='" + subAdminArea + '\'' +
                ", lostTime='" + lostTime + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", utcTime='" + utcTime + '\'' +
                '}';
    }

    /**
     * Uses the same empty defaults as the field initializers, so a fresh object can be parcelled
     * without nulls.
     */
    public LostRecordData(){
        devAddress = "";
        name = "";
        lostAddress = "";
        subAdminArea = "";
        lostTime = "";
        latitude = 0.0;
        longitude = 0.0;
        utcTime = "";

    }

    /**
     * Reads back in exactly the order writeToParcel wrote, and the doubles are boxed again on
     * assignment.
     */
    public LostRecordData(Parcel in){
        this.devAddress = in.readString();
        this.name = in.readString();
        this.lostAddress = in.readString();
        this.subAdminArea = in.readString();
        this.lostTime = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.utcTime = in.readString();
    }

    /**
     * Raw Creator used by the framework to rebuild instances; newArray returns an array of nulls
     * of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LostRecordData createFromParcel(Parcel source) {
            return new LostRecordData(source);
        }

        @Override
        public LostRecordData[] newArray(int size) {
            return new LostRecordData[size];
        }
    };
}
