package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.BleDeviceParser;
import com.valrolio.rtrivr2.domain.StringPair;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.ErrorResponse;
import com.valrolio.rtrivr2.util.bean.LabeledCount;
import com.valrolio.rtrivr2.util.bean.StubCallback;
import com.valrolio.rtrivr2.util.bean.ValueBean;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import okhttp3.b0;

import retrofit2.d_2;

public class BleProfileService extends AbsWorkService implements BleCallback {
    private int pendingCount;
    private boolean addingDevice;
    private LostRecordData lostRecord;
    private String lastAddress;
    private BleDeviceManager[] deviceManagers;
    private UserMode userMode = UserMode.USER_IDLE;
    private long lastScanTime = 0;
    private Timer timer;
    private String lastMessage = "";
    private BluetoothDevice pendingDevice;
    private boolean activeFlag;
    private boolean isRetrying = false;
    private int attempts = 0;
    private LocationManager locationManager;
    private Location lastLocation;
    private List<Integer> pendingIndexes;
    private LocationState[] deviceStates;


    /**
     * Only a Dialog-profile device whose manager accepts the value can take it, and only while its
     * slot is in state 4 with a BleManager registered for its address. Every other case, Nordic
     * included, returns false and changes nothing.
     */
    public boolean setDeviceValue(String deviceAddress, int value) {
        int deviceIndex = getDeviceIndexByMac(deviceAddress);
        // Indexes at or above getDeviceCount() are devices not yet set up, so they are rejected
        // along with -1.
        if (deviceIndex >= getDeviceCount() || deviceIndex < 0) return false;
        String mac = deviceManagers[deviceIndex].getAddress();
        BleManager<BleCallback> manager = managers.get(mac);
        if (manager != null && deviceManagers[deviceIndex].getState() == 4) {
            if ("NORDIC".equals(manager.getProfileType())) {
                return false;
            } else if (!"DIALOG".equals(manager.getProfileType()) || !manager.supportsMode(value)) {
                return false;
            }
            deviceManagers[deviceIndex].setReconnectLimit(value);
            return true;
        }
        return false;
    }

    /**
     * Lets a stored timestamp advance at most once per epoch minute. A null value is filled with
     * now. Otherwise the same bean is updated and returned only when the current minute is later
     * than the stored one. Stored 10:00:05 with now 10:00:50 returns null; now 10:01:00 returns
     * the bean. Callers must treat null as too soon.
     */
    private ValueBean updateTimestamp(ValueBean value) {
        String now = AppPrefs.currentIsoTimestamp();
        if(value.getValue() == null) {
            value.setValue(now);
            return value;
        }
        Long lastCheck = AppPrefs.isoToEpochMinutes(value.getValue());
        Long current = AppPrefs.isoToEpochMinutes(now);
        if (lastCheck < current && lastCheck + 1 <= current) {
            value.setValue(now);
            return value;
        } else {
            return null;
        }
    }

    /**
     * In add mode, picks the first identified unknown device as the pending device. Otherwise it
     * reacts only to set-up devices that are not active.
     */
    private final void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final int deviceIndex = getDeviceIndexByMac(device.getAddress());
        final String deviceName = device.getName();

        // While started2 is set, every scan result is dropped.
        if (started2) {
            return;
        }

        if (addingDevice) {
            if (deviceIndex >= 0 && deviceIndex < getDeviceCount()) {
                return;
            }


            BleConnStateData connState = BleDeviceParser.identify(this.context, device, deviceName, scanRecord,lastMessage);

            // Once pendingDevice is set, later candidates are ignored until it is cleared. Only
            // results that BleDeviceParser.identify accepts count.
            if (pendingDevice == null && connState != null) {
                String msg1 = "new device " + device.getAddress();

                pendingDevice = device;

                if (isAsusLegacy()) {
                    pendingCount = 1;
                    BleSession session = new BleSession();
                    session.setFirmwareVersion("com.shenzhen.android.rtrivr2.BROADCAST_ADDASUSNEWDEVICE_CONNECTING");
                    session.setConnState(connState);
                    org.greenrobot.eventbus.c_2.c().a(session);
                } else {
                    pendingCount = 1;
                    BleSession session = new BleSession();
                    session.setFirmwareVersion("request connecting new device");
                    // The status holds the slot the new device would take.
                    session.setStatus(deviceIndex - getDeviceCount());
                    session.setConnState(connState);
                    org.greenrobot.eventbus.c_2.c().a(session);
                }
            }

        } else {
            String msg2 = "executeScanDevice new device " + device.getAddress();
            if (deviceIndex >= 0 && deviceIndex < getDeviceCount() && !isDeviceActive(deviceIndex)) {
                String msg3 = "executeScanDevice old device " + device.getAddress();

                if (isAsusLegacy()) {
                    if (!deviceManagers[deviceIndex].isBusy()) {
                        BleDevice bleDevice = new BleDevice("");
                        bleDevice.setMtu(deviceIndex);
                        bleDevice.setAddress("request asus reconnect");
                        org.greenrobot.eventbus.c_2.c().a(bleDevice);
                    }
                } else {
                    String msg4 = "old device " + device.getAddress();
                    Message message = Message.obtain();
                    // Message 16 carries the slot index in arg1 and the BluetoothDevice in obj.
                    message.what = 16;
                    message.arg1 = deviceIndex;
                    message.obj = device;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * True only in the exact minute matching the stored safe-time start, counted from midnight:
     * 07:30 is 7*60+30 = 450. The slot must also be active, connected and have safe time enabled.
     */
    private boolean isReminderDue(int deviceIndex, int hour, int minute) {
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsRecord record = DeviceSettingsDatabase.getInstance().loadRecord(deviceManagers[deviceIndex].getAddress());
        DeviceSettingsDatabase.getInstance().closeDatabase();




        return deviceManagers[deviceIndex] != null && deviceManagers[deviceIndex].isConnectionActive() && deviceManagers[deviceIndex].isConnected() && record.getSafetimeEnable() > 0 && ((hour * 60) + minute) == record.getSafetimeStart();
    }

    public void connectDevice(BleConnStateData device, String category) {
        int deviceIndex = getDeviceIndexByMac(device.getAddress());
        if (deviceIndex == -1) {
            return;
        }
        if (deviceIndex >= getDeviceCount()) {
            // getDeviceIndexByMac returns -1 for an unknown address. From getDeviceCount() upward
            // it encodes a new slot as slot + getDeviceCount(), so with a count of 4 a return of 6
            // selects slot 2.
            int newIdx = deviceIndex - getDeviceCount();
            String address = device.getAddress();
            // getRemoteDevice accepts only upper-case hex addresses and throws on lower case.
            BluetoothDevice bluetoothDevice = MyApplication.getBluetoothAdapter().getRemoteDevice(address.toUpperCase());
            deviceManagers[newIdx].bindDevice(bluetoothDevice);
            deviceManagers[newIdx].setNetMac(device.getIsNetMac());
            deviceManagers[newIdx].setHardware(device.getHardware());
            deviceManagers[newIdx].setName(device.getName());
            deviceManagers[newIdx].setCategory(category);
            deviceManagers[newIdx].setKeyType("Key");
            deviceManagers[newIdx].setPairMode(3);
            deviceManagers[newIdx].setBatteryLevel(0);
            deviceManagers[newIdx].setSignalStrength(getSeparationAlarmDelay(newIdx));
            deviceIndex = newIdx;
        }

        // A new slot is filled even when the app is not ready; only the connection step is
        // skipped.
        if (!isAppReady()) {
            return;
        }
        BluetoothDevice bluetoothDevice2 = deviceManagers[deviceIndex].getDevice();
        if (bluetoothDevice2 == null) {
            return;
        }
        final int finalDeviceIdx = deviceIndex;
        // The connect queue is emptied before queuePendingDevice runs. Both steps run on the
        // handler, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setDeviceFlag2(finalDeviceIdx, true);
                connectQueue.clear();
                queuePendingDevice();
            }
        });
        PrefsHelper.loadString(this.context, bluetoothDevice2.getAddress(), AppPrefs.getUnixTimeSeconds());
        Message msg = Message.obtain();
        msg.what = 18;
        msg.obj = "create";
        // Sent through the same handler 500 ms later, so it follows the posted queue work.
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Yields "" if reading or parsing the body throws. A body without a message field can yield
     * null.
     */
    private String parseErrorMessage(b0 response) {
        com.google.gson.d_2 gson = new com.google.gson.d_2();
        String message = "";
        try {
            ErrorResponse errorResponse = gson.a(response.n(), ErrorResponse.class);
            message = errorResponse.getMessage();
        } catch (Exception e) {
        }
        String msg = "getErrorMessage: " + message;
        return message;
    }

    /**
     * The first failed check wins: empty old -4, empty new -3, empty confirmation -2, mismatch -1,
     * under 6 characters -5. Arguments must not be null. 0 means only that the change was
     * submitted.
     */
    public int changePassword(String oldPassword, String newPassword, String confirmPassword) {
        if (oldPassword.equals("")) {
            return -4;
        } else if (newPassword.equals("")) {
            return -3;
        } else if (confirmPassword.equals("")) {
            return -2;
        } else if (!confirmPassword.equals(newPassword)) {
            return -1;
        } else if (confirmPassword.length() < 6 || newPassword.length() < 6) {
            return -5;
        } else {
            submitPasswordChange(oldPassword, newPassword, confirmPassword);
            return 0;
        }
    }


    /**
     * Returns -1 when offline, and -11 for link state 0 or a missing server entry or id. Names
     * change locally only in the success callback.
     */
    private int uploadDeviceName(int deviceIndex, String deviceMac, String newName) {
        if (!NetworkUtil.isOnline(context)) {
            return -1;
        } else if (deviceManagers[deviceIndex].getLinkState() == 0) {
            return -11;
        } else {
            int listIndex = indexOfDevice(deviceMac);
            if (deviceList == null || listIndex < 0 || deviceList.get(listIndex) == null) {
                return -11;
            }
            String deviceId = deviceList.get(listIndex).getDeviceId();
            if (deviceId == null) {
                return -11;
            }
            String path = "api/devices/" + deviceId + "/name";
            BoundDevice boundDevice = new BoundDevice();
            boundDevice.setName(newName);

            ApiClient.init();
            ApiClient.getApi().putDeviceName(path, boundDevice).a(createRenameCallback(deviceIndex, listIndex, newName));
            return 0;
        }
    }

    /**
     * Uses the indexes captured when the request was sent. Failures are ignored.
     */
    private d_2<b0> createRenameCallback(final int deviceIndex, final int listIndex, final String newName) {
        return new d_2<b0>() {
            @Override
            public void a(retrofit2.b_2<b0> call, retrofit2.l<b0> response) {
                if (response.d()) {
                    deviceList.get(listIndex).setName(newName);
                    deviceManagers[deviceIndex].setName(newName);
                    BleSession session = new BleSession();
                    session.setFirmwareVersion("request save new device name");
                    session.setStatus(deviceIndex);
                    org.greenrobot.eventbus.c_2.c().a(session);
                }
            }

            @Override
            public void a(retrofit2.b_2<b0> call, Throwable t) {
            }
        };
    }

    /**
     * Here deviceIndex indexes deviceList, not deviceManagers. The matching manager slot is looked
     * up by MAC below. Returns -1 when offline, -8 for an index outside the list or an entry
     * without status, -11 when the entry has no id, and 0 once the request is posted.
     */
    private int uploadDeviceStatus(int deviceIndex, String address, String firmwareVersion, int batteryLevel) {
        if (!NetworkUtil.isOnline(context)) {
            return -1;
        } else if (deviceIndex < 0 || deviceList.size() < deviceIndex + 1 || deviceList.get(deviceIndex) == null) {
            return -8;
        } else if (deviceList.get(deviceIndex).getStatus() == null) {
            return -8;
        } else {
            if (deviceList.get(deviceIndex).getDeviceId() == null) {
                return -11;
            }
            String path = "api/devices/" + deviceList.get(deviceIndex).getDeviceId() + "/status" + "?UnlinkCubeWithMac=" + deviceList.get(deviceIndex).getMac();
            DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
            deviceInfoBean.setStatus("unlink");
            deviceInfoBean.setConnected(false);
            if (!"".equals(firmwareVersion)) {
                deviceInfoBean.setFirmware(firmwareVersion);
                path += "&firmware=" + firmwareVersion;
            }

            // Battery 0 and -1 count as unknown: no battery, date or battery query parameter is
            // sent.
            if (!(batteryLevel == 0 || batteryLevel == -1)) {
                deviceInfoBean.setBattery(batteryLevel + "");
                deviceInfoBean.setDate(AppPrefs.currentIsoTimestamp());
                path += "&battery=" + deviceInfoBean.getBattery();
            }
            path += "&report=Command19_PostUpdateBatteryFirmware";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceInfoBean.setNpAccessGranted(notificationManager.isNotificationPolicyAccessGranted());
            }
            deviceInfoBean.setLocationGranted(PermissionHelper.checkLocationPermission(context));
            int idx = getDeviceIndexByMac(deviceList.get(deviceIndex).getMac());
            // Settings fields are filled only when the MAC maps to a set-up slot.
            if (idx >= 0 && idx < getDeviceCount()) {
                DeviceSettingsRecord record = deviceManagers[idx].getRecord();
                deviceInfoBean.setRingtone(record.getMobileAlarmSrc());
                deviceInfoBean.setSeparationAlarm(record.isCubeMobileDisconnection());
                deviceInfoBean.setPhoneSound(record.isMobileNotification());
                deviceInfoBean.setPhoneVibration(record.isMobileVibrator());
                deviceInfoBean.setMobileNotification(record.isMobileDisconnection());
                deviceInfoBean.setCubeNotification(record.isRtrivrNotification());
                deviceInfoBean.setSafeZoneWifi(this.isConnectedToSafeWifi(idx));
                deviceInfoBean.setSafeTime(this.isInSafeZone(idx));
                deviceInfoBean.setProductionBatch(deviceManagers[idx].getStatusText());
            }

            ApiClient.init();
            ApiClient.getApi().postDeviceStatus(path, deviceInfoBean).a(updateDeviceCallback(deviceIndex));
            return 0;
        }
    }

    private void validateDeviceInfo(DeviceInfoBean bean) {
        if (bean.getDeviceId() == null) {
        }
    }

    /**
     * The result is always 0 and the reply is ignored.
     */
    public int addCube(String address) {
        String path = "api/AddCubeAction?&AddCubeAction=" + address + "&reConnect=" + this.pendingCount;
        path += "&GPS=" + isLocationAvailable();
        path += "&locationPermission=" + this.hasPermissions();

        ApiClient.init();
        ApiClient.getApi().getRequest(path).a(createNoopCallback());
        return 0;
    }

    /**
     * Returns false for a null address or an address without a set-up slot; in the latter case,
     * preferences are still cleared. The database deletes run on a thread that is not waited for.
     */
    public boolean removeDevice(boolean flag, final String address) {
        if (address == null) {
            return false;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().deleteByAddress(address);
                    ConnectedRecordDao.getInstance().closeDatabase();
                    DeviceSettingsDatabase.getInstance().openDatabase();
                    DeviceSettingsDatabase.getInstance().deleteByAddress(address);
                    DeviceSettingsDatabase.getInstance().closeDatabase();
                    LostRecordDatabase.getInstance().openDatabase();
                    LostRecordDatabase.getInstance().deleteByAddress(address);
                    LostRecordDatabase.getInstance().closeDatabase();
                }
            }).start();
            clearDevicePrefs(address);
            PrefsHelper.clearStringList(context, address + "SafeZoneWifi");
            PrefsHelper.removeKey(context, address + "SafeZoneWifi");
            PrefsHelper.removeInstallKey(context, address + "SafeZoneState");
            PrefsHelper.resetLong(context, address);
            removeMacEntry(address);
            int deviceIndex = getDeviceIndexByMac(address);
            if (deviceIndex < getDeviceCount() && deviceIndex >= 0) {
                // Per-device messages use what = slot index plus a base (52, 72, 300), so only
                // this slot's messages are touched. 91 is shared by all slots.
                handler.removeMessages(deviceIndex + 72);
                handler.sendEmptyMessage(deviceIndex + 52);
                handler.removeMessages(deviceIndex + 300);
                handler.removeMessages(91);
                cleanupDevice(deviceIndex);
                resetDevice(deviceIndex);
                deviceManagers[deviceIndex].resetState();
                pendingDevice = null;
                lastMessage = "";
                closeGatt(address);
                connectedAddresses.remove(address);
                return true;
            }

            return false;
        }
    }

    /**
     * isRetrying stays true until the background thread has finished geocoding.
     */
    public void updateLocation(Location location) {
        isRetrying = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final long now = System.currentTimeMillis() / 1000;
                lastLocation = location;
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                StringPair output = new StringPair();

                lostRecord.setLatitude(Double.valueOf(latitude));
                lostRecord.setLongitude(Double.valueOf(longitude));
                lostRecord.setLostAddress("");
                lostRecord.setSubAdminArea("");

                // Up to 5 reverse-geocode attempts; the first returning 0 wins. If all fail,
                // address and area stay "".
                for (int i = 0; i < 5; ++i) {
                    if ("".equals(lostRecord.getSubAdminArea()) && reverseGeocode(Double.valueOf(latitude), Double.valueOf(longitude), output) == 0) {
                        lostRecord.setSubAdminArea(output.getSecond());
                        lostRecord.setLostAddress(output.getFirst());
                        break;
                    }
                }

                for (int i = 0; i < getDeviceCount(); ++i) {
                    if (deviceManagers[i].isConnectionActive() && deviceManagers[i].isConnected()) {
                        deviceManagers[i].setLocationAddress(lostRecord.getLostAddress());
                    }
                }

                String msg5 = "setCurrLocation " + location.getLatitude() + " " + location.getLongitude();
                isRetrying = false;
                attempts = 0;
                // In seconds, taken when the thread started.
                lastScanTime = now;

                BleSession session = new BleSession();
                session.setFirmwareVersion("request update all devices location address");
                org.greenrobot.eventbus.c_2.c().a(session);
            }
        }).start();

    }

    /**
     * Each key is the address plus "gcm_info" plus a suffix, stored in the private
     * "szeureka_bleinstall" file. apply() writes asynchronously.
     */
    private void saveDeviceInfo(int index, LabeledCount info) {
        String prefix = this.getDeviceAddress(index) + "gcm_info";
        SharedPreferences.Editor editor = context.getSharedPreferences("szeureka_bleinstall", 0).edit();
        editor.putInt(prefix + "id", info.getCount());
        editor.putString(prefix + "pos", info.getLabel());
        editor.putBoolean(prefix + "isConnected", info.isEnabled());
        editor.apply();
    }

    @Override
    protected void a(final Intent intent) {
        onStateChanged(false);
        super.a(intent);
    }

    @Override
    public Boolean a(Intent inputIntent, int inputArg1, int inputArg2) {
        // True only while serviceDisposable is set and its b() returns false.
        return serviceDisposable != null && !serviceDisposable.b() ? true : false;
    }

    @Override
    public IBinder a(final Intent intent, Void input) {
        return binder;
    }


    /**
     * Expects a non-empty log list for the address. If the oldest entry is at least 2 days old
     * (2*24*60*60*1000 = 172,800,000 ms), the log is dropped and false is returned. Otherwise,
     * reaching 1000 entries drops it and returns true.
     */
    private boolean needsLogCleanup(BleDeviceManager deviceManager) {
        List<String> logList = addressToGroups.get(deviceManager.getAddress());
        long firstTimestamp = AppPrefs.isoToEpochMillis(logList.get(0));
        if(AppPrefs.isoToEpochMillis(AppPrefs.currentIsoTimestamp()) >= firstTimestamp + ((2 * 24 * 60 * 60) * 1000)) {
            removeMacEntry(deviceManager.getAddress());
            return false;
        } else if(logList.size() >= 1000) {
            removeMacEntry(deviceManager.getAddress());
            return true;
        }
        return false;
    }

    private void sendAdminEmail(BleDeviceManager deviceManager, String logContent) {
        if (userInfo != null && userInfo.getAdminEmail() != null) {
            // The email goes out only when the log reached 1000 entries inside the 2-day window;
            // that is the number put in for MAX below.
            if(!needsLogCleanup(deviceManager)) {
                return;
            }

            String emailTemplate = getString(2131689680);
            String titleTemplate = getString(2131689682);


            String emailBody1 = emailTemplate.replace("EMAIL", userInfo.getAdminEmail()).replace("MAX", "<b>1000</b>") + "<br>";

            String emailBody2 = emailBody1 + "type:<b>" + deviceManager.getType() + "</b><br>";


            String emailBody3 = emailBody2 + "mac:<b>" + deviceManager.getAddress() + "</b><br>";


            String emailBody4 = emailBody3 + "hardware:<b>" + deviceManager.getHardware() + "</b><br>";

            String emailBody5 = emailBody4 + "firmware:<b>" + logContent + "</b><br>";

            String emailBody6 = emailBody5 + "phoneModel:<b>" + this.getPhoneModel() + "</b><br>";
            String emailBody7 = emailBody6 + "Android:<b>" + Build.VERSION.RELEASE + "</b><br>";
            String emailBody8 = emailBody7 + "version:<b>" + this.getAppVersionInfo() + "</b><br>";
            String emailBody9 = emailBody8 + "lang:<b>" + this.getCountryCode() + "</b><br>";
            String emailBody10 = emailBody9 + "phoneName:<b>" + MyApplication.getBluetoothName() + "</b><br>";



            String emailTitle = titleTemplate.replace("EMAIL", userInfo.getAdminEmail());
            StubCallback bodyObj = new StubCallback();
            bodyObj.onSuccess(emailBody10);
            bodyObj.onError(emailTitle);
            String path = "/api/sendEmailToAdmin?mac=" + deviceManager.getAddress();
            ApiClient.init();
            ApiClient.getApi().postAdminEmail(path, bodyObj).a(createNoopCallback());
        }
    }

    private void setUserInfo(DeviceConfig info) {
        synchronized (lock) {
            userInfo = info;
        }
    }

    /**
     * A flag of 0 means no alert. The id is recorded even when no location permission allows the
     * alert to be registered.
     */
    private void addProximityAlert(SmartReminderBean bean) {
        if (bean.getFlag() == 0) {
            return;
        }
        pendingIndexes.add(bean.getId());
        Bundle bundle = new Bundle();
        bundle.putString("mac", bean.getMac());
        bundle.putString("locationName", bean.getLocationName());
        bundle.putInt("id", bean.getId());
        Intent intent = new Intent("com.valrolio.rtrivr2.service.ProximityAlert");
        intent.putExtra("com.valrolio.rtrivr2.service.ProximityAlert", bundle);
        // The reminder id is the request code, so each reminder gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), bean.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if(androidx.core.content.a_2.a(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.a_2.a(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Expiration -1 keeps the alert until it is removed. The radius is in meters.
            locationManager.addProximityAlert(bean.getLatitude(), bean.getLongitude(), bean.getRadius(), -1, pendingIntent);
        }
    }

    private void showNotification(String alertText, String titleText, int id) {
        String text = String.format(getString(2131690391), titleText, alertText);
        NotificationHelper helper = new NotificationHelper(context, "" + 2131690066, getResources().getString(2131690066));
        helper.buildAlertNotification(2131689548, text, 4);
        Intent intent = new Intent(this, GoogleMapActivity.class);
        // Request code 0 makes all these notifications share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        helper.getBuilder().setContentIntent(pendingIntent).setSmallIcon(2131165710).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515));
        // Distinct ids give distinct notifications.
        helper.notify2(id + 2131690066);
    }

    private boolean isSupported(int i) {
        return true;
    }

    // Maps an RSSI value in dBm to a signal quality score.
    private int signalToQuality(int rssi) {
        // Each 5 dBm band below -60 starts 10 points lower and climbs 2 points per dBm. For
        // example, -62 gives 3*2+80 = 86 and -80 gives 5*2+40 = 50. A band edge falls into the
        // lower band, so -65 gives 80. At -50 or stronger the score is 99. Between -60 and -50 it
        // is rssi + 150, so -55 gives 95. At -100 and below it is rssi + 110, so anything under
        // -110 is negative.
        return rssi >= -50 ? 99 :
                rssi > -60 ? (rssi + 60 + 90) :
                        rssi > -65 ? (rssi + 65) * 2 + 80 :
                                rssi > -70 ? (rssi + 70) * 2 + 70 :
                                        rssi > -75 ? (rssi + 75) * 2 + 60 :
                                                rssi > -80 ? (rssi + 80) * 2 + 50 :
                                                        rssi > -85 ? (rssi + 85) * 2 + 40 :
                                                                rssi > -90 ? (rssi + 90) * 2 + 30 :
                                                                        rssi > -95 ? (rssi + 95) * 2 + 20 :
                                                                                (rssi > -100 ? (((rssi + 100) * 2 + 0)) : (rssi + 110));
    }

    private void releaseResources() {
    }


    private void onStateChanged(boolean flag) {

    }

    private final int getIconResource(int type, String name) {
        return 2131165653;
    }

    private void onDeviceRemoved(int index) {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceStateChanged(BluetoothDevice device, boolean flag) {

    }

    public void setAutoReconnect(boolean flag) {

    }

    @Override
    public void onDeviceBonded(BluetoothDevice device) {

    }

    public void setSafeZoneEnabled(boolean flag) {

    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {

    }

    final boolean isGattError(int state) {
        // 0x0085 is 133 and 0x0080 is 128.
        return (state == 0x0085 || state == 0x0080);
    }

    @Override
    public void onRebind(Intent intent) {

    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }



    /**
     * Static, so it is shared by every instance of the service.
     */
    public static io.reactivex.disposables.b_2 serviceDisposable;
    private final Handler handler = new ServiceHandler(this);
    private boolean initialized = false;
    private boolean started2 = false;
    private Context context;
    private BluetoothLeScanner leScanner;
    private ScanCallbackImpl scanCallback;
    private NotificationManager notificationManager;
    private AlarmNotifier[] alarmControllers;
    private HashMap<String, BleManager<BleCallback>> managers;
    private final IBinder binder = new LocalBinder();



	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			handleScanResult(device, rssi, scanRecord);
		}
	};



    private final Object lock = new Object();
    private DeviceConfig userInfo;
    private List<String> connectedAddresses;
    private List<DeviceInfoBean> deviceList;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> disconnectQueue;
    private AlarmNotifier allDeviceVolume;

    private Map<String, String> addressToName;
    private Map<String, List<String>> addressToGroups;
    private Timer scanTimer;
    private final Queue<String> messageQueue = new LinkedList<>();
    private Map<String, List<String>> cachedListMap;
    private int retryCount;
    private int retryCount2;


}
