package com.valrolio.rtrivr2.service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.facebook.AccessToken;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.util.AddressFormatter;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.ValueBean;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// This file holds one section of the service class. The section covers the handling of
// incoming app requests, the login and account calls, the ringtone lookup and the
// removal of a paired device. Members named here are used by this section and
// are declared in other sections of the class:
// private List<String> getSafeZoneWifi(int index)
// public int getDeviceCount()
// public int getDeviceIndexByMac(String mac)
// private void signIn2(String email, String password, String token)
// private int requestLostStatus(String deviceName, String serviceName)
// public void stopAll()
// private boolean enqueueConnect(BluetoothDevice device)
// private int reportLocation(String address, String value)
public class BleProfileService extends AbsWorkService implements BleCallback {

    public static boolean serviceRunning = false;

    private boolean initialized = false;
    private boolean started2;
    private boolean started = false;

    private int retryCount3 = 0;

    private int retryCount;
    private int retryCount2;

    private String lastMessage;

    private boolean activeFlag;

    private Timer timer;

    /**
     * USER_NO_ID is guest mode without an account, and USER_ID is a signed-in account.
     */
    enum UserMode{
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }

    /**
     * Teardown runs in this order: close every GATT link, reset each device slot, release
     * listeners and receivers, and finally stopAll.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnectAllManagers();
        onStateChanged(false);
        for (int i = 0; i < getDeviceCount(); i++) {
            if (deviceManagers[i].getAddress() != null) {
                connectedAddresses.remove(deviceManagers[i].getAddress());
            }
            setDeviceFlag2(i, false);
            deviceManagers[i].setManualReconnectCount(0);
            deviceManagers[i].setLastUpdateTime(0);
            if (deviceManagers[i].isConnectionActive()) {
                closeGatt(deviceManagers[i].getAddress());
            }
            deviceManagers[i].resetState();
            // Each device slot has its own handler message code, 72 plus its index. The
            // removeCallbacksAndMessages(null) call below then clears everything else.
            handler.removeMessages(i + 72);
        }
        deviceList.clear();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        cancelNotification(10);
        stopScanCompat("onDestroy");
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Each pending proximity alert is removed before the list is cleared. Clearing first would
        // leave the alerts registered.
        for (int i = 0; i < pendingIndexes.size(); i++) {
            removeProximityAlert(pendingIndexes.get(i));
        }
        pendingIndexes.clear();

        a.e.a.a_2.a(this).a(internalReceiver);

        unregisterReceiver(systemReceiver);
        unregisterReceiver(proximityReceiver);
        sensorManager.unregisterListener(sensorListener);

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // LISTEN_NONE stops the phone-state callbacks registered on this listener.
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        stopAll();
    }

    /**
     * Runs on the main thread. The address field of the event carries the command string. Events
     * with a null address are ignored, and unknown commands fall through without effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice device) {
        String msg = device.getAddress();
        if (msg == null) return;
        if ("request email logout".equals(msg)) {
            // In guest mode there is no server session to end. Every device is removed locally,
            // the mode returns to idle, and "logout result" is posted with rssi 0.
            if (UserMode.USER_NO_ID.equals(userMode)) {
                for (int i = 0; i < getDeviceCount(); i++) {
                    connectPending = false;
                    removeDevice2(deviceManagers[i].getAddress());
                    removeDevice(deviceManagers[i].getAddress());
                }
                userMode = UserMode.USER_IDLE;
                AppPrefs.setGuestMode(context, false);
                BleDevice d = new BleDevice("");
                d.setAddress("logout result");
                d.setRssi(0);
                EventBus.getDefault().a(d);
                for (int i = 0; i < pendingIndexes.size(); i++) {
                    removeProximityAlert(pendingIndexes.get(i));
                }
                pendingIndexes.clear();
            } else {
                boolean isFbUser = AccessToken.getCurrentAccessToken() != null;
                String email = AppPrefs.getEmail(this.context);
                if (isFbUser) {
                    logout(email);
                } else {
                    signOut(email);
                    AppPrefs.setEmailVerified(context, false);
                    AppPrefs.setPassword(context, "");
                }
            }

        } else if ("request login".equals(msg)) {
            if (device.getProfile() == null) return;
            String email = device.getProfile().getEmail();
            String password = device.getProfile().getPassword();
            if (!"".equals(email) && !"".equals(password)) {
                signIn(email, password);
            }
        } else if ("request admin login".equals(msg)) {
            if (device.getProfile() == null) return;
            String email = device.getProfile().getEmail();
            String password = device.getProfile().getPassword();
            String sn = device.getProfile().getToken();
            if (!"".equals(email) && !"".equals(password) && !"".equals(sn)) {
                signIn2(email, password, sn);
            }
        } else if ("request signup".equals(msg)) {
            if (device.getProfile() == null) return;
            String email = device.getProfile().getEmail();
            String password = device.getProfile().getPassword();
            if (!"".equals(email) && !"".equals(password)) {
                uploadDeviceReport(email, password);
            }
        } else if ("request get devices list".equals(msg)) {
            fetchDevicesFromServer();
        } else if ("request get old devices list".equals(msg)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        } else if ("request get clear old devices list".equals(msg)) {
            // The three stores are cleared on a worker thread to keep disk work off the main
            // thread. Each store is opened and closed around its own delete.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().deleteAllRecords();
                    ConnectedRecordDao.getInstance().closeDatabase();
                    DeviceSettingsDatabase.getInstance().openDatabase();
                    DeviceSettingsDatabase.getInstance().deleteAll();
                    DeviceSettingsDatabase.getInstance().closeDatabase();
                    LostRecordDatabase.getInstance().openDatabase();
                    LostRecordDatabase.getInstance().deleteAll();
                    LostRecordDatabase.getInstance().closeDatabase();
                    fetchDevicesFromServer();
                }
            }).start();
        } else if ("request get old devices list guest".equals(msg)) {
            // userMode and the guest-mode preference are set together. Every branch that changes
            // one must change the other, or the two disagree after a restart.
            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    BleDevice d = new BleDevice("");
                    d.setAddress("get devices list result");
                    d.setRssi(0);
                    EventBus.getDefault().b(d);
                }
            }).start();
        } else if ("request clear old devices list guest".equals(msg)) {

            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().deleteAllRecords();
                    ConnectedRecordDao.getInstance().closeDatabase();
                    DeviceSettingsDatabase.getInstance().openDatabase();
                    DeviceSettingsDatabase.getInstance().deleteAll();
                    DeviceSettingsDatabase.getInstance().closeDatabase();
                    LostRecordDatabase.getInstance().openDatabase();
                    LostRecordDatabase.getInstance().deleteAll();
                    LostRecordDatabase.getInstance().closeDatabase();
                }
            }).start();

        } else if ("request auto log in".equals(msg)) {
            String deviceName = device.getServiceName();
            int autoLoginCount = AppPrefs.getAutoLoginCount(this.context);
            // A missing service name, or ten or more auto-login attempts, ends the session instead
            // of logging in. A Facebook user is logged out. An email user is signed out only if a
            // password is still stored, so an already signed-out user is not signed out twice.
            if (deviceName == null || autoLoginCount >= 10) {
                AppPrefs.setGuestMode(context, false);
                boolean isFbUser = AccessToken.getCurrentAccessToken() != null;
                String email = AppPrefs.getEmail(this.context);
                if (isFbUser) {
                    logout(email);
                } else if (!"".equals(AppPrefs.getPassword(this.context))) {
                    signOut(email);
                    AppPrefs.setEmailVerified(context, false);
                    AppPrefs.setPassword(context, "");
                }
                return;
            }
            if (device.getProfile() == null) return;
            String email = device.getProfile().getEmail();
            String password = device.getProfile().getPassword();
            boolean isFbUser = AccessToken.getCurrentAccessToken() != null;
            // Login is skipped when the email is empty, or when the password is empty for a
            // non-Facebook user who is already in guest mode. Only the call whose device name is
            // "onCreate BleProfileService" also switches to guest mode here.
            if ("".equals(email) || ("".equals(password) && !isFbUser && AppPrefs.isGuestMode(context))) {
                if (device.getDeviceName().equals("onCreate BleProfileService")) {
                    userMode = UserMode.USER_NO_ID;
                    AppPrefs.setGuestMode(context, true);
                }
                return;
            }
            userMode = UserMode.USER_ID;
            AppPrefs.setGuestMode(context, false);
            if (isFbUser) {
                loginWithFacebookToken(AccessToken.getCurrentAccessToken().i());
            } else if (!"".equals(email) && !"".equals(password)) {
                autoSignIn(email, password, deviceName);
            } else {
                AppPrefs.setPassword(context, "");
                AppPrefs.setEmailVerified(context, false);
            }
        } else if ("request resend verify".equals(msg)) {
            syncDevices();
        } else if ("request checked verified".equals(msg)) {
            setupApiClient();
        } else if ("set no id work mode".equals(msg)) {
            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);
        } else if ("request asus reconnect".equals(msg)) {
            // The device index travels in the mtu field of the event.
            int k = device.getMtu();
            deviceManagers[k].setBound(true);
            enqueueConnect(deviceManagers[k].getDevice());
            connectNext("ff");
        } else if ("request inquire losted device".equals(msg)) {
            String userId = device.getDeviceName();
            String address = device.getServiceName();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestLostStatus(userId, address);
                }
            }).start();
        } else if ("request report found device".equals(msg)) {
            // Each request consumes one queued MAC, so requests and queued MACs must pair up. A
            // request that finds the queue empty does nothing.
            String mac = messageQueue.poll();
            if (mac != null) {
                // On the first sighting, the current timestamp is recorded and reported. On later
                // sightings, updateTimestamp decides whether to report, and a null result skips
                // the report.
                if (!deviceLocationMap.containsKey(mac)) {
                    final ValueBean bean = new ValueBean();
                    bean.setValue(AppPrefs.getTimestamp());
                    deviceLocationMap.put(mac, bean);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reportLocation(mac, AppPrefs.getTimestamp());
                        }
                    }).start();
                } else {
                    ValueBean bean = deviceLocationMap.get(mac);
                    bean = updateTimestamp(bean);
                    if (bean != null) {
                        final ValueBean finalBean = bean;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                reportLocation(mac, finalBean.getValue());
                            }
                        }).start();
                    }
                }
            }
        } else if ("request update lost address".equals(msg)) {
            int k = device.getMtu();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadLocation(k);
                }
            }).start();
        } else if ("request new net mac".equals(msg)) {
            int k = device.getMtu();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onDeviceRemoved(k);
                }
            }).start();
        } else if ("request sync devices list".equals(msg)) {
            uploadDevicesBatch();
        } else if ("request FCM push phone".equals(msg)) {
            // When a "mac" is present, the index is range-checked before use. A newID of "1" calls
            // isDeviceReady3 and "0" rings the device. Without a mac, "3" clears notifications and
            // "2" starts find-phone. Any other value is ignored.
            Map<String, String> map = AddressFormatter.parseParams(device.getDeviceName());
            if (map.containsKey("mac")) {
                int deviceIndex = getDeviceIndexByMac(map.get("mac"));
                if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
                if ("1".equals(map.get("newID"))) {
                    isDeviceReady3(deviceIndex);
                } else if ("0".equals(map.get("newID"))) {
                    sendRingCommand(deviceIndex);
                }
            } else {
                if ("3".equals(map.get("newID"))) {
                    clearNotifications();
                } else if ("2".equals(map.get("newID"))) {
                    startFindPhone();
                }
            }
        } else if ("request update wifi safe zone".equals(msg)) {
            int k = device.getMtu();
            disconnectDevice2(k);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return b(intent, flags, startId);
    }

    private final Handler handler = new ServiceHandler(this);

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    private ScanResultCallback scanCallback;
    private BluetoothLeScanner leScanner;

    private UserMode userMode = UserMode.USER_IDLE;

    private boolean scanning;
    private final Object lock = new Object();
    private final Queue<String> messageQueue = new LinkedList<String>();

    private boolean connectPending = false;
    private boolean addingDevice;
    private BluetoothDevice pendingDevice;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> disconnectQueue;
    private HashMap<String, BleManager<BleCallback>> managers;
    private String connectingAddress = "";
    private int connectState = 0;
    private int pendingCount;
    private Map<String, String> addressToName;
    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> addressToValues;
    private Map<String, ValueBean> deviceLocationMap;
    private List<Integer> pendingIndexes;
    private Context context;
    private int attempts;
    private List<String> connectedAddresses;
    private DeviceConfig userInfo;
    private List<DeviceInfoBean> deviceList;
    private Timer scanTimer;

    private BleDeviceManager[] deviceManagers;
    private LocationState[] deviceStates;
    private AlarmNotifier allDeviceVolume;
    private AlarmNotifier[] alarmControllers;
    private Location lastLocation;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private ShakeSensorListener sensorListener;


    /**
     * Both the notification key and the plain key are removed. commit writes synchronously, so the
     * removal is on disk when this returns.
     */
    private void removeDeviceSettings(String deviceName) {
        SharedPreferences.Editor settings = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit();
        settings.remove("szeureka_notifi" + deviceName);
        settings.remove(deviceName);
        settings.commit();
    }

    private boolean isDeviceConnected(int intent) {
        return deviceManagers[intent].isConnectionActive();
    }

    /**
     * Closes the GATT link of every known manager, then empties the map so no stale manager
     * remains.
     */
    private void disconnectAllManagers() {
        for (Map.Entry<String, BleManager<BleCallback>> entry : managers.entrySet()) {
            closeGatt(entry.getKey());
        }
        managers.clear();
    }

    /**
     * Tries the default ringtone for the given type first, then any valid ringtone. Returns ""
     * when neither exists, and callers must treat "" as no ringtone.
     */
    private String getRingtoneUri(int type) {
        Uri uri = null;
        Uri defaultUri = null;
        try {
            defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        } catch (Exception e) {
            // falls back to any valid ringtone below
        }
        if (defaultUri == null) {
            try {
                uri = RingtoneManager.getValidRingtoneUri(context);
            } catch (Exception e) {
                // no ringtone available
            }
        } else {
            uri = defaultUri;
        }
        if (uri != null && uri.toString() != null) {
            return uri.toString();
        }
        return "";
    }


    /**
     * The address is copied before pendingDevice is cleared because every later step needs it. The
     * index is range-checked because getDeviceIndexByMac may return a value outside the manager
     * array.
     */
    private void removeCurrentDevice() {

        if (pendingDevice == null) return;
        String address = pendingDevice.getAddress();
        pendingDevice = null;
        connectingAddress = "";
        int index = getDeviceIndexByMac(address);
        if (index < getDeviceCount() && index >= 0) {
            deviceManagers[index].resetState();
            handler.removeMessages(index + 72);
            cleanupDevice(index);
            resetDevice(index);
        }
        activeFlag = false;
        MyApplication.getInstance().cancelReconnect();
        connectedAddresses.remove(address);
        // The manager is disconnected before its map entry is removed, so the link is closed while
        // the reference is still reachable.
        BleManager<BleCallback> manager = managers.get(address);
        if (manager != null) {
            manager.disconnect("add new device , deleteDevice");
        }
        managers.remove(address);
        removeDeviceSettings(address);

        // Per-device preference keys are built from the address plus a suffix. Any new per-device
        // key must be removed here as well, or it outlives the device.
        PrefsHelper.clearStringList(context, address + "SafeZoneWifi");
        PrefsHelper.removeKey(context, address + "SafeZoneWifi");
        PrefsHelper.removeInstallKey(context, address + "SafeZoneState");
        PrefsHelper.resetLong(context, address);
        removeMacEntry(address);

        // The database deletes run on a worker thread, so this method returns before the rows are
        // gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectedRecordDao.getInstance().openDatabase();
                ConnectedRecordDao.getInstance().deleteByAddress(address);
                ConnectedRecordDao.getInstance().closeDatabase();
                DeviceSettingsDatabase.getInstance().openDatabase();
                DeviceSettingsDatabase.getInstance().deleteByAddress(address);
                DeviceSettingsDatabase.getInstance().closeDatabase();
            }
        }).start();
    }

    /**
     * Reports the disabled state of the alarm controller at index i.
     */
    private boolean isSecondaryEnabled(int i) {
        return alarmControllers[i].isDisabled();
    }

    /**
     * Reports whether the alarm controller at index i is flashing.
     */
    private boolean isSecondaryActive(int i) {
        return alarmControllers[i].isFlashing();
    }

    /**
     * The pending device is added only to an empty queue, so it is never placed ahead of devices
     * already waiting. The method returns true whenever a device is pending, even if it was not
     * added.
     */
    private boolean queuePendingDevice() {
        if (pendingDevice == null) return false;
        if (connectQueue.isEmpty()) connectQueue.add(pendingDevice);
        return true;
    }

    private Callback<DeviceConfig> createFacebookLoginCallback(final String email) {
        return new Callback<DeviceConfig>() {

            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> resp) {
                if (resp.isSuccessful()) {
                    setUserInfo(resp.body());
                    userMode = UserMode.USER_ID;
                    AppPrefs.setEmailVerified(context, true);
                    // Message 10 is posted after 10 ms. The error email is sent one second later,
                    // after the login result events have been posted.
                    handler.sendEmptyMessageDelayed(10, 10);
                    stopLocationTimer();
                    String momail = AppPrefs.getEmail(context);
                    // After a Facebook login, credentials are saved with the server user id and an
                    // empty password.
                    AppPrefs.saveCredentials(context, userInfo.getUserId(), "");
                    BleDevice d = new BleDevice(momail);
                    d.setAddress("facebook login result");
                    d.setRssi(0);
                    EventBus.getDefault().a(d);

                    BleSession d1 = new BleSession();
                    d1.setFirmwareVersion(("request report fcm token"));
                    EventBus.getDefault().a(d1);

                    BleSession d2 = new BleSession();
                    d2.setFirmwareVersion(("rtrivr2 request report background run"));
                    EventBus.getDefault().a(d2);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    // When the error body is null, no result event is posted for this response.
                    if (resp.c() != null) {
                        String message = "Command2_PostFacebookLogIn Error" + resp.c().m() + " code: " + resp.code();
                        // The rssi field carries the result to the UI. A 502 is reported as -200,
                        // other HTTP errors as -2, and a network failure in onFailure also as
                        // -200.
                        if (resp.code() == 502) {
                            BleDevice d = new BleDevice(getString(R.string.error_info501));
                            d.setAddress("facebook login result");
                            d.setRssi(-200);
                            EventBus.getDefault().a(d);
                        } else {
                            BleDevice d = new BleDevice(getString(R.string.reset_facebook_email));
                            d.setAddress("facebook login result");
                            d.setRssi(-2);
                            EventBus.getDefault().a(d);
                        }
                        String errorMsg = "Command2_PostFacebookLogIn Error" + resp.c().m() + " code: " + resp.code();
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
                String errorMsg = "ERROR: " + t.getMessage();

                BleDevice d = new BleDevice(getString(R.string.error50));
                d.setAddress("facebook login result");
                d.setRssi(-200);
                EventBus.getDefault().a(d);
            }
        };
    }

    /**
     * Builds the version text from the model name and its firmware number. Numbers below 10 get a
     * "0" after the dot: Dia_002 with 7 gives "3.07" and with 12 gives "3.12". Nor_001 also
     * accepts 0, giving "1.00", while the other models return "" for 0. Unknown models and indexes
     * out of range also return "".
     */
    private String getFirmwareVersion(String address) {
        int index = getDeviceIndexByMac(address);
        if (index >= getDeviceCount() || index < 0) return "";
        BleDeviceManager manager = deviceManagers[index];
        if ("Nor_001".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() < 0) {
                return "";
            } else {
                return "1.0" + manager.getFirmwareNumber();
            }
        } else if ("Dia_001".equalsIgnoreCase(manager.getModelName()) || "Dialog Semi".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "2.0" + manager.getFirmwareNumber();
                } else {
                    return "2." + manager.getFirmwareNumber();
                }
            }
        } else if ("Dia_002".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "3.0" + manager.getFirmwareNumber();
                } else {
                    return "3." + manager.getFirmwareNumber();
                }
            }
        } else if ("Dia_003".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "1.0" + manager.getFirmwareNumber();
                } else {
                    return "1." + manager.getFirmwareNumber();
                }
            }
        } else if ("585 rtrivr2".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "2.0" + manager.getFirmwareNumber();
                } else {
                    return "2." + manager.getFirmwareNumber();
                }
            }
        } else if ("Da580 bga".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "2.0" + manager.getFirmwareNumber();
                } else {
                    return "2." + manager.getFirmwareNumber();
                }
            }
        } else if ("cube pro-531".equalsIgnoreCase(manager.getModelName())
                || "R651-531".equalsIgnoreCase(manager.getModelName())
                ) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "4.0" + manager.getFirmwareNumber();
                } else {
                    return "4." + manager.getFirmwareNumber();
                }
            }
        } else if ("R8011-531".equalsIgnoreCase(manager.getModelName())) {
            if (manager.getFirmwareNumber() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareNumber() < 10) {
                    return "1.0" + manager.getFirmwareNumber();
                } else {
                    return "1." + manager.getFirmwareNumber();
                }
            }
        } else {
            return "";
        }
    }

    /**
     * True only when the safe zone is on for this index, its Wi-Fi list is non-empty, Wi-Fi is
     * enabled, and the current SSID is in that list. Any other case counts as outside the safe
     * zone.
     */
    private boolean isConnectedToSafeWifi(int index) {
        if (!isInSafeZone2(index)) return false;
        List<String> list = getSafeZoneWifi(index);
        String log = "get safewifi: " + list;
        if (list == null || list.size() == 0) return false;
        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) return false;
        android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID returns the network name in double quotes when it decodes as UTF-8, and
        // a hex string otherwise. Stored safe-zone entries must use the same form, or contains()
        // never matches.
        String netMac = wifiInfo.getSSID();
        String log2 = "netMac: " + netMac;
        if (netMac == null) return false;
        if (!list.contains(netMac)) return false;
        String log3 = "get safewifi: " + list + " flag: " + true;
        return true;
    }
}
