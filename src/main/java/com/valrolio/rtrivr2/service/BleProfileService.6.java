package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleManagerCallbacks;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.ToastHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.xdandroid.hellodaemon.AbsWorkService;
import io.reactivex.disposables.Disposable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BleProfileService extends AbsWorkService implements BleManagerCallbacks {

    public static boolean stopRequested;
    public static Disposable serviceDisposable;
    private final Handler handler = new ServiceHandler(this);
    private final IBinder binder = new LocalBinder();
    private String lastMessage = "";
    private Timer scanTimer;
    private DeviceConfig userInfo;
    private String connectingAddress;
    private Context context;
    private BleDeviceManager[] deviceManagers;
    private DeviceWorker[] deviceWorkers;
    private AlarmNotifier[] alarmControllers;
    private SensorManager sensorManager;
    private int retryCount;
    private int activeDeviceIndex;

    private boolean scanning; // 扫描标识
    private boolean addingDevice; // 搜索标识
    private ScanResultCallback scanCallback;
    private BluetoothLeScanner leScanner;
    private boolean activeFlag;
    private List<DeviceInfoBean> deviceList;
    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> cachedListMap;
    private int serviceKillCount = 0;
    private long lastTime = 0L;
    private final Queue<String> messageQueue = new LinkedList<>();

    /**
     * Returns -1 while the array is unset, so every "index < getDeviceCount() && index >= 0" check
     * fails, even for index 0.
     */
    public int getDeviceCount() {
        BleDeviceManager[] managers = deviceManagers;
        if (managers == null) {
            return -1;
        }
        return managers.length;
    }

    /**
     * Out-of-range indexes return 0 rather than throwing.
     */
    public int getDeviceState(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getState();
        }
        return 0;
    }

    /**
     * Nor_001 always reports level 0. Out-of-range results, including the offset free-slot index,
     * also give 0.
     */
    public int getDeviceLevelByMac(String address) {
        final int index = getDeviceIndexByMac(address);
        if (index < getDeviceCount() && index >= 0) {
            if ("Nor_001".equalsIgnoreCase(deviceManagers[index].getModel())) {
                return 0;
            }
            return deviceManagers[index].getLevel();
        }
        return 0;
    }

    public int getDeviceBattery(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getBattery();
        }
        return 0;
    }

    /**
     * Devices whose brand contains "lge" (a case-sensitive match) use startScan instead of the
     * filtered scanner path. The matching stop must use the same check.
     */
    private void startScanCompat(String password) {
        if (Build.BRAND.contains("lge"))
            startScan();
        else
            startLeScan2(password);
    }

    /**
     * Resets the auto-login count before the request and always returns 0. The outcome arrives
     * asynchronously in logoutCallback.
     */
    private int signOut(String email) {
        AppPrefs.setAutoLoginCount(context, 0);
        String url = "api/auth/signout?email=" + email;
        ApiClient.init();
        ApiClient.getService().signOut(url).enqueue(logoutCallback());
        return 0;
    }

    /**
     * The volume is restored only when stopping the shared alarm reports that something was
     * actually playing.
     */
    private void clearNotifications() {
        handler.removeMessages(60);
        handler.removeMessages(306);
        if (allDeviceVolume.stopAlarm()) {
            restoreVolume();
        }

        notificationManager.cancel(255);
        notificationManager.cancel(2131689587);
    }

    /**
     * Returns true only when this call started a new scan. The scanner and callback are created
     * lazily on API 21+.
     */
    @TargetApi(23)
    private boolean startLeScan2(String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (leScanner == null) {
                leScanner = MyApplication.getBluetoothAdapter().getBluetoothLeScanner();
            }
            if (scanCallback == null)
                scanCallback = new ScanResultCallback();
        }
        if (scanPaused)
            return false;
        // Clearing the flag while Bluetooth is off lets the next call start a scan once it is back
        // on.
        if (!MyApplication.isBluetoothEnabled()) {
            scanning = false;
            return false;
        }
        boolean newScan = false;
        // The flag prevents starting a second scan with the same callback while one is running.
        if (scanning)
            return false;
        scanning = true;
        newScan = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)// 6.0以下
        {
            MyApplication.getBluetoothAdapter().startLeScan(leScanCallback);
        } else {
            // From API 23 the scan is filtered to the base service UUID. The legacy path below it
            // scans without a filter.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(BleConstants.BASE_SERVICE_UUID).build();
            filters.add(scanFilter);

            if (addingDevice) {
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                leScanner.startScan(filters, scanSettings, scanCallback);
            } else {
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                leScanner.startScan(filters, scanSettings, scanCallback);
            }
        }
        return newScan;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    @TargetApi(23)
    private void stopLeScan2(String password) {
        if (!MyApplication.isBluetoothEnabled()) {
            scanning = false;
            return;
        }
        if (!scanning)
            return;
        scanning = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)// 6.0以下
        {
            MyApplication.getBluetoothAdapter().stopLeScan(leScanCallback);
        } else {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    private void stopScanCompat(String address) {
        if (Build.BRAND.contains("lge")) {
            stopScan();
        } else {
            stopLeScan2(address);
        }
    }

    /**
     * Converts each result into the same device, RSSI and raw record triple that the legacy
     * callback passes on, so both paths share handleScanResult.
     */
    @TargetApi(21)
    private class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            final int rssi = result.getRssi();
            final byte[] scanRecord = result.getScanRecord().getBytes();
            handleScanResult(device, rssi, scanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    }

    private boolean scanPaused = false;

    /**
     * Any pending retry suppresses the alarm. A missing alarm source is filled from the ringtone
     * once, and if it is still empty only the lost notification is shown.
     */
    private boolean handleAlarmMode(int index, int mode) {
        if (retryCount != 0)
            return false;

        DeviceSettingsRecord props = deviceManagers[index].getRecord();
        if (props.getMobileAlarmSrc().equals("")) {
            String mediaUri = getRingtoneUri(1);
            props.setMobileAlarmSrc(mediaUri);
        }

        if ("".equals(props.getMobileAlarmSrc())) {
            int nID = 0;
            showLostNotification(nID);
            return false;
        }

        AudioManager audio = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);

        boolean hasPermission = true;
        // From API 24, if notification policy access is not granted and the alarm stream is at 0,
        // no alarm is started.
        if (Build.VERSION.SDK_INT >= 24) {
            hasPermission = notificationManager
                    .isNotificationPolicyAccessGranted();
            if (!hasPermission && currentVolume == 0) {
                return false;
            }
        }
        if (mode == AlarmNotifier.MODE_NONE) {
            tryAcquireSlot(currentVolume, hasPermission);
            alarmControllers[index].startAlarm(props.getMobileAlarmSrc(), true, true, hasPermission, true);
            notifyAlarmState(index, mode, deviceManagers[index]);
            reportFoundPhone(deviceManagers[index].getAddress(), "CUBEFindPhone");

            // Timer ids are offset by the slot index, so each device has its own 30 s and 6 s
            // messages. Removing before sending keeps only one of each pending.
            handler.removeMessages(52 + index);
            handler.sendEmptyMessageDelayed(52 + index, 30 * 1000);

            handler.removeMessages(300 + index);
            Message msg = Message.obtain();
            msg.what = 300 + index;
            msg.obj = true;
            handler.sendMessageDelayed(msg, 6000);

            deviceManagers[index].setLastDisconnectTime(System
                    .currentTimeMillis());
        } else if (mode == AlarmNotifier.MODE_SINGLE) {

            // Nothing rings while this device is active. Otherwise it rings only when both
            // disconnection options are on, and the 6 s light message is queued only when the
            // light option is set.
            if (isDeviceActive(index))
                return false;
            if (props.isMobileDisconnection() && props.isCubeMobileDisconnection()) {
                tryAcquireSlot(currentVolume, hasPermission);
                alarmControllers[index].restartAlarm(props.getMobileAlarmSrc(), props.isMobileNotification(),
                        props.isMobileVibrator(), hasPermission, props.isMobileLight());
                notifyAlarmState(index, mode, deviceManagers[index]);
                handler.removeMessages(52 + index);
                handler.sendEmptyMessageDelayed(52 + index, 30 * 1000);
                handler.removeMessages(300 + index);
                if (props.isMobileLight()) {
                    Message msg = Message.obtain();
                    msg.what = 300 + index;
                    msg.obj = true;
                    handler.sendMessageDelayed(msg, 6000);
                }
            }

        } else if (mode == AlarmNotifier.MODE_TRIPLE) {
            tryAcquireSlot(currentVolume, hasPermission);
            alarmControllers[index].startAlarm(props.getMobileAlarmSrc(), true, true, hasPermission, true);
            handler.removeMessages(52 + index);
            handler.sendEmptyMessageDelayed(52 + index, 30 * 1000);

            handler.removeMessages(300 + index);
            Message msg = Message.obtain();
            msg.what = 300 + index;
            msg.obj = true;
            handler.sendMessageDelayed(msg, 6000);

            deviceManagers[index].setLastDisconnectTime(System
                    .currentTimeMillis());
        }
        // Runs for every mode that passed the early checks, including a MODE_SINGLE call that
        // chose not to ring.
        sendFinButtonState(index);
        return true;
    }

    private boolean isRingtoneVolumeFlagSet() {
        SharedPreferences _sp = getSharedPreferences("szeureka_bleinstall", 0);
        boolean value = _sp.getBoolean("ringtonevolumeFlag", false);
        return value;
    }

    /**
     * Returns -1 when no volume was ever stored.
     */
    private int getRingtoneVolume() {
        SharedPreferences _sp = getSharedPreferences("szeureka_bleinstall", 0);
        int value = _sp.getInt("ringtonevolume", -1);
        return value;
    }

    private UserMode userMode = UserMode.USER_IDLE;
    private final Object signMutex = new Object();

    /**
     * The email goes in the query string, and the password and phone details go in the request
     * body.
     */
    private void signIn(String email, String psw) {
        AccountBean accountBean = new AccountBean();
        accountBean.setEmail(email);
        accountBean.setPassword(psw);
        accountBean.setPhoneName(MyApplication.getBluetoothName());
        accountBean.setPhoneIdentifier(MyApplication.getDeviceId());
        accountBean.setLang(MyApplication.getLanguageCode());
        String url = "api/auth/signin?signinEmail=" + email;
        ApiClient.init();
        ApiClient.getService().signIn(url, accountBean).enqueue(loginCallback(psw));

    }

    private void fetchDevicesFromServer() {
        AppPrefs.setAutoLoginCount(context, 0);
        String url = "api/devices?emailID=" + AppPrefs.getEmail(context);
    }

    /**
     * Keeps the in-memory map and the persisted list in step. The "EMAIL" and "MAC" suffixes keep
     * both kinds of key apart in the same store.
     */
    private void removeEmailEntry(String email) {
        cachedListMap.remove(email);
        PrefsHelper.clearStringList(context, email + "EMAIL");
    }

    private void removeMacEntry(String mac) {
        addressToGroups.remove(mac);
        PrefsHelper.clearStringList(context, mac + "MAC");
    }

    /**
     * -2 means no usable active device. The field itself is reset, so later reads see -2 until it
     * is set again.
     */
    public int checkActiveDevice() {
        if (activeDeviceIndex < getDeviceCount() && activeDeviceIndex >= 0) {
            if (!deviceManagers[activeDeviceIndex].isConnectionActive())
                activeDeviceIndex = -2;
            return activeDeviceIndex;
        }
        activeDeviceIndex = -2;
        return activeDeviceIndex;
    }

    /**
     * Returns -11 when the device list is missing, the address is not in it, or the entry has no
     * id. Dia_002 maps to "Pro", Dia_003 to "Shadow", and every other model to "CUBE". The raw
     * model is sent as hardware.
     */
    private int updateDeviceType(int index) {
        final String oldAddress = deviceManagers[index].getAddress();
        if (deviceList == null)
            return -11;

        int ab = indexOfDevice(oldAddress);
        if (ab < 0)
            return -11;
        final String deviceId = deviceList.get(ab).getDeviceId();
        if (deviceId == null)
            return -11;
        String url = "api/devices/" + deviceId + "/type";
        BoundDevice body = new BoundDevice();
        if ("Dia_002".equals(deviceManagers[index].getModel()))
            body.setType("Pro");
        else if ("Dia_003".equals(deviceManagers[index].getModel()))
            body.setType("Shadow");
        else
            body.setType("CUBE");
        body.setHardware(deviceManagers[index].getModel());
        ApiClient.init();
        ApiClient.getService().updateDeviceType(url, body).enqueue(createTypeChangeCallback(index));
        return 0;
    }

    /**
     * The index refers to the device list, not the manager array. On success the entry is marked
     * "lost" and an event carrying the index is posted. Failures are ignored.
     */
    private Callback<ResponseBody> createDeviceInfoCallback(final int index) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Message msg = Message.obtain();
                    deviceList.get(index).setStatus("lost");
                    BleSession session = new BleSession();
                    session.setFirmwareVersion("request get one device info");
                    session.setStatus(index);
                    EventBus.getDefault().post(session);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        };
    }

    /**
     * Allows one notification per device per 2 seconds. The stamp moves only when the call is
     * allowed. With the last stamp at 10000 ms, a call at 11500 is refused and one at 12000 is
     * allowed and stamps 12000. handleAlarmMode writes the same timestamp.
     */
    private boolean canNotifyDevice(int index) {
        boolean result = true;
        long currTime = System.currentTimeMillis();
        String s = "NetMainActivity currTime: " + currTime + " " + (deviceManagers[index]
                .getLastDisconnectTime() + 2000);
        boolean flag = currTime >= deviceManagers[index]
                .getLastDisconnectTime() + 2000;
        if (flag) {
            deviceManagers[index].setLastDisconnectTime(currTime);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The value is stored only after the body was read. An IOException leaves the stored
     * preference unchanged.
     */
    private Callback<ResponseBody> createUpdateEmailCallback(final String emailAddress) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = "";
                    try {
                        result = response.body().string();
                        result = "Command14_PostUpdateEmailPassword onSuccess" + result;
                        ToastHelper.show(context, R.string.change_password_success);

                        AppPrefs.setPassword(context, emailAddress);
                    } catch (IOException e) {
                        result = "";
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        };
    }

    /**
     * Builds the version from the model's major digit and the scan state, padding single digits
     * with a zero. For Dia_002, state 5 gives "3.05" and state 12 gives "3.12". It returns "" when
     * the slot is unknown or not connected, the state is out of range, or the model is not listed.
     */
    public String getFirmwareVersion(String oldAddress) {
        String model;
        model = "";
        final int index = getDeviceIndexByMac(oldAddress);
        String version = model + "";

        if (index < 0 || index >= getDeviceCount()) {
            return version;
        }
        if (!deviceManagers[index].isConnected()) {
            version = model + "";
            return version;
        }
        String nModel = deviceManagers[index].getModel();
        if ("Nor_001".equalsIgnoreCase(nModel)) {
            // Nor_001 accepts state 0 and has no two-digit branch, so state 0 gives "1.00". The
            // other models treat 0 as no version.
            if (deviceManagers[index].getScanState() < 0) {
                version = model + "";
            } else {
                version = model + "1.0" + deviceManagers[index].getScanState();
            }
        } else if ("Dia_001".equalsIgnoreCase(nModel)
                || "Dialog Semi".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "2.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "2." + deviceManagers[index].getScanState();
                }
            }
        } else if ("Dia_002".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "3.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "3." + deviceManagers[index].getScanState();
                }
            }
        } else if ("Dia_003".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "1.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "1." + deviceManagers[index].getScanState();
                }
            }
        } else if ("585 rtrivr2".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "2.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "2." + deviceManagers[index].getScanState();
                }
            }
        } else if ("Da580 bga".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "2.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "2." + deviceManagers[index].getScanState();
                }
            }
        } else if ("cube pro-531".equalsIgnoreCase(nModel)
                || "R651-531".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "4.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "4." + deviceManagers[index].getScanState();
                }
            }
        } else if ("R8011-531".equalsIgnoreCase(nModel)) {
            if (deviceManagers[index].getScanState() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getScanState() < 10) {
                    version = model + "1.0" + deviceManagers[index].getScanState();
                } else {
                    version = model + "1." + deviceManagers[index].getScanState();
                }
            }
        }
        return version;
    }

    /**
     * Stored in seconds, so 1700000123456 ms becomes 1700000123.
     */
    private void updateLastTimestamp(int index) {
        if (index < getDeviceCount() && index >= 0)
            deviceManagers[index].setLastReportSeconds(System
                    .currentTimeMillis() / 1000L);
    }

    private Callback<ResponseBody> createTypeChangeCallback(final int index) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    BleSession session = new BleSession();
                    session.setStatus(index);
                    session.setFirmwareVersion("result change net device type");
                    EventBus.getDefault().post(session);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        };
    }

    /**
     * True for API 26 and later regardless of brand.
     */
    private boolean isOreoOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String brandName = Build.BRAND.toLowerCase();
            return true;
        }
        return false;
    }

    /**
     * This is a local broadcast, so only receivers in this process get the slot index and battery
     * value.
     */
    private void sendBatteryBroadcast(int index) {
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL");
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);
        intent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_BATT_VALUE", deviceManagers[index].getBattery());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The MAC is sent both in the query string and in the body.
     */
    private void queryBinding(String oldAddress, String model) {
        BoundDevice body = new BoundDevice();
        body.setMac(oldAddress);
        String url = "api/status/queryBinding?mac=" + oldAddress + "&hardware="
                + model;
        ApiClient.init();
        ApiClient.getService().queryBinding(url, body).enqueue(createBoundStateCallback
                (oldAddress));
    }

    /**
     * Checks bounds against the array directly, so the array must already be set.
     */
    private void setDeviceEnabled(int index, boolean flag) {
        if (index < 0 || index >= deviceManagers.length)
            return;
        deviceManagers[index].setEnabled(flag);
    }

    public void setDeviceLocked(int index, boolean flag) {
        if (index < getDeviceCount() && index >= 0)
            deviceManagers[index].setLocked(flag);
    }

    /**
     * Starts a reconnect on the manager keyed by this slot's address. It does nothing when no
     * manager is registered.
     */
    private void stopManager(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleManagerCallbacks> manager = managers.get(address);
        if (manager != null) {
            manager.startReconnect();
        }
    }

    /**
     * Each device is cleaned up first, then the shared timers, alarm and notifications.
     */
    public void stopAll() {
        for (int i = 0; i < alarmControllers.length; i++) {
            cleanupDevice(i);
        }
        clearNotifications();
    }

    /**
     * An exact match, ignoring case, returns its slot. Otherwise the first slot whose connection
     * is inactive is returned offset by the device count, so every "index < getDeviceCount()"
     * check treats it as not found. With 6 managers and slot 2 inactive, an unknown address gives
     * 8. It returns -1 for null or empty input, or when no slot is inactive.
     */
    public int getDeviceIndexByMac(String oldAddress) {
        if (oldAddress == null || oldAddress.equals(""))
            return -1;
        for (int i = 0; i < getDeviceCount(); i++) {
            if (oldAddress.equalsIgnoreCase(deviceManagers[i].getAddress()))
                return i;
        }

        for (int i = 0; i < getDeviceCount(); i++) {
            if (!deviceManagers[i].isConnectionActive())
                return i + getDeviceCount();
        }
        return -1;
    }

    /**
     * The index is not bounds-checked. A reconnect follows only when a manager is registered for
     * that exact address string.
     */
    public void disconnectDevice(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleManagerCallbacks> manager = managers.get(address);
        if (manager != null) {
            manager.disconnect();
            reconnectDevice(index);
        }

    }

    /**
     * Returns null for unknown addresses, free-slot results and inactive slots alike.
     */
    public BleDeviceManager getDeviceByMac(String oldAddress) {
        final int index = getDeviceIndexByMac(oldAddress);
        if (index < getDeviceCount() && index >= 0) {
            if (!deviceManagers[index].isConnectionActive())
                return null;
            return deviceManagers[index];
        }
        return null;
    }

    /**
     * Keyed by the exact address string each device manager reports.
     */
    private HashMap<String, BleManager<BleManagerCallbacks>> managers;

    /**
     * The static flag is set before disposing, so anything that checks it during teardown already
     * sees the stop request.
     */
    public static void stopService() {
        stopRequested = true;
        if (serviceDisposable != null)
            serviceDisposable.dispose();
        AbsWorkService.a();
    }

    /**
     * Writes only when the limit check passes. It uses commit, so the write is synchronous.
     */
    private void markKillAppEmail(String emailAddress) {
        if (!checkKillAppLimit(emailAddress))
            return;
        SharedPreferences _sp = getSharedPreferences("szeureka_bleinstall",
                0);
        SharedPreferences.Editor edit = _sp.edit();
        edit.putBoolean("szeureka_killappemail", true);
        boolean commit = edit.commit();
    }

    /**
     * The flag is written true on every call, so any later call that finds it still set increments
     * the stored count. For example, a count of 2 with the flag set becomes 3. The write uses
     * apply, so it is asynchronous.
     */
    private void countServiceKill(String emailAddress) {
        SharedPreferences _sp = getSharedPreferences("szeureka_bleinstall", 0);
        boolean isKill = _sp.getBoolean("szeureka_service_kill_flag", false);

        serviceKillCount = _sp.getInt("szeureka_service_kill", 0);
        SharedPreferences.Editor edit = _sp.edit();
        if (isKill) {
            serviceKillCount++;
            edit.putInt("szeureka_service_kill", serviceKillCount);
            if (emailAddress != null && !"".equals(emailAddress))
                recordEmailReport(emailAddress);

            String s = "getLocalServiceKillCount  1 : " + serviceKillCount;

        }
        edit.putBoolean("szeureka_service_kill_flag", true);

        edit.apply();

        String s = "getLocalServiceKillCount: " + serviceKillCount;
    }

    private boolean isAlarmEnabled(int index, int mode) {
        return alarmControllers[index].applyFlashAction(mode);
    }

    /**
     * The notification is keyed by slot index. Dismissing it sends a one-shot broadcast carrying
     * the index as both type and cancel id.
     */
    private void showAlarmNotification(int index) {
        String text = getResources().getString(R.string.notify_lost);
        NotificationHelper helper = new NotificationHelper(context,
                index + "", text);
        helper.buildNotification(R.string.app_name_change, 2131690058, 2);
        Intent aIntent = new Intent();
        aIntent.setClass(this, GoogleMapActivity.class);
        PendingIntent contentInte = PendingIntent.getActivity(this, 0, aIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        helper.getBuilder().setContentIntent(contentInte);

        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("phonealarm_notification_cancelled");
        intent.putExtra("type", index);
        intent.putExtra("cancel_id", index);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        helper.getBuilder().setDeleteIntent(cancelIntent);
        helper.getBuilder()
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(getResources().getString(R.string.app_name_change))
                .setContentText(text)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.small_logo)).setAutoCancel(true);
        helper.show(index);
    }

    /**
     * Static and public, so changing it affects every instance.
     */
    public static int maxConnections = 6;
    private int pendingCount;
    private boolean waiting = false;
    private AlarmNotifier allDeviceVolume;
    private NotificationManager notificationManager;
    private Queue<BluetoothDevice> connectQueue;
    private boolean hasNextConnect = false;
    private List<Integer> pendingIndexes;
    private Timer alarmTimer;
    private int connectCount;
    private int disconnectCount = 0;
    private BluetoothDevice pendingDevice;

}
