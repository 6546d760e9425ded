/*
 * Extends the tag state with the live bookkeeping for one Bluetooth connection: the
 * BluetoothDevice, its saved DeviceSettingsRecord, a LocationRecord, counters, timestamps and mode
 * flags. An instance goes through three setups. The constructor leaves it unbound with no location
 * record. bindDevice attaches a device, loads its settings from DeviceSettingsDatabase and creates
 * an empty LocationRecord. resetState returns it to unbound defaults with an empty address.
 * connState carries the link state: at 0 isConnectionActive is false, bindDevice and
 * markDisconnected set 2, and only 4 counts as isConnected.
 */
package com.valrolio.rtrivr2.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.util.bean.LocationRecord;

/**
 * A data object holding information about ble devices and the states they are in.
 *
 */
public class BleDeviceManager extends BleConnStateData{

    /**
     * No default beyond false. Neither resetState nor bindDevice touches it, so it keeps its value
     * across setups.
     */
    private boolean bonded;

    private boolean located;

    private boolean reconnecting;

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * connectTime and lastReconnectTime are zeroed by every setup. lastDisconnectTime, which
     * markDisconnected writes, and lastSeenTime survive both resetState and bindDevice.
     */
    private long connectTime;

    private long lastDisconnectTime;

    private int reconnectCount;

    private boolean autoConnect;

    /**
     * bindDevice replaces it wholesale with the record loaded for the device address. resetState
     * keeps whatever record was last loaded.
     */
    private DeviceSettingsRecord record;

    /**
     * Null after the constructor and after resetState. Only bindDevice or setLocationRecord gives
     * it a value, and clearLocationRecord needs one.
     */
    private LocationRecord locationRecord = null;

    public LocationRecord getLocationRecord() {
        return locationRecord;
    }

    private long lastReconnectTime;

    private boolean alarmDelaySent;

    private boolean awaitingLocation;

    /**
     * Whole seconds, stored through setLastSeenSeconds, which takes milliseconds.
     */
    private long lastSeenSeconds;

    private long lastSeenTime;

    private int pairState;

    private int firmwareVersion;

    private int alarmDelay;

    private boolean bound;

    private boolean cameraOrDfuMode;

    /**
     * Raised by incrementSendCount and zeroed by resetSendCount, which every setup calls.
     */
    private int sendCount;

    /**
     * Starts unbound: record is an empty DeviceSettingsRecord and locationRecord is null. Defaults
     * such as the tag ringtone of 5 and the alarm delay of 12 are repeated in resetState
     * and bindDevice.
     */
    public BleDeviceManager(Context context) {
        super();
        setConnState(0);
        setIsNetMac(0);
        setCameraOrDfuMode(false);
        setAutoConnect(false);
        // An empty record rather than null, so getRecord has something to return before bindDevice
        // loads the real one.
        record = new DeviceSettingsRecord();
        setReady(true);
        setFirmwareVersion(0);
        setConnectTime(0);
        setReconnectCount(0);
        setManualReconnectCount(0);
        setRingtone(5);
        setPairState(0);
        setLastReconnectTime(0);
        setBound(false);
        resetSendCount();
        locationRecord = null;
        setLocated(false);
        setLostTime("");
        setAutoConnectOffTime(0);
        setRetryCount(0);
        setLastSeenSeconds(0);
        setAlarmDelay(12);
        setModelNumber("");
    }

    private void resetFirmwareVersion() {
        setFirmwareVersion(0);
    }

    public int getManualReconnectCount() {
        return manualReconnectCount;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public int getPairState() {
        return pairState;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private boolean ready;

    public boolean isReady() {
        return ready;
    }

    public int getRingtone() {
        return ringtone;
    }

    private boolean dfuReady;

    private int ringtone;

    private int manualReconnectCount;

    public DeviceSettingsRecord getRecord() {
        return record;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    private BluetoothDevice device = null;

    private long autoConnectOffTime;

    public void incrementReconnectCount() {
        reconnectCount++;
    }

    /**
     * Raises manualReconnectCount by one. Only setManualReconnectCount or one of the setups brings
     * it back to 0.
     */
    public void recordManualReconnect() {
        manualReconnectCount++;
        String incManualReconnectCount = "incManualReconnectCount: "+ manualReconnectCount + "  " + getAddress();
    }

    public boolean isAlarmDelaySent() {
        return alarmDelaySent;
    }

    private int retryCount;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isCameraOrDfuMode() {
        return cameraOrDfuMode;
    }

    public boolean isDfuReady() {
        return dfuReady;
    }

    /**
     * Only connState 4 counts as connected. State 2 keeps isConnectionActive true while this stays
     * false.
     */
    public boolean isConnected() {
        return getConnState() == 4;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isBonded() {
        return bonded;
    }

    public boolean isAwaitingLocation() {
        return awaitingLocation;
    }

    public boolean isLocated() {
        return located;
    }

    /**
     * Clears the address to "" rather than null and drops device and locationRecord. name, record,
     * cameraOrDfuMode, autoConnect, dfuReady, reconnecting, bonded, alarmDelaySent, awaitingLocation, lastSeenTime
     * and lastDisconnectTime keep their values.
     */
    public void resetState() {
        device = null;
        setConnState(0);
        setAddress("");
        setIsNetMac(0);
        resetFirmwareVersion();

        setReady(true);
        setConnectTime(0);
        setReconnectCount(0);
        setManualReconnectCount(0);
        setRingtone(5);
        setPairState(0);
        setLastReconnectTime(0);
        setBound(false);
        resetSendCount();

        locationRecord = null;
        setLocated(false);
        setLostTime("");
        setAutoConnectOffTime(0);
        setRetryCount(0);
        setLastSeenSeconds(0);
        setAlarmDelay(12);
        setModelNumber("");
    }

    private String modelNumber;

    /**
     * Zeroes the coordinates and blanks the text fields in place instead of replacing the object,
     * and also clears lostTime. locationRecord must be non-null, so call this only after
     * bindDevice or setLocationRecord.
     */
    public void clearLocationRecord() {
        locationRecord.setLongitude((double)0);
        locationRecord.setLatitude((double)0);
        locationRecord.setLocationId("");
        locationRecord.setAddress("");
        locationRecord.setPositionDate("");
        locationRecord.setLastUpdated("");
        setLostTime("");
    }

    public void incrementSendCount() {
        sendCount++;
    }

    /**
     * Synchronized on this instance, but the setters it calls are not, so only overlapping
     * bindDevice calls are kept apart. device must be non-null. Its address and name replace the
     * current ones, and getName() can return null.
     */
    public synchronized void bindDevice(BluetoothDevice device) {
        this.device = device;
        setAddress(device.getAddress());
        setName(device.getName());
        // Starts at 2, the state markDisconnected also uses. isConnectionActive is then true,
        // while isConnected stays false until connState is set to 4.
        setConnState(2);
        setCameraOrDfuMode(false);
        setAutoConnect(false);
        setFirmwareVersion(0);
        setIsNetMac(0);
        // The database is open only around the single loadRecord call for this address and is
        // closed right after it.
        DeviceSettingsDatabase.getInstance().openDatabase();
        record = DeviceSettingsDatabase.getInstance().loadRecord(device.getAddress());
        DeviceSettingsDatabase.getInstance().closeDatabase();
        setReady(true);
        setConnectTime(0);
        setReconnectCount(0);
        setManualReconnectCount(0);
        setRingtone(5);
        setPairState(0);
        setLastReconnectTime(0);
        setBound(false);
        resetSendCount();
        // A fresh, empty LocationRecord on every bind, so location data from an earlier device
        // never carries over.
        locationRecord = new LocationRecord();
        setLocated(false);
        setLostTime("");
        setAutoConnectOffTime(0);
        setRetryCount(0);
        setLastSeenSeconds(0);
        setAlarmDelay(12);
        setModelNumber("");
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setCameraOrDfuMode(boolean cameraOrDfuMode) {
        this.cameraOrDfuMode = cameraOrDfuMode;
    }

    public void setDfuReady(boolean dfuReady) {
        this.dfuReady = dfuReady;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setLastReconnectTime(long lastReconnectTime) {
        this.lastReconnectTime = lastReconnectTime;
    }

    public void setAwaitingLocation(boolean awaitingLocation) {
        this.awaitingLocation = awaitingLocation;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setLastSeenSeconds(long millis) {

        // Integer division keeps whole seconds: 12345 ms gives 12, and anything under 1000 gives
        // 0.
        this.lastSeenSeconds = millis/1000;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setPairState(int pairState) {
        this.pairState = pairState;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void resetSendCount() {
        sendCount = 0;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public long getLastDisconnectTime() {
        return lastDisconnectTime;
    }

    public boolean isConnectionActive() {
        return getConnState() != 0;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getLastReconnectTime() {
        return lastReconnectTime;
    }

    public long getAutoConnectOffTime() {
        return autoConnectOffTime;
    }

    public long getLastSeenSeconds() {
        return lastSeenSeconds;
    }

    public void setLastDisconnectTime(long time) {
        lastDisconnectTime = time;
    }

    public void setLastSeenTime(long time) {
        lastSeenTime = time;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setBonded(boolean bonded) {
        this.bonded = bonded;
    }

    public void setAutoConnectOffTime(long autoConnectOffTime) {
        this.autoConnectOffTime = autoConnectOffTime;
    }

    public void setLocated(boolean located) {
        this.located = located;
    }

    public void setAlarmDelay(int alarmDelay) {
        this.alarmDelay = alarmDelay;
    }

    public void setManualReconnectCount(int manualReconnectCount) {
        this.manualReconnectCount = manualReconnectCount;
    }

    public void setRingtone(int ringtone) {
        this.ringtone = ringtone;
    }

    public int getAlarmDelay() {
        return alarmDelay;
    }

    public void setRecord(DeviceSettingsRecord record) {
        this.record = record;
    }

    public void setLocationRecord(LocationRecord locRecord){
        locationRecord = locRecord;
    }

    public void setAlarmDelaySent(boolean alarmDelaySent) {
        this.alarmDelaySent = alarmDelaySent;
    }

    /**
     * Of these status values, only saved, disconnectReason and linkStatus have getters.
     */
    private boolean saved;

    private int disconnectReason;

    private int linkStatus;

    private int connectMode;

    private int deviceStatus;

    private int lastState;

    private String region = "";

    /**
     * True once the tag has been saved as one of the user's tags.
     */
    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Any nonzero permissionLevel counts as shared. An instance rebuilt from a Parcel has it at 0,
     * so it reports not shared.
     */
    public boolean isShared() {
        return getPermissionLevel() != 0;
    }

    public int getDisconnectReason() {
        return disconnectReason;
    }

    public void setDisconnectReason(int disconnectReason) {
        this.disconnectReason = disconnectReason;
    }

    /**
     * 1 while the server has the tag as linked, 0 otherwise.
     */
    public int getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(int linkStatus) {
        this.linkStatus = linkStatus;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setLastState(int lastState) {
        this.lastState = lastState;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * The link is down but the tag stays bound to its slot (state 2), so it is reconnected.
     */
    public void markDisconnected() {
        setConnState(2);
        // Stored as epoch milliseconds from System.currentTimeMillis().
        setLastDisconnectTime(System.currentTimeMillis());
    }

    // The following setters are kept as no-ops.
    public void setLastTimestamp(long time) {}

    public void setReservedFlag(boolean flag) {}

    public void setSpareFlag(boolean flag) {}

    public void setLowBatteryNotified(boolean flag) {}
}
