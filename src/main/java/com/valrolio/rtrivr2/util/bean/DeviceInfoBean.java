/*
 * Device record exchanged with the server as JSON through Gson. Gson matches each field to the key
 * in its SerializedName annotation and fills the private fields directly, without the setters. A
 * key missing from the JSON leaves its field null, which is why every flag and number is boxed.
 * Nested objects come back as LocationRecord for the last, lost and claim locations, and as the
 * user object read by getOwnerId. With default Gson settings, fields still null are left out when
 * the bean is written back to JSON.
 */
package com.valrolio.rtrivr2.util.bean;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoBean {

    /**
     * Timestamps and dates stay as the server's strings; nothing here parses them.
     */
    @SerializedName("created")
    private  String created;

    @SerializedName("lastUpdated")
    private  String lastUpdated;

    @SerializedName("name")
    private  String name;

    @SerializedName("type")
    private  String type;

    @SerializedName("phoneName")
    private  String phoneName;

    @SerializedName("uuid")
    private  String uuid;

    @SerializedName("hardware")
    private  String hardware;

    /**
     * The JSON key is isConnected while the field is named connected.
     */
    @SerializedName("isConnected")
    private  Boolean connected;

    @SerializedName("status")
    private  String status;

    @SerializedName("profileImageURL")
    private  String profileImageUrl;

    @SerializedName("firmware")
    private  String firmware;

    @SerializedName("battery")
    private  String battery;

    /**
     * Maps the server's __v key; only toString reads it here.
     */
    @SerializedName("__v")
    private  Integer version;

    @SerializedName("mac")
    private  String mac;

    @SerializedName("user")
    private DeviceConfig user;

    /**
     * The server's _id key lands in deviceId, which getDeviceId returns.
     */
    @SerializedName("_id")
    private  String deviceId;

    /**
     * Null whenever the reply carries no such object, as are the lost and claim locations below.
     */
    @SerializedName("lastLocation")
    private  LocationRecord lastLocation;

    @SerializedName("lostLocation")
    private  LocationRecord lostLocation;

    @SerializedName("claimLocation")
    private  LocationRecord claimLocation;

    @SerializedName("date")
    private  String date;

    @SerializedName("npAccessGranted")
    private  Boolean npAccessGranted;

    @SerializedName("locationGranted")
    private  Boolean locationGranted;

    /**
     * Gson goes by this string, so the Java field can be renamed freely. Changing the string
     * changes which JSON key is read and written.
     */
    @SerializedName("sepeartionalarm")
    private  Boolean separationAlarm;

    @SerializedName("safezonewifi")
    private  Boolean safeZoneWifi;

    @SerializedName("safeTime")
    private  Boolean safeTime;

    @SerializedName("phonevibration")
    private  Boolean phoneVibration;

    @SerializedName("phonesound")
    private  Boolean phoneSound;

    /**
     * Kept as the string the server sends.
     */
    @SerializedName("ringtone")
    private  String ringtone;

    @SerializedName("category")
    private  String category;

    @SerializedName("isMobileNotification")
    private  Boolean mobileNotification;

    @SerializedName("isCubeMobileNotification")
    private  Boolean cubeMobileNotification;

    @SerializedName("isCubeNotification")
    private  Boolean cubeNotification;

    @SerializedName("productionBatch")
    private  String productionBatch;

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public LocationRecord getClaimLocation() {
        return claimLocation;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The server id of the account the device is bound to, or null when the reply names none.
     */
    public String getOwnerId() {
        return user == null ? null : user.getUserId();
    }

    /**
     * Returns the boxed value, which is null when the JSON had no isConnected key, so unboxing it
     * directly can throw NullPointerException.
     */
    public Boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // Labels use the JSON keys rather than the field names: for example, deviceId prints as
        // _id and separationAlarm as sepeartionalarm. productionBatch prints without quotes.
        return "DeviceInfoBean{" +
                "created='" + created + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", phoneName='" + phoneName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", hardware='" + hardware + '\'' +
                ", isConnected=" + connected +
                ", status='" + status + '\'' +
                ", profileImageURL='" + profileImageUrl + '\'' +
                ", firmware='" + firmware + '\'' +
                ", battery='" + battery + '\'' +
                ", __v=" + version +
                ", mac='" + mac + '\'' +
                ", user=" + user +
                ", _id='" + deviceId + '\'' +
                ", lastLocation=" + lastLocation +
                ", lostLocation=" + lostLocation +
                ", claimLocation=" + claimLocation +
                ", date='" + date + '\'' +
                ", npAccessGranted=" + npAccessGranted +
                ", locationGranted=" + locationGranted +
                ", sepeartionalarm=" + separationAlarm +
                ", safezonewifi=" + safeZoneWifi +
                ", safeTime=" + safeTime +
                ", phonevibration=" + phoneVibration +
                ", phonesound=" + phoneSound +
                ", ringtone='" + ringtone + '\'' +
                ", category='" + category + '\'' +
                ", isMobileNotification=" + mobileNotification +
                ", isCubeMobileNotification=" + cubeMobileNotification +
                ", isCubeNotification=" + cubeNotification +
                ", productionBatch=" + productionBatch +
                '}';
    }

    public String getBattery() {
        return battery;
    }

    /**
     * Sets the field directly, the same field Gson fills from the date key.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public LocationRecord getLastLocation() {
        return lastLocation;
    }

    public LocationRecord getLostLocation() {
        return lostLocation;
    }

    public void setNpAccessGranted(Boolean npAccessGranted) {
        this.npAccessGranted = npAccessGranted;
    }

    public void setPhoneSound(Boolean phoneSound) {
        this.phoneSound = phoneSound;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSafeTime(Boolean safeTime) {
        this.safeTime = safeTime;
    }

    public void setSafeZoneWifi(Boolean safeZoneWifi) {
        this.safeZoneWifi = safeZoneWifi;
    }

    public void setSeparationAlarm(Boolean separationAlarm) {
        this.separationAlarm = separationAlarm;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setCubeNotification(Boolean cubeNotification) {
        this.cubeNotification = cubeNotification;
    }

    public void setLocationGranted(Boolean locationGranted) {
        this.locationGranted = locationGranted;
    }

    public void setMobileNotification(Boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    public void setProductionBatch(String productionBatch) {
        this.productionBatch = productionBatch;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public void setPhoneVibration(Boolean phoneVibration) {
        this.phoneVibration = phoneVibration;
    }

    /**
     * Replaces the whole nested record; the previous LocationRecord object is left unchanged.
     */
    public void setLastLocation(LocationRecord lastLocation) {
        this.lastLocation = lastLocation;
    }
}
