/*
 * A Parcelable bean for a location-based reminder tied to a device: an id string, device address,
 * place and address names, latitude/longitude, a radius, an int enable flag and a username. It can
 * be written into a Parcel and rebuilt from one, so it can be passed between Android components.
 * Its getters and setters do no checks.
 */
package com.valrolio.rtrivr2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SmartReminderBean implements Parcelable {

    private String idTimeStamp;
    private String deviceMac;
    private String locationName;
    private double lat;
    private double lon;
    /**
     * Starts at 100 from the no-argument constructor; setRadius stores any int unchanged.
     */
    private int radius;
    /**
     * Int flag, 0 by default; setIsEnable stores any int, not only 0 or 1.
     */
    private int isEnable;
    private String username;
    private String addressName;

    /**
     * Defaults give no null fields: id "0", empty strings, coordinates 0,0, radius 100, isEnable
     * 0. A field becomes null only if a setter or a parcel supplies null.
     */
    public SmartReminderBean() {
        idTimeStamp = "0";
        deviceMac = "";
        locationName = "";
        lat = 0;
        lon = 0;
        radius = 100;
        isEnable = 0;
        username = "";
        addressName = "";
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getIdTimeStamp() {
        return idTimeStamp;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public double getLat() {
        return lat;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLon() {
        return lon;
    }

    public int getRadius() {
        return radius;
    }


    @Override
    public String toString() {
        return "SmartReminderBean{" +
                "idTimeStamp='" + idTimeStamp + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", locationName='" + locationName + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", radius=" + radius +
                ", isEnable=" + isEnable +
                ", username='" + username + '\'' +
                ", addressName='" + addressName + '\'' +
                '}';
    }


    /**
     * Reads in exactly the order writeToParcel writes: three strings, two doubles, two ints, two
     * strings. If one side is reordered and the other is not, every later value lands in the wrong
     * field or is read with the wrong type.
     */
    public SmartReminderBean(Parcel in) {
        idTimeStamp = in.readString();
        deviceMac = in.readString();
        locationName = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        radius = in.readInt();
        isEnable = in.readInt();
        this.username = in.readString();
        this.addressName = in.readString();
    }

    /**
     * The Parcelable machinery uses this static CREATOR to rebuild beans; newArray returns an
     * array of the given size with all slots null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SmartReminderBean createFromParcel(Parcel in) {
            return new SmartReminderBean(in);
        }

        @Override
        public SmartReminderBean[] newArray(int size) {
            return new SmartReminderBean[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor above; each added field needs
     * a write here and a read there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idTimeStamp);
        dest.writeString(deviceMac);
        dest.writeString(locationName);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeInt(radius);
        dest.writeInt(isEnable);
        dest.writeString(username);
        dest.writeString(addressName);
    }

    public void setIsEnable(int isEnable) {
        this.isEnable = isEnable;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setIdTimeStamp(String idTimeStamp) {
        this.idTimeStamp = idTimeStamp;
    }

    public int getIsEnable() {
        return isEnable;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

}
