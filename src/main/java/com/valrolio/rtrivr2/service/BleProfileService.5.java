package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.VolumeSetting;
import com.valrolio.rtrivr2.permission.PermissionUtil;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.ToastHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.ValueBean;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import okhttp3.b0;

import retrofit2.d_2;

public class BleProfileService extends AbsWorkService implements BleCallback {
    private int attempts = 0;

    private String lastAddress = "";

    private String connectingAddress = null;

    enum UserMode { USER_IDLE, USER_NO_ID, USER_ID }
    private UserMode userMode = UserMode.USER_IDLE;

    private int retryCount;

    private final Object lock = new Object();
    private DeviceConfig userInfo;
    private boolean busy = false;
    private boolean initialized = false;

    private Timer scanTimer;
    private Timer timer;
    private int pendingCount;
    private BluetoothDevice pendingDevice;
    private Context context;

    private LocationManager locationManager;
    private boolean started2 = false;
    private boolean isNetworkEnabled = false;
    public static boolean serviceRunning = false;
    public static io.reactivex.disposables.b_2 serviceDisposable;
    private Location lastLocation;
    private int selectedIndex;
    private VolumeSetting allDeviceVolume;
    private BleDeviceManager[] deviceManagers;
    private Map<String, ValueBean> deviceLocationMap;
    private VolumeSetting[] alarmControllers;
    private List<DeviceInfoBean> deviceList;
    private Queue<BluetoothDevice> connectQueue;
    private boolean isRetrying = false;

    private SensorManager sensorManager;
    private long lastScanTime = 0;
    private final Queue<String> messageQueue = new LinkedList<>();

    private boolean activeFlag;
    private NotificationManager notificationManager;
    private String lastActiveAddress;
    private LocationState[] deviceStates;

    private boolean connectPending;
    private Timer reconnectTimer;
    private long lastTimestamp = 0;

    private List<Integer> pendingIndexes;
    private boolean isConnecting;
    private int retryCount3;
    private Queue<BluetoothDevice> disconnectQueue;
    private HashMap<String, BleManager<BleCallback>> managers;
    private Map<String, List<String>> cachedListMap;
    private Map<String, List<String>> addressToGroups;
    private ServiceMonitor serviceMonitor;
    private boolean started = false;
    private final Handler handler = new ServiceHandler(this);

    private d_2<DeviceConfig> loginCallback(final String password) {
        return new d_2<DeviceConfig>() {
            @Override
            public void a(retrofit2.b_2<DeviceConfig> call, retrofit2.l<DeviceConfig> response) {
                if (response.d()) {
                    setUserInfo(response.a());
                    userMode = UserMode.USER_ID;
                    int retCode = checkLoginStatus();
                    if (retCode == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        handler.sendEmptyMessageDelayed(10, 10);
                        stopLocationTimer();
                    } else if (retCode == -100) {
                        startLocationTimer();
                    }

                    AppPrefs.saveCredentials(context, userInfo.getEmail(), password);

                    BleDevice event1 = new BleDevice("");
                    event1.setAddress("login result");
                    event1.setRssi(0);
                    org.greenrobot.eventbus.c_2.c().a(event1);

                    BleSession session2 = new BleSession();
                    session2.setFirmwareVersion("request report fcm token");
                    org.greenrobot.eventbus.c_2.c().a(session2);

                    BleSession session3 = new BleSession();
                    session3.setFirmwareVersion("rtrivr2 request report background run");
                    org.greenrobot.eventbus.c_2.c().a(session3);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    if (response.c() != null) {
                        String message = parseErrorMessage(response.c());
                        int code = response.b();
                        if (code == 502) {
                            BleDevice event1 = new BleDevice(getString(2131689904));
                            event1.setAddress("login result");
                            event1.setRssi(104);
                            org.greenrobot.eventbus.c_2.c().a(event1);
                        } else {
                            if (message.toLowerCase().contains("Invalid username or password".toLowerCase())
                                    || message.toLowerCase().contains("Invalid username".toLowerCase())
                                    || message.toLowerCase().contains("Invalid password".toLowerCase())) {
                                message = getResources().getString(R.string.error_password_error);
                            }
                            String s = "Command2_PostEmailLogIn Error: " + message;
                            BleDevice event = new BleDevice(message);
                            event.setAddress("login result");
                            event.setRssi(104);
                            org.greenrobot.eventbus.c_2.c().a(event);
                        }
                        String s = "Command2_PostEmailLogIn Error" + response.c().m() + " code: " + response.b();
                    }
                }
            }

            @Override
            public void a(retrofit2.b_2<DeviceConfig> call, Throwable t) {
                String s = "ERROR: " + t.getMessage();
                BleDevice event = new BleDevice(getString(2131689943));
                event.setAddress("login result");
                event.setRssi(104);
                org.greenrobot.eventbus.c_2.c().a(event);
            }
        };
    }

    private d_2<b0> forgotPasswordCallback() {
        return new d_2<b0>() {
            @Override
            public void a(retrofit2.b_2<b0> call, retrofit2.l<b0> response) {
                if (response.d()) {
                    ToastHelper.showShortToast(context, R.string.reset_successful);

                    Intent successIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                    successIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", 0);
                    a.e.a.a_2.a(context).a(successIntent);
                } else {
                    Intent errorIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                    errorIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", -1);
                    a.e.a.a_2.a(context).a(errorIntent);
                }
            }

            @Override
            public void a(retrofit2.b_2<b0> call, Throwable t) {
                Intent errorIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                errorIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", -1);
                a.e.a.a_2.a(context).a(errorIntent);
            }
        };
    }

    private String getConnectedAccount() {
        String account = "";
        String mobileAlarmSrc = "";
        int count = 0;

        for (int i = 0; i < getDeviceCount(); i++) {
            if (deviceManagers[i].isConnectionActive()) {
                DeviceSettingsRecord record = deviceManagers[i].getRecord();
                if (record != null && record.getMobileAlarmSrc() != null) {
                    mobileAlarmSrc = record.getMobileAlarmSrc();
                    count++;
                }
            }
        }

        if (count <= 1) {
            account = mobileAlarmSrc;
        }
        return account;
    }

    private boolean isRateLimited() {
        long currentTime = System.currentTimeMillis() / 1000;
        if (lastScanTime != 0 && (currentTime - lastScanTime) < 60 && lastLocation != null) {
            return true;
        }
        lastScanTime = currentTime;
        return false;
    }

    private void handleRetry() {
        isRetrying = false;
        attempts++;
        if (attempts <= 4) {
            isRetrying = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationRequester requester = new LocationRequester(context, getMainLooper());
                    requester.requestLocation();
                }
            }).start();
        } else {
            attempts = 0;
            lastScanTime = 0;
            for (int i = 0; i < getDeviceCount(); i++) {
                if (deviceManagers[i].isConnectionActive() && deviceManagers[i].isScanning()) {
                    deviceManagers[i].setScanning(false);
                    deviceManagers[i].setPaired(false);
                }
            }
            messageQueue.clear();
        }
    }

    private void setupApiClient() {
        ApiClient.init();
        ApiClient.getApi().getUserInfo().a(createLoginCallback2());
    }

    public int getWorstValue(int index) {
        int result = -200;
        if (index < getDeviceCount() && index >= 0) {
            result = deviceStates[index].worstValue;
        }
        return result;
    }

    boolean isLocationAvailable() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        initialized = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!initialized && !isNetworkEnabled) {
            busy = false;
        } else {
            busy = true;
        }
        return busy;
    }

    public void onDeviceSelected(String address) {
        int selectedIndex = getDeviceIndexByMac(address);
        if (selectedIndex >= 0 && selectedIndex < getDeviceCount()) {
            if (isSecondaryEnabled(selectedIndex)) {
                cleanupDevice(selectedIndex);
            } else {
                if (!deviceManagers[selectedIndex].isConnected()) {
                    return;
                }
                if (isAlarmEnabled(selectedIndex, VolumeSetting.ALARM_RING)) {
                    sendRingCommand(selectedIndex);
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = deviceManagers[selectedIndex].getAddress();
                    handler.sendMessage(msg);
                } else {
                    if (isDeviceReady3(selectedIndex)) {
                        disconnectDevice2(selectedIndex);
                    }
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = deviceManagers[selectedIndex].getAddress();
                    handler.sendMessage(msg);
                }
            }
            sendFinButtonState(selectedIndex);
        }
    }

    public void cancelDisconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.purge();
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    public void resetDisconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.purge();
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        lastTimestamp = 0;
    }

    public void setSelectedIndex(int index) {
        if (index < getDeviceCount() && index != -1) {
            selectedIndex = index;
        }
    }

    public void reconnectDevice2(int index) {
        setDeviceConfig(index, deviceManagers[index].getRecord().getAntilostLevel());
    }

    private boolean hasPermissions() {
        return PermissionUtil.hasPermissions(context);
    }

    private d_2<b0> logoutCallback() {
        return new d_2<b0>() {
            @Override
            public void a(retrofit2.b_2<b0> call, retrofit2.l<b0> response) {
                if (response.d()) {
                    AppPrefs.clearEmail(context);
                    AppPrefs.setEmailVerified(context, false);
                    for (int i = 0; i < getDeviceCount(); i++) {
                        started = false;
                        removeDevice2(deviceManagers[i].getAddress());
                        removeDevice(deviceManagers[i].getAddress());
                    }
                    MyApplication.scanning = false;
                    setUserInfo(null);
                    userMode = UserMode.USER_IDLE;

                    AppPrefs.setGuestMode(context, false);

                    AppPrefs.setPassword(context, "");

                    BleDevice event1 = new BleDevice("");
                    event1.setAddress("logout result");
                    event1.setRssi(0);
                    org.greenrobot.eventbus.c_2.c().a(event1);
                } else {
                    String message = parseErrorMessage(response.c());

                    BleDevice event = new BleDevice(message);
                    event.setAddress("logout result");
                    event.setRssi(-1);
                    org.greenrobot.eventbus.c_2.c().a(event);
                }
            }

            @Override
            public void a(retrofit2.b_2<b0> call, Throwable t) {
                BleDevice event = new BleDevice(t.getMessage());
                event.setAddress("logout result");
                event.setRssi(-1);
                org.greenrobot.eventbus.c_2.c().a(event);
            }
        };
    }

    private void connectNext(String caller) {
        if (activeFlag) {
            return;
        }

        BluetoothDevice device = connectQueue != null ? connectQueue.poll() : null;
        if (device == null) {
            device = disconnectQueue != null ? disconnectQueue.poll() : null;
        }

        if (device == null) {
            if (queuePendingDevice()) {
                activeFlag = false;
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "first next";
                handler.sendMessageDelayed(msg, 1000);
            } else if (collectConnectableDevices()) {
                activeFlag = false;
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "normal next";
                handler.sendMessageDelayed(msg, 1000);
            }
        } else if (isAppReady()) {
            String log = "openGatt nextConnectRequest..... " + caller;
            activeFlag = true;
            boolean success = true;

            int index = getDeviceIndex(device);
            if (index < 0 || index >= getDeviceCount() || deviceManagers[index].isConnected()) {
                success = false;
            } else {
                long lastReconnectTime = deviceManagers[index].getReconnectDelay();
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastReconnectTime >= 5000) {
                    device = deviceManagers[index].getDevice();
                    if (device != null) {
                        String address = device.getAddress();
                        BleManager<BleCallback> stateMachine = managers.get(address );
                        if (stateMachine != null) {
                            stateMachine.a("close Gatt");
                        }

                        stateMachine = createBleManager(deviceManagers[index].getDevice(), false);
                        managers.remove(device.getAddress());
                        managers.put(device.getAddress(), stateMachine);

                        stateMachine.a(this);
                        boolean result = stateMachine.a(deviceManagers[index].getDevice());
                        success = result;
                        if (result) {
                            connectingAddress = device.getAddress();
                            deviceManagers[index].setReconnectDelay(currentTime);
                            deviceManagers[index].incrementSendCount();
                            if (pendingDevice != null && deviceManagers[index].getAddress().equals(pendingDevice.getAddress())) {
                                this.pendingCount++;
                                addCube("Connecting");
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }

            if (!success) {
                if (connectingAddress != null) {
                    MyApplication.getInstance().cancelReconnect();
                    closeGatt(connectingAddress);
                    connectingAddress = null;
                }
                activeFlag = false;

                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "result false";

                handler.sendMessageDelayed(msg, 1000);
            } else {
                MyApplication.getInstance().scheduleReconnect();
            }
        }
    }

    private void tryAutoConnect(int index) {
        cleanupDevice (index);
        if (retryCount != 0) {
            return;
        }
        if (!isConnectedToSafeWifi(index) && !isInSafeZone(index) && !deviceManagers[index].isReady()) {
            alarmControllers[index].stopAlarmOutputs(true, true);
            sendFinButtonState(index);
        }
    }

    private void resetState() {
        isRetrying = false;
        lastScanTime = 0;
        attempts = 0;
        for (int i = 0; i < getDeviceCount(); i++) {
            if (deviceManagers[i].isConnectionActive() && deviceManagers[i].isScanning()) {
                deviceManagers[i].setScanning(false);
                deviceManagers[i].setPaired(false);
            }
        }
    }

    private int getSeparationAlarmDelay(int index) {
        String key = getDeviceAddress(index) + "SeparationAlarmDelay";
        SharedPreferences sharedPreferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 12);
    }

    private d_2<b0> updateDeviceCallback(final int deviceIndex) {
        return new d_2<b0>() {
            @Override
            public void a(retrofit2.b_2<b0> call, retrofit2.l<b0> response) {
                if (response.d()) {
                    BleSession one = new BleSession();
                    one.setFirmwareVersion("request get one device info");
                    one.setStatus(deviceIndex);
                    org.greenrobot.eventbus.c_2.c().a(one);
                } else {
                    if (response.c() != null) {
                        String message = parseErrorMessage(response.c());
                        if (message.toLowerCase().contains("can't update this device".toLowerCase())) {
                            synchronized (lock) {
                                deviceList.remove(deviceIndex);
                            }
                            Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
                            ((a.e.a.a_2) null).a(context).a(intent);
                        }
                    }
                }
            }

            @Override
            public void a(retrofit2.b_2<b0> call, Throwable t) {

            }
        };
    }

    public BleDeviceManager getDevice(int index) {
        if (index < getDeviceCount() && index >= 0) {
            if (!deviceManagers[index].isConnectionActive()) {
                return null;
            } else {
                return deviceManagers[index];
            }
        }
        return null;
    }

    public List<BleConnStateData> getConnectedStates() {
        List<BleConnStateData> connStateList = new ArrayList<>();
        for (int i = 0; i < getDeviceCount(); i++) {
            if (isDeviceConnected(i)) {
                connStateList.add(deviceManagers[i]);

                String msg ="getConnStateList: " + deviceManagers[i].getAddress() + " "
                        + deviceManagers[i].getName();
            }
        }
        return connStateList;
    }

    public String getDeviceAddress2(int index) {
        if (index >= getDeviceCount() || index < 0) {
            return null;
        }
        return deviceManagers[index].getHardware();
    }

    public String getManagerState(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        if (managers.get(macAddress) == null) {
            return null;
        }
        return managers.get(macAddress).j();
    }

    private d_2<DeviceConfig> signUpCallback(final String password) {
        return new d_2<DeviceConfig>() {
            @Override
            public void a(retrofit2.b_2<DeviceConfig> call, retrofit2.l<DeviceConfig> response) {
                if (response.d()) {
                    setUserInfo(response.a());
                    userMode = UserMode.USER_ID;
                    if (userInfo.getEmail() != null) {
                        AppPrefs.setPassword(context, password);
                        BleDevice event1 = new BleDevice("");
                        event1.setAddress("signup result");
                        event1.setRssi(0);
                        event1.setDeviceName(userInfo.getEmail());
                        org.greenrobot.eventbus.c_2.c().a(event1);
                        startLocationTimer();
                    }

                    BleSession session2 = new BleSession();
                    session2.setFirmwareVersion("request report fcm token");
                    org.greenrobot.eventbus.c_2.c().a(session2);

                    BleSession session3 = new BleSession();
                    session3.setFirmwareVersion("rtrivr2 request report background run");
                    org.greenrobot.eventbus.c_2.c().a(session3);

                    AppPrefs.setCreateEmail(context, userInfo.getEmail(), true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    if (response.c() != null) {
                        String message = parseErrorMessage(response.c());

                        BleDevice event1 = new BleDevice("");
                        event1.setAddress("signup result");
                        event1.setRssi(-1);
                        if (message.contains("email already exists")) {
                            event1.setDeviceName(getString(R.string.exist_email));
                        } else if (message.contains("Password should be longer")) {
                            event1.setDeviceName(getString(R.string.password_should_be_longer));
                        } else {
                            event1.setDeviceName(message);
                        }
                        org.greenrobot.eventbus.c_2.c().a(event1);
                    }
                }
            }

            @Override
            public void a(retrofit2.b_2<DeviceConfig> call, Throwable t) {
                BleDevice event1 = new BleDevice(t.getMessage());
                event1.setAddress("signup result");
                event1.setRssi(-1);
                org.greenrobot.eventbus.c_2.c().a(event1);
            }
        };
    }

    private boolean isAppReady() {
        return MyApplication.isBluetoothEnabled();
    }

    private boolean tryAcquireSlot(int index, boolean checkSilent) {
        boolean isInSilenceArea = false;
        for (int i = 0; i < alarmControllers.length; i++) {
            if (alarmControllers[i] != null) {
                if (alarmControllers[i].isSilent()) {
                    isInSilenceArea = true;
                }
            }
        }
        if (allDeviceVolume != null && allDeviceVolume.isSilent()) {
            isInSilenceArea = true;
        }
        if (!isInSilenceArea) {
            saveRingtoneVolume(index, checkSilent);
        }
        return !isInSilenceArea;
    }

    private void startProbeIfNeeded() {
        if (tryBeginSession()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationRequester requester = new LocationRequester(context, getMainLooper());
                    requester.requestLocation();
                }
            }).start();
        }
    }

    private void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

    private int loginWithFacebookToken(String fbToken) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        } else {
            if (fbToken == null || "".equals(fbToken)) {
                return -255;
            }
            AccountBean accountBean = new AccountBean();
            accountBean.setFbToken(fbToken);
            accountBean.setPhoneName(MyApplication.getBluetoothName());
            accountBean.setPhoneIdentifier(MyApplication.getDeviceId());
            accountBean.setLang(MyApplication.getLanguageCode());
            ApiClient.init();
            ApiClient.getApi().signIn("api/auth/signinWithFBToken?facebookAutoLogin", accountBean).a(createAutoLoginCallback());
        }
        return 0;
    }

    private int loginWithFacebookEmail(String fbToken) {
        if (fbToken == null || "".equals(fbToken)) {
            return -255;
        }
        String s = "FaceBook login CUBE Token " + fbToken;
        AccountBean accountBean = new AccountBean();
        accountBean.setFbToken(fbToken);
        accountBean.setPhoneName(MyApplication.getBluetoothName());
        accountBean.setPhoneIdentifier(MyApplication.getDeviceId());
        accountBean.setLang(MyApplication.getLanguageCode());
        ApiClient.init();
        ApiClient.getApi().signIn("api/auth/signinWithFBToken?fbEmail", accountBean).a(createFacebookLoginCallback(""));
        return 0;
    }
}
