/*
 * Holds a tag's connection and display state: address and names, hardware, location text and time
 * stamps, integer status flags, battery, category, lost time, reliability level and ringtone
 * values. It is Parcelable, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order; one field out of place shifts every later read. Both public
 * constructors set every parceled field to the same defaults as the field initializers, with
 * batteryPercent at -1 and the rest empty, zero or null apart from the given address and name.
 * permissionLevel is outside the parcel, so a copy rebuilt from a Parcel has it at 0.
 */
package com.valrolio.rtrivr2.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BleConnStateData implements Parcelable {

    /**
     * The only field without an initializer. Each constructor sets it, the no-argument one to
     * null.
     */
    private String address;
    private String name = null;
    private String productName = null;
    private String hardware = null;
    /**
     * Empty rather than null by default, as are imagePath, category and lostTime. A setter or a
     * parcel holding null can still make them null.
     */
    private String locationAddress = "";
    private String imagePath = "";
    private long lastLocationStamp = 0;
    private long timeStamp = 0;

    public String getAddress() {
        return address;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getLocationAddress() {
        return locationAddress;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * The reliability level chosen for the tag, 1 to 3; below 1 when none is set.
     */
    public int getReliabilityLevel() {
        return reliabilityLevel;
    }

    public void setReliabilityLevel(int reliabilityLevel) {
        this.reliabilityLevel = reliabilityLevel;
    }

    /**
     * 0 for the user's own tag; a tag shared with the user has a higher level.
     */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public int getConnState() {
        return connState;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setMarkstate(int markstate) {
        this.markstate = markstate;
    }

    public int getIsRecharge() {
        return isRecharge;
    }

    public String getLostTime() {
        return lostTime;
    }

    public int getMarkstate() {
        return markstate;
    }

    public String getName() {
        return name;
    }

    public String getProductName() {
        return productName;
    }

    public int getRingtoneMax() {
        return ringtoneMax;
    }

    public int getRingtoneVol() {
        return ringtoneVol;
    }

    /**
     * Status values kept as ints and parceled with writeInt. All start at 0 except batteryPercent,
     * which stays -1 until setBatteryPercent is called.
     */
    private int connState = 0;
    private int alarmFlag = 0;
    private int batteryPercent = -1;
    private int markstate = 0;
    private int isConnecting = 0;
    private int isRecharge = 0;
    private int isPhoneNear = 0;
    private int isNetMac = 0;
    private int isNetConnected = 0;

    @Override
    public String toString() {
        // Prints every parceled field. reliabilityLevel appears under the label signalLevel, and
        // ringtoneMax and ringtoneVol appear as ringToneMax and ringToneVol, so search logs by
        // those labels.
        return "BleConnStateData{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", productName='" + productName + '\'' +
                ", hardware='" + hardware + '\'' +
                ", locationAddress='" + locationAddress + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", lastLocationStamp=" + lastLocationStamp +
                ", timeStamp=" + timeStamp +
                ", connState=" + connState +
                ", alarmFlag=" + alarmFlag +
                ", batteryPercent=" + batteryPercent +
                ", markstate=" + markstate +
                ", isConnecting=" + isConnecting +
                ", isRecharge=" + isRecharge +
                ", isPhoneNear=" + isPhoneNear +
                ", isNetMac=" + isNetMac +
                ", isNetConnected=" + isNetConnected +
                ", lostTime='" + lostTime + '\'' +
                ", signalLevel=" + reliabilityLevel +
                ", category='" + category + '\'' +
                ", ringToneMax=" + ringtoneMax +
                ", ringToneVol=" + ringtoneVol +
                '}';
    }

    private String lostTime = "";

    private int reliabilityLevel = 0;

    /**
     * Not part of the parcel.
     */
    private int permissionLevel = 0;

    /**
     * Writes six strings, two longs, nine ints, two strings and three ints, in that sequence. The
     * strings follow a different order than the field declarations, with hardware after imagePath,
     * so follow this method rather than the declarations when adding a field to both sides.
     * writeString accepts null, so a null name or hardware comes back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeString(productName);
        parcel.writeString(locationAddress);
        parcel.writeString(imagePath);
        parcel.writeString(hardware);
        parcel.writeLong(lastLocationStamp);
        parcel.writeLong(timeStamp);
        parcel.writeInt(connState);
        parcel.writeInt(alarmFlag);
        parcel.writeInt(batteryPercent);
        parcel.writeInt(markstate);
        parcel.writeInt(isConnecting);
        parcel.writeInt(isRecharge);
        parcel.writeInt(isPhoneNear);
        parcel.writeInt(isNetMac);
        parcel.writeInt(isNetConnected);
        parcel.writeString(category);
        parcel.writeString(lostTime);
        parcel.writeInt(reliabilityLevel);
        parcel.writeInt(ringtoneMax);
        parcel.writeInt(ringtoneVol);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getAlarmFlag() {
        return alarmFlag;
    }

    public void setConnState(int connState) {
        this.connState = connState;
    }

    public void setIsConnecting(int isConnecting) {
        this.isConnecting = isConnecting;
    }

    public void setIsNetConnected(int isNetConnected) {
        this.isNetConnected  = isNetConnected;
    }

    public String getHardware() {
        return hardware;
    }

    public void setIsRecharge(int isRecharge) {
        this.isRecharge  = isRecharge;
    }

    public int getIsPhoneNear() {
        return isPhoneNear;
    }

    public void setRingtoneMax(int ringtoneMax) {
        this.ringtoneMax = ringtoneMax;
    }

    public void setRingtoneVol(int ringtoneVol) {
        this.ringtoneVol = ringtoneVol;
    }

    public void setLastLocationStamp(long stamp) {
        lastLocationStamp = stamp;
    }

    public void setBatteryPercent(int percent) {
        batteryPercent = percent;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public String getCategory() {
        return category;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
    }

    public void setIsNetMac(int netMac) {
        isNetMac = netMac;
    }

    public int getIsNetMac() {
        return isNetMac;
    }

    public void setAlarmFlag(int flag) {
        alarmFlag = flag;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    private String category = "";
    private int ringtoneMax = 0;
    private int ringtoneVol = 0;

    /**
     * Takes address and name from the caller and sets every other parceled field to its default.
     * productName and hardware stay null, while the other strings are empty.
     */
    public BleConnStateData(String address, String name) {
        super();
        this.address = address;
        this.name = name;
        this.productName = null;
        this.imagePath = "";
        this.hardware = null;
        this.locationAddress = "";
        this.lastLocationStamp = 0;
        this.timeStamp = 0;
        this.connState = 0;
        this.alarmFlag = 0;
        this.batteryPercent = -1;
        this.markstate = 0;
        this.isConnecting = 0;
        this.isRecharge = 0;
        this.isPhoneNear = 0;
        this.isNetMac = 0;
        this.isNetConnected = 0;
        this.category = "";
        this.lostTime = "";
        this.reliabilityLevel = 0;
        this.ringtoneMax = 0;
        this.ringtoneVol = 0;
    }

    /**
     * Rebuilds an instance written by writeToParcel. Fields that are not in the parcel, such as
     * permissionLevel, keep their initializer values.
     */
    public BleConnStateData(Parcel in) {
        address = in.readString();
        name = in.readString();
        productName = in.readString();
        locationAddress = in.readString();
        imagePath = in.readString();
        hardware = in.readString();
        // Read in the same order as writeToParcel writes.
        lastLocationStamp = in.readLong();
        timeStamp = in.readLong();
        connState = in.readInt();
        alarmFlag = in.readInt();
        batteryPercent = in.readInt();
        markstate = in.readInt();
        isConnecting = in.readInt();
        isRecharge = in.readInt();
        isPhoneNear = in.readInt();
        isNetMac = in.readInt();
        isNetConnected = in.readInt();
        category = in.readString();
        lostTime = in.readString();
        reliabilityLevel = in.readInt();
        ringtoneMax = in.readInt();
        ringtoneVol = in.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, for example one passed through an
     * Intent or a Bundle. newArray only allocates, so every slot starts null.
     */
    public static final Creator<BleConnStateData> CREATOR = new Creator<BleConnStateData>() {
        @Override
        public BleConnStateData createFromParcel(Parcel in) {
            return new BleConnStateData(in);
        }

        @Override
        public BleConnStateData[] newArray(int size) {
            return new BleConnStateData[size];
        }
    };

    /**
     * Same defaults as the two-argument constructor, but address and name are null.
     * BleDeviceManager's constructor calls this one.
     */
    public BleConnStateData() {
        super();
        this.address = null;
        this.name = null;
        this.productName = null;
        this.hardware = null;
        this.locationAddress = "";
        this.imagePath = "";
        this.lastLocationStamp = 0;
        this.timeStamp = 0;
        this.connState = 0;
        this.alarmFlag = 0;
        this.batteryPercent = -1;
        this.markstate = 0;
        this.isConnecting = 0;
        this.isRecharge = 0;
        this.isPhoneNear = 0;
        this.isNetMac = 0;
        this.isNetConnected = 0;
        this.category = "";
        this.lostTime = "";
        this.reliabilityLevel = 0;
        this.ringtoneMax = 0;
        this.ringtoneVol = 0;
    }

    /**
     * 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
