package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.PlayServicesChecker;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.BoundStateResponse;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.DeviceLocation;
import com.valrolio.rtrivr2.util.bean.EmailRequest;
import com.valrolio.rtrivr2.util.bean.LocationUpdateRequest;
import com.valrolio.rtrivr2.util.bean.UserInfo;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BleProfileService extends AbsWorkService implements BleCallback {

    public static boolean serviceRunning;

    private BluetoothLeScanner leScanner;
    private ScanResultCallback scanCallback;
    private boolean addingDevice;
    private BluetoothDevice connectingDevice;
    private Map<String, List<String>> addressGroups;
    private String pendingAddress;
    private LocationManager locationManager;
    private UserInfo userInfo;
    private List<DeviceInfoBean> deviceList;
    private LostRecordData lostRecord;
    private Context context;
    private Timer timer;
    private int retryCount;
    private int retryCount2;
    private boolean connectPending;
    private BleDeviceManager[] deviceManagers;
    private Timer scanTimer;
    private LocationState[] deviceStates;
    private AlarmNotifier alarmController;
    private AlarmNotifier[] alarmControllers;
    private SensorManager sensorManager;
    /**
     * Addresses already queued for connection; enqueueConnect uses this list to reject duplicates.
     */
    private List<String> connectedAddresses;
    private Queue<BluetoothDevice> disconnectQueue;
    private Queue<BluetoothDevice> connectQueue;

    private boolean scanning;
    private int retryCount3;
    private final Handler handler = new ServiceHandler(
            BleProfileService.this);
    /**
     * While true, startScan refuses to start.
     */
    private boolean scanBlocked = false;
    private final IBinder binder = new LocalBinder();
    /**
     * Set to USER_ID on a successful login and back to USER_IDLE on logout.
     */
    private UserMode userMode = UserMode.USER_IDLE;
    private long lastEventTime = 0L;
    private int eventCount = 0;
    private boolean started = false;

    /**
     * 用户登录状态
     */
    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }

    /**
     * Sends at most once per time the preference flag is set: the flag is cleared and committed
     * before the request is queued. userInfo must already be set, because its email fills the
     * EMAIL placeholder in both title and body.
     */
    private void sendErrorEmail() {
        SharedPreferences settings = this
                .getSharedPreferences("szeureka_bleinstall",
                        MODE_PRIVATE);
        String isremail = "szeureka_killappemail";
        boolean email = settings.getBoolean(isremail, false);
        if (email) {
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(isremail, false);
            // commit() writes synchronously, so a second call made right after this one already
            // reads false and sends nothing.
            editor.commit();
            String body = BleProfileService.this
                    .getString(2131689681);
            String title = BleProfileService.this
                    .getString(2131689683);
            body = body.replace("EMAIL", userInfo.getEmail());
            title = title.replace("EMAIL", userInfo.getEmail());
            // "MAX" becomes bold 15 and a line break is appended; for example "limit MAX" becomes
            // "limit <b>15</b><br>".
            body = body.replace("MAX", "<b>" + 15 + "</b>") + "<br>";

            body += "phoneModel:<b>" + getPhoneModel() + "</b><br>";
            body += "Android:<b>" + Build.VERSION.RELEASE + "</b><br>";
            body += "version:<b>" + getAppVersionInfo() + "</b><br>";
            body += "lang:<b>" + getCountryCode() + "</b><br>";
            // 手机的蓝牙名称
            body += "phoneName:<b>" + MyApplication.getBluetoothName()
                    + "</b><br>";
            EmailRequest request = new EmailRequest();
            request.setContent(body);
            request.setTitle(title);

            // 发送邮件后,自动登录计数清0
            AppPrefs.setAutoLoginCount(context, 0);

            ApiClient.init();
            ApiClient.getService()
                    .sendEmailToAdmin("/api/sendEmailToAdmin?app=stop",
                            request)
                    .enqueue(createNoopCallback());
        }
    }

    /**
     * Returns true only when this call launched a new scan. It returns false when Bluetooth is off
     * (and stops any running scan), when scanning is blocked, or when a scan is already running.
     * The scanner and callback are created once and reused, so a later stop can pass the same
     * callback instance.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean startScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (leScanner == null) {
                leScanner = MyApplication.getBluetoothAdapter().getBluetoothLeScanner();
            }
            if (scanCallback == null) {
                scanCallback = new ScanResultCallback();
            }
        }

        if (!MyApplication.isBluetoothEnabled()) {
            if (scanning)
                stopScan();
            return false;
        }

        if (scanBlocked) {
            return false;
        }

        if (scanning)
            return false;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    MyApplication.getBluetoothAdapter().startLeScan(leScanCallback);
                } else {
                    // The scan mode is fixed when the scan starts: low latency while adding a
                    // device, balanced otherwise. Changing addingDevice during a scan takes effect
                    // only at the next start.
                    if (addingDevice) {
                        ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                        // No filters are passed, so every advertising device is reported, and any
                        // selection happens in handleScanResult.
                        leScanner.startScan(null, settings, scanCallback);
                    } else {
                        ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                        leScanner.startScan(null, settings, scanCallback);
                    }
                }
            }
        });
        // The flag is set before the background task has actually started scanning, so a second
        // call right after this one returns false instead of starting a duplicate scan.
        scanning = true;
        return true;
    }

    /**
     * Local state is cleared first and the sign-out request goes last; its result is ignored.
     */
    private void logout(String gotUserName) {
        AppPrefs.setAutoLoginCount(context, 0);
        LoginManager.getInstance().logOut();// 退出FB
        AppPrefs.setEmailVerified(context, false);
        for (int i = 0; i < getDeviceCount(); i++) {
            // Automatic start is cleared before each device is removed. Each device is removed
            // through both removal paths by its manager index.
            started = false;
            removeDevice2(deviceManagers[i].getIndex());
            removeDevice(deviceManagers[i].getIndex());
        }
        MyApplication.scanning = false;
        setUserInfo(null);
        userMode = UserMode.USER_IDLE;
        AppPrefs.setGuestMode(context, false);
        AppPrefs.setPassword(context, "");
        // This event carries an empty name and the address "logout result" as a marker for
        // subscribers.
        BleDevice ble = new BleDevice("");
        ble.setAddress("logout result");
        ble.setRssi(0);
        EventBus.getDefault().post(ble);

        String gotEmail = "fbEmail=" + gotUserName;
        String uri = "api/auth/signout" + "?" + gotEmail;
        ApiClient.init();
        ApiClient.getService()
                .signOut(uri)
                .enqueue(createNoopCallback());
    }

    /**
     * Returns "" for null or empty input, and the input unchanged otherwise.
     */
    private String nullToEmpty(String s) {
        if (null == s || "".equals(s))
            return "";
        return s;
    }

    private Boolean alwaysValid(String s) {
        return true;
    }

    /**
     * Joins brand and model with a space; brand "b" and model "m" give "b m". Returns "" if either
     * is null.
     */
    private String getPhoneModel() {
        String s1 = android.os.Build.BRAND;
        String s2 = android.os.Build.MODEL;
        if (s1 != null && s2 != null) {
            return s1 + " " + s2;
        }
        return "";
    }


    /**
     * Used before API 21; it forwards to the same handler as the newer callback, so both scan
     * paths share one code path.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    /**
     * api21
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScanResultCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            byte[] scanRecord = result.getScanRecord().getBytes();
            handleScanResult(device, rssi, scanRecord);
        }
    }

    private void handleDisconnect(final String address, int state) {
        final int index = getDeviceIndexByMac(address);

        if (index != -1 && getDeviceCount() < getDeviceCount()) {
            if (state == 2) {
                setDeviceConnected(index, false);
            }
        }

    }

    /**
     * Returns false for a null device or address, for the device currently connecting, or for an
     * address already recorded. Otherwise the address is recorded and the device queued.
     */
    private boolean enqueueConnect(BluetoothDevice device) {
        if (device != null && device.getAddress() != null) {
            BluetoothDevice current = connectingDevice;
            if (current != null && current.getAddress() != null
                    && device.getAddress().equals(connectingDevice.getAddress())) {
                return false;
            }
            if (connectedAddresses.contains(device.getAddress())) {
                return false;
            }
            // The address is recorded at queue time, so the same device cannot be queued twice
            // until its address is removed from this list.
            connectedAddresses.add(device.getAddress());
            connectQueue.add(device);
            String log = "enConnectQueue true....." + device.getAddress();
            return true;
        }
        return false;
    }

    /**
     * Returns -1 without network, -11 for an unknown category or a device with no server id, and 0
     * once the request is queued; the result arrives in the callback. The category must equal one
     * of these strings in the current locale.
     */
    private int requestCategoryUpdate(String deviceIdentifier, final String gotCategory) {
        if (!NetworkUtil.isNetworkAvailable(context))
            return -1;

        List<String> categoryListFromAPI = new ArrayList<String>();
        categoryListFromAPI.add(context.getString(2131689607));
        categoryListFromAPI.add(context.getString(2131689588));
        categoryListFromAPI.add(context.getString(2131689589));
        categoryListFromAPI.add(context.getString(2131689590));
        categoryListFromAPI.add(context.getString(2131689592));
        categoryListFromAPI.add(context.getString(2131689591));
        categoryListFromAPI.add(context.getString(2131689593));
        categoryListFromAPI.add(context.getString(2131689594));
        categoryListFromAPI.add(context.getString(2131689595));
        categoryListFromAPI.add(context.getString(2131689596));
        categoryListFromAPI.add(context.getString(2131689597));
        categoryListFromAPI.add(context.getString(2131689598));
        categoryListFromAPI.add(context.getString(2131689599));
        categoryListFromAPI.add(context.getString(2131689600));
        categoryListFromAPI.add(context.getString(2131689601));
        categoryListFromAPI.add(context.getString(2131689602));
        categoryListFromAPI.add(context.getString(2131689603));
        categoryListFromAPI.add(context.getString(2131689604));
        categoryListFromAPI.add(context.getString(2131689605));

        if (gotCategory != null && categoryListFromAPI.contains(gotCategory)) {
            // ok!
        } else {
            return -11;
        }

        int index = indexOfDevice(deviceIdentifier);
        if (deviceList == null || index < 0 || deviceList.get(index) == null || deviceList.get(index).getDeviceId() == null)
            return -11;

        int apiIndex = index;
        // A device id of 42 gives "api/devices/42/category".
        String uri = "api/devices/" + deviceList.get(apiIndex).getDeviceId() + "/category";
        BoundDevice device = new BoundDevice();
        device.setCategory(gotCategory);

        ApiClient.init();
        ApiClient.getService()
                .updateCategory(uri, device)
                .enqueue(createCategoryCallback(apiIndex, deviceIdentifier, gotCategory));
        return 0;

    }

    /**
     * Returns silently without Play services or without a token. Otherwise it resets the
     * auto-login count and reports the token together with the Bluetooth, location and storage
     * permission state.
     */
    private void uploadFcmToken() {
        if (!PlayServicesChecker.isAvailable(this)) {
            // 此手机无gms权限
            return;
        }
        if (FirebaseInstanceId.getInstance() == null) {
            // 此手机无gms权限
            return;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            // 此手机无gms权限
            return;
        }

        AppPrefs.setAutoLoginCount(context, 0);

        AccountBean bean = new AccountBean();
        bean.setFcmToken(token);
        bean.setBluetoothEnabled(MyApplication.getBluetoothAdapter().isEnabled());
        bean.setLocationPermission(PermissionHelper.hasLocationPermission(context));
        bean.setStoragePermission(PermissionHelper.hasStoragePermission(context));
        ApiClient.init();
        ApiClient.getService()
                .reportFcmToken(bean)
                .enqueue(reportLocationsCallback());
    }

    private void uploadDeviceId() {
        AccountBean dev = new AccountBean();
        dev.setDeviceId(clearStaleDevices());

        ApiClient.init();
        ApiClient.getService()
                .updateDeviceId(dev)
                .enqueue(createNoopCallback());
    }

    /**
     * The device must be non-null.
     */
    public int getDeviceIndex(BluetoothDevice device) {
        return getDeviceIndexByMac(device.getAddress());
    }

    /**
     * An unknown address or an index out of range gives 5.
     */
    public int getDeviceSignal(String deviceIdentifier) {
        int index = getDeviceIndexByMac(deviceIdentifier);
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getSignalLevel();
        }
        return 5;
    }

    /**
     * An index out of range gives 0.
     */
    public int getDeviceState(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getState();
        }
        return 0;
    }

    /**
     * Maps the server's bound state to a session event for the address: 0 for unbound, 0xff (255)
     * for bound, and -1 for an empty body, a missing or unrecognised state, or a network failure.
     * A non-successful HTTP response posts nothing.
     */
    private Callback<BoundStateResponse> createBoundStateCallback(final String gotAddress) {
        return new Callback<BoundStateResponse>() {
            @Override
            public void onResponse(Call<BoundStateResponse> call, Response<BoundStateResponse> response) {
                if (response.isSuccessful()) {
                    BoundStateResponse b = response.body();
                    if (b == null || b.getState() == null) {
                        BleSession session = new BleSession();
                        session.setAction("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setState(-1);
                        session.setAddress(gotAddress);
                        EventBus.getDefault().post(session);

                    } else if (b.getState().contains("unbound")) {
                        BleSession session = new BleSession();
                        session.setAction("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setState(0);
                        session.setAddress(gotAddress);
                        EventBus.getDefault().post(session);

                    } else if (b.getState().contains("bound")) {

                        BleSession session = new BleSession();
                        session.setAction("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setState(0xff);
                        session.setAddress(gotAddress);
                        EventBus.getDefault().post(session);

                    } else { // 没有响应(Unspecified)

                        BleSession session = new BleSession();
                        session.setAction("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setState(-1);
                        session.setAddress(gotAddress);
                        EventBus.getDefault().post(session);

                    }

                }
            }

            @Override
            public void onFailure(Call<BoundStateResponse> call, Throwable t) {
                BleSession session = new BleSession();
                session.setAction("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                session.setState(-1);
                session.setAddress(gotAddress);
                EventBus.getDefault().post(session);

            }
        };
    }

    /**
     * On success, status 0 marks the email verified and fetches devices, -101 posts a message, and
     * -100 posts a message and then rejects the login. The FCM token and background-run events are
     * posted for every successful response.
     */
    private Callback<UserInfo> createAutoLoginCallback() {
        return new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    int status = checkAccountStatus();
                    if (status == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        BleDevice ble = new BleDevice("");
                        ble.setAddress("request get devices list");
                        EventBus.getDefault().post(ble);
                        requestDevices();
                    } else if (status == -101) {
                        BleDevice ble = new BleDevice(getString(2131690503));
                        ble.setAddress("get auto log in");
                        ble.setRssi(0);
                        EventBus.getDefault().post(ble);
                    } else if (status == -100) {
                        BleDevice ble = new BleDevice(getString(2131690112));
                        ble.setAddress("get auto log in");
                        ble.setRssi(0);
                        EventBus.getDefault().post(ble);
                        handleLoginRejected();
                    }
                    BleSession tokenSession = new BleSession();
                    tokenSession.setAction("request report fcm token");
                    EventBus.getDefault().post(tokenSession);
                    BleSession runSession = new BleSession();
                    runSession.setAction("rtrivr2 request report background run");
                    EventBus.getDefault().post(runSession);
                    // Runs after setUserInfo above, because sendErrorEmail reads the user's email
                    // from userInfo.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000L);
                    // The count is raised now, but the delayed sendErrorEmail may reset it to 0 a
                    // second later, so after a successful auto login with the email flag set the
                    // stored count ends at 0.
                    int count = AppPrefs.getAutoLoginCount(context);
                    AppPrefs.setAutoLoginCount(context, count + 1);
                } else if (response.errorBody() != null) {
                    handleAuthError(parseErrorBody(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
            }
        };
    }

    /**
     * Same flow as auto login, except status 0 also clears the stored password and the auto-login
     * count is not increased.
     */
    private Callback<UserInfo> createLoginCallback() {
        return new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    int status = checkAccountStatus();
                    if (status == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        AppPrefs.setPassword(context, "");
                        BleDevice ble = new BleDevice("");
                        ble.setAddress("request get devices list");
                        EventBus.getDefault().post(ble);
                        requestDevices();
                    } else if (status == -101) {
                        BleDevice ble = new BleDevice(getString(2131690503));
                        ble.setAddress("get auto log in");
                        ble.setRssi(0);
                        EventBus.getDefault().post(ble);
                    } else if (status == -100) {
                        BleDevice ble = new BleDevice(getString(2131690112));
                        ble.setAddress("get auto log in");
                        ble.setRssi(0);
                        EventBus.getDefault().post(ble);
                        handleLoginRejected();
                    }
                    BleSession tokenSession = new BleSession();
                    tokenSession.setAction("request report fcm token");
                    EventBus.getDefault().post(tokenSession);
                    BleSession runSession = new BleSession();
                    runSession.setAction("rtrivr2 request report background run");
                    EventBus.getDefault().post(runSession);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000L);
                } else if (response.errorBody() != null) {
                    handleAuthError(parseErrorBody(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
            }
        };
    }

    /**
     * 帐号或密码无效时,清除登录信息并通知退出
     */
    private void handleAuthError(String error) {
        // Matching is a case-insensitive substring test. Any other error text leaves the stored
        // login state untouched.
        if (error.toLowerCase().contains("Invalid password".toLowerCase())
                || error.toLowerCase().contains("Invalid username".toLowerCase())
                || error.toLowerCase().contains("Invalid username or password".toLowerCase())
                || error.toLowerCase().contains("User is not authorized".toLowerCase())) {
            AppPrefs.setGuestMode(context, false);
            setUserInfo(null);
            AppPrefs.setPassword(context, "");
            AppPrefs.setEmailVerified(context, false);
            BleDevice ble = new BleDevice("");
            ble.setAddress("request email logout");
            EventBus.getDefault().post(ble);
        }
    }

    /**
     * Sent through the local broadcast manager, so only receivers inside this app get it.
     */
    private void broadcastRssi(int index, int rssi) {
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE");
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);
        intent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_RSSI_VALUE", rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The request code must be the one used when the alert was added, so the intent matches.
     */
    private void removeProximityAlert(int requestCode) {
        Intent intent = new Intent("com.valrolio.rtrivr2.service.ProximityAlert");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        locationManager.removeProximityAlert(broadcast);
    }

    /**
     * No bounds check, so the index must be a valid manager index. The manager is switched to mode
     * 1 before the device is removed.
     */
    private void setDeviceValue(int index, int value) {
        deviceManagers[index].setValue(value);
        deviceManagers[index].setMode(1);
        removeDevice(index);
    }

    private void setDeviceEnabled(int index, boolean value) {
        deviceManagers[index].setEnabled(value);
    }

    public void renameDeviceByData(BleConnStateData data, String name) {
        renameDevice(getDeviceIndexByMac(data.getAddress()), name);
    }

    /**
     * Indexes outside the manager range are ignored. The in-memory settings change at once, and
     * the database write runs on its own thread, opening and closing the database around the
     * single save.
     */
    public void saveDeviceSettings(int index, final DeviceSettingsRecord record) {
        if (index < getDeviceCount() && index >= 0) {
            deviceManagers[index].setSettings(record);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceDatabase.getInstance().open();
                    DeviceDatabase.getInstance().save(record);
                    DeviceDatabase.getInstance().close();
                }
            }).start();
        }
    }

    /**
     * Reports a location only for devices in state 4 or currently connected. State 4 becomes state
     * 1 and connected; a connected device becomes state 0, unpaired and disconnected. Both take
     * the lost record's position and the current date.
     */
    private void reportLocations() {
        if (deviceList == null || deviceList.size() == 0)
            return;
        List<DeviceLocation> locationList = new ArrayList<DeviceLocation>();

        for (int i = 0; i < deviceList.size(); i++) {
            int index = getDeviceIndexByMac(deviceList.get(i).getMac());
            if (index < 0 || index >= getDeviceCount()) {
                continue;
            }
            // State 4 is tested first, so a device in state 4 takes this branch even if it is also
            // connected.
            if (deviceManagers[index].getState() == 4) {
                deviceList.get(i).setStatus("normal");
                deviceList.get(i).setConnected(true);
                deviceManagers[index].setState(1);
                // lostRecord must be set whenever any listed device qualifies.
                deviceManagers[index].setLostAddress(lostRecord.getLostAddress());
                DeviceLocation location = new DeviceLocation();
                location.setMac(deviceList.get(i).getMac());
                location.setLongitude(lostRecord.getLongitude());
                location.setLatitude(lostRecord.getLatitude());
                location.setAddress(lostRecord.getAddress());
                location.setPositionDate(AppPrefs.getCurrentDate());
                locationList.add(location);
                // The cached location is updated only when the device already has one; none is
                // created here.
                if (deviceList.get(i).getLocation() != null) {
                    deviceList.get(i).getLocation().setLongitude(location.getLongitude());
                    deviceList.get(i).getLocation().setLatitude(location.getLatitude());
                    deviceList.get(i).getLocation().setAddress(location.getAddress());
                    deviceList.get(i).getLocation().setPositionDate(location.getPositionDate());
                }
            } else if (deviceManagers[index].isConnected()) {
                deviceList.get(i).setConnected(false);
                deviceManagers[index].setState(0);
                deviceManagers[index].setPaired(false);
                deviceManagers[index].setLostAddress(lostRecord.getLostAddress());
                deviceList.get(i).setStatus("normal");
                DeviceLocation location = new DeviceLocation();
                location.setMac(deviceList.get(i).getMac());
                location.setLongitude(lostRecord.getLongitude());
                location.setLatitude(lostRecord.getLatitude());
                location.setAddress(lostRecord.getAddress());
                location.setPositionDate(AppPrefs.getCurrentDate());
                locationList.add(location);
                if (deviceList.get(i).getLocation() != null) {
                    deviceList.get(i).getLocation().setLongitude(location.getLongitude());
                    deviceList.get(i).getLocation().setLatitude(location.getLatitude());
                    deviceList.get(i).getLocation().setAddress(location.getAddress());
                    deviceList.get(i).getLocation().setPositionDate(location.getPositionDate());
                }
            }
        }
        // Nothing is sent when no device qualified.
        if (locationList.size() == 0)
            return;

        LocationUpdateRequest req = new LocationUpdateRequest();
        req.setLocations(locationList);

        ApiClient.init();
        ApiClient.getService()
                .postLocationUpdate("api/location/update?current=address", req)
                .enqueue(createNoopCallback());
    }

    public boolean isDeviceReady2(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].isReconnecting();
        } else {
            return false;
        }
    }

}
