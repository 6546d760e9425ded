package com.valrolio.rtrivr2.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.StringPair;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.ReminderStore;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.DeviceLocation;
import com.valrolio.rtrivr2.util.bean.DevicesBatch;
import com.valrolio.rtrivr2.util.bean.FoundLostDevice;
import com.valrolio.rtrivr2.util.bean.ValueBean;
import com.xdandroid.hellodaemon.AbsWorkService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground BLE service that keeps one BleManager per device address, reacts to GATT callbacks,
 * and mirrors device and account state to the server and to EventBus subscribers.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {

    private int pendingCount;

    public static boolean sShouldStopService;
    private final Handler handler = new ServiceHandler(this);
    private Context context;
    private Map<String, List<String>> cachedListMap;
    private String currentAddress;
    /**
     * Ordered independently of deviceManagers, so the same mac can sit at different indices in the
     * two; convert with indexOfDevice and getDeviceIndexByMac.
     */
    private List<DeviceInfoBean> deviceList;
    private LostRecordData lostRecord;
    private List<String> connectedAddresses;
    private boolean activeFlag;

    private Timer timer;

    private ScanResultCallback scanCallback;
    private Timer scanTimer;

    /**
     * Holds, per mac, the time of the last found-report the server accepted.
     */
    private Map<String, ValueBean> deviceLocationMap;
    /**
     * Cleared whether the found-report call succeeds or fails.
     */
    private boolean connectPending;
    private Location lastLocation;

    private BleDeviceManager[] deviceManagers;
    /**
     * Indexed like deviceManagers; updateRssi reads deviceStates[index] with a manager index.
     */
    private LocationState[] deviceStates;
    private AlarmNotifier allDeviceVolume;

    private Queue<BluetoothDevice> disconnectQueue;
    private Queue<BluetoothDevice> connectQueue;
    /**
     * Keyed by Bluetooth address; an entry is dropped when Bluetooth turns off.
     */
    private HashMap<String, BleManager<BleCallback>> managers;
    private boolean initialized = false;
    private AlarmNotifier[] alarmControllers;
    private int connectState = 0;
    private final IBinder binder = new LocalBinder();
    private UserMode userMode = UserMode.USER_IDLE;
    private DeviceConfig userInfo;
    private int retryCount;
    private int reconnectCount;
    private int scanCount;
    private final Object lock = new Object();
    private final Queue<String> messageQueue = new LinkedList<>();
    /**
     * Address currently being connected; released on the first DIALOG notification from that
     * device.
     */
    private String connectingAddress;
    private long lastScanTime = 0L;
    private boolean started = false;

    @Override
    public void onBluetoothTurningOff(BluetoothDevice device) {
        // Callbacks without a device or address are ignored, since the map is keyed by address.
        if (device == null || device.getAddress() == null) {
            return;
        }
        String address = device.getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        if (manager != null) {
            // Disconnect comes before close, so the GATT is torn down after the link is dropped.
            manager.disconnect("onBluetoothTurningOff");
            manager.close("closeGATT");
        }
        // Removed even when no manager was found, so the map never keeps a null entry for the
        // address.
        managers.remove(address);
    }

    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }

    private void syncDevices() {
        ApiClient.init();
        ApiClient.getApi().sync().enqueue(createNoopCallback());
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * Returns -1 without network and 0 once the call is queued; the lost status itself arrives
     * later through the report callback.
     */
    private int requestLostStatus(String mac, String token) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        }
        BoundDevice payload = new BoundDevice();
        payload.setMac(mac);
        payload.setType(token);
        String path = "api/status/isLost?FindCubeWithMac=" + mac + "&type=" + token;
        ApiClient.init();
        ApiClient.getApi().checkLost(path, payload).enqueue(createReportCallback(mac));
        return 0;
    }

    /**
     * index is a deviceManagers index; the event position is the matching deviceList index.
     */
    private void updateLinkStatus(int index, boolean connected) {
        int deviceIndex = indexOfDevice(deviceManagers[index].getAddress());
        if (deviceIndex < 0) {
            return;
        }
        // Acts only on a change of linked flag or a non-"normal" status, so repeated callbacks
        // post no duplicate events.
        if (deviceList.get(deviceIndex).getLinked() != connected
                || !"normal".equals(deviceList.get(deviceIndex).getStatus())) {
            deviceList.get(deviceIndex).setLinked(connected);
            deviceList.get(deviceIndex).setStatus("normal");
            if (connected) {
                deviceManagers[index].setLinkStatus(1);
            } else {
                deviceManagers[index].setLinkStatus(0);
            }
            // A connect event carries value 0 and empty text; a disconnect event carries the
            // disconnect reason and the firmware version.
            if (connected) {
                BleSession event = new BleSession();
                event.setAction("request update link status");
                event.setPosition(deviceIndex);
                event.setValue(0);
                event.setText("");
                event.setMac(deviceManagers[index].getAddress());
                EventBus.getDefault().post(event);
            } else {
                BleSession event = new BleSession();
                event.setAction("request update link status");
                event.setPosition(deviceIndex);
                event.setValue(deviceManagers[index].getDisconnectReason());
                event.setText(getFirmwareVersion(deviceManagers[index].getAddress()));
                event.setMac(deviceManagers[index].getAddress());
                EventBus.getDefault().post(event);
            }
        }
    }

    private Callback<ResponseBody> createLostCallback(final String mac, final String date) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ValueBean entry = new ValueBean();
                    entry.setTime(date);
                    // The time is stored only for an accepted report.
                    deviceLocationMap.put(mac, entry);
                }
                connectPending = false;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                connectPending = false;
            }
        };
    }

    private Callback<DeviceConfig> createLoginCallback() {
        final BleProfileService owner = this;
        return new Callback<DeviceConfig>() {
            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> response) {
                if (response.isSuccessful()) {
                    owner.setUserInfo(response.body());
                    // The mode becomes USER_ID on any successful response; the login events and
                    // the ready-devices request follow only when checkLoginStatus returns 0.
                    userMode = UserMode.USER_ID;
                    if (owner.checkLoginStatus() == 0) {
                        AppPrefs.setLoggedIn(owner.context, true);
                        BleDevice event = new BleDevice("");
                        event.setAction("login result");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                        stopLocationTimer();
                        MyApplication.scanning = true;
                        BleDevice request = new BleDevice("");
                        request.setAction("request ready devices list");
                        EventBus.getDefault().post(request);
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
            }
        };
    }

    private void updateRssi(int index, int rssi) {
        LocationState state = deviceStates[index];
        // -200 marks "no reading yet"; the first reading is taken as is.
        if (state.bestValue == -200) {
            state.bestValue = rssi;
        } else {
            // Every three samples, blend their average into the running value
            state.samples[state.count++] = rssi;
            if (state.count >= 3) {
                state.count = 0;
                // Integer division truncates toward zero: old -70 and sample average -60 give (-70
                // - 60 + 1) / 2 = -64.
                state.bestValue = (state.bestValue + averageOf(state.samples, 3) + 1) / 2;
            }
        }
        // Listeners receive the quality derived from the smoothed value, not the raw RSSI.
        state.worstValue = signalToQuality(state.bestValue);
        broadcastRssi(index, deviceStates[index].worstValue);
    }

    private void uploadDevicesBatch() {
        // Runs at most once: skipped after the uploaded flag is set or before the service has
        // started.
        if (AppPrefs.isBatchUploaded(context) || !started) {
            return;
        }
        if (checkLoginStatus() != 0) {
            return;
        }

        DevicesBatch payload = new DevicesBatch();
        for (int i = 0; i < getDeviceCount(); i++) {
            String msg1 = "Command26_addByBatch " + deviceManagers[i].getAddress();
            // Only registered devices with an owner id above 0 are included.
            if (!deviceManagers[i].isRegistered() || deviceManagers[i].getOwnerId() <= 0) {
                continue;
            }
            BoundDevice entry = new BoundDevice();
            entry.setMac(deviceManagers[i].getAddress());
            entry.setNickname(deviceManagers[i].getNickname());
            if (deviceManagers[i].isShared()) {
                entry.setShared(true);
            } else {
                entry.setShared(false);
            }
            entry.setStatus("normal");
            String hardware = deviceManagers[i].getModel();
            // Models other than Dia_002 and Dia_003, null included, are reported as CUBE.
            if ("Dia_002".equals(hardware)) {
                entry.setType("Pro");
            } else if ("Dia_003".equals(hardware)) {
                entry.setType("Shadow");
            } else {
                entry.setType("CUBE");
            }
            entry.setModel(hardware);
            entry.setPhoneName(MyApplication.getBluetoothName());
            payload.addDevice(entry);
        }
        // The uploaded flag is set only when no device qualified.
        if (payload.getDevices().size() == 0) {
            AppPrefs.setBatchUploaded(context, true);
        }
    }

    private void removeDevice(String mac) {
        // Holds lock, the same as other deviceList mutations guarded here; reminders stored for
        // the mac go with the entry.
        synchronized (lock) {
            if (mac == null || deviceList == null) {
                return;
            }
            for (int i = 0; i < deviceList.size(); i++) {
                if (mac.equals(deviceList.get(i).getMac())) {
                    deviceList.remove(i);
                    ReminderStore store = new ReminderStore(context, mac);
                    store.remove(mac);
                }
            }
        }
    }

    public void disconnectDevice(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return;
        }
        setDeviceEnabled(index, false);
        // A device in state 2 is handed to the connect queue after being disabled.
        if (getDeviceStatus(index) == 2) {
            BluetoothDevice target = deviceManagers[index].getDevice();
            enqueueConnect(target);
        }
    }

    public int getLoginStatus() {
        // USER_NO_ID counts as logged in without any network or account check.
        if (UserMode.USER_NO_ID.equals(userMode)) {
            return 0;
        }
        if (UserMode.USER_ID.equals(userMode)) {
            if (!NetworkUtil.isNetworkAvailable(context)) {
                return -1;
            }
            if (userInfo != null && userInfo.getId() != null) {
                // Activation is checked before blocking, so a user who is both unactivated and
                // blocked gets -100.
                if (!userInfo.isActivated()) {
                    return -100;
                }
                if (userInfo.isBlocked()) {
                    return -101;
                }
                return 0;
            }
        }
        // USER_IDLE, or USER_ID without a user id, gives -255.
        return -255;
    }

    private void requestDeviceSettings(String mac) {
        if (checkLoginStatus() != 0) {
            return;
        }
        // Both the deviceList index (for the server id) and the deviceManagers index (for
        // safe-zone and sharing state) must resolve.
        int index = indexOfDevice(mac);
        if (index == -1) {
            return;
        }
        if (deviceList == null || deviceList.get(index) == null
                || deviceList.get(index).getDeviceId() == null) {
            return;
        }
        int deviceIndex = getDeviceIndexByMac(mac);
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) {
            return;
        }
        // The database is opened only for the single load and closed straight after.
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsRecord settings = DeviceSettingsDatabase.getInstance().loadRecord(mac);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        BoundDevice body = new BoundDevice();
        body.setLostAlert(Boolean.valueOf(settings.isLostAlertEnabled()));
        body.setInSafeZone(Boolean.valueOf(isInSafeZone(deviceIndex)));
        body.setSafeWifi(Boolean.valueOf(isConnectedToSafeWifi(deviceIndex)));
        body.setShared(deviceManagers[deviceIndex].isShared());

        String path = "api/devices/" + deviceList.get(index).getDeviceId() + "/settings";
        ApiClient.init();
        ApiClient.getApi().updateSettings(path, body).enqueue(createNoopCallback());
    }

    private boolean applyDeviceConfig(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        // false when no manager is open for the address or its chip type is neither NORDIC nor
        // DIALOG.
        if (manager == null) {
            return false;
        }
        if ("NORDIC".equals(manager.getChipType())) {
            DeviceSettingsRecord settings = deviceManagers[index].getSettings();
            // NORDIC gets 0x80 only when sound and lost alert are both on, otherwise 0.
            boolean enableFlag = settings.isSoundEnabled() && settings.isLostAlertEnabled();
            return manager.writeConfig(enableFlag ? 0x80 : 0);
        }
        if ("DIALOG".equals(manager.getChipType())) {
            return manager.writeDialogConfig();
        }
        return false;
    }

    private void updateSignalIfConnected(int index, int rssi) {
        // Readings outside state 4 are dropped and never reach the smoothing samples.
        if (getDeviceStatus(index) != 4) {
            return;
        }
        updateRssi(index, rssi);
    }

    private int reportLocation(String address, String timestamp) {
        // -200 means no location fix yet; nothing is sent.
        if (lastLocation == null) {
            return -200;
        }
        double lat = lastLocation.getLatitude();
        double lng = lastLocation.getLongitude();
        StringPair result = new StringPair();
        // Up to five geocoding attempts, skipped entirely once lostRecord already holds an
        // address, so later reports reuse it.
        for (int i = 0; i < 5; i++) {
            if (!"".equals(lostRecord.getAddress())) {
                break;
            }
            if (reverseGeocode(lat, lng, result) == 0) {
                lostRecord.setAddress(result.getSecond());
                lostRecord.setDetail(result.getFirst());
                break;
            }
        }

        DeviceLocation location = new DeviceLocation();
        location.setMac(address);
        location.setAddress(lostRecord.getAddress());
        location.setLongitude(Double.valueOf(lng));
        location.setLatitude(Double.valueOf(lat));
        location.setTime(timestamp);
        FoundLostDevice body = new FoundLostDevice();
        body.setMac(address);
        body.setLocation(location);

        ApiClient.init();
        ApiClient.getApi().reportFound(body).enqueue(createLostCallback(address, timestamp));
        return 0;
    }

    public String getDeviceName(String mac) {
        int deviceIndex = getDeviceIndexByMac(mac);
        // "" unless the mac resolves in both deviceManagers and deviceList.
        if (deviceIndex >= getDeviceCount() || deviceIndex < 0) {
            return "";
        }
        if (indexOfDevice(mac) < 0) {
            return "";
        }
        return deviceManagers[deviceIndex].getName();
    }

    public boolean isDeviceEnabled(int index) {
        if (index >= getDeviceCount() || index < 0) {
            return false;
        }
        return deviceManagers[index].isEnabled();
    }

    private void broadcastConnectionState(int index) {
        // The state is reset to 2 before the broadcast goes out.
        resetDeviceState(index, 2);
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
        // The extra holds the manager index.
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);
        a.e.a.a_2.a(this).a(intent);
    }

    /**
     * First match wins; -1 for a null mac, a null list or no match.
     */
    public int indexOfDevice(String mac) {
        if (mac == null || deviceList == null) {
            return -1;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            if (mac.equals(deviceList.get(i).getMac())) {
                return i;
            }
        }
        return -1;
    }

    private void updateDeviceName(String mac, String name) {
        int deviceIndex = getDeviceIndexByMac(mac);
        if (deviceIndex >= getDeviceCount() || deviceIndex < 0) {
            return;
        }
        deviceManagers[deviceIndex].setName(name);
        // The new name is written through to ConnectedRecordDao as well as kept in memory.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().updateCategory(deviceManagers[deviceIndex]);
        ConnectedRecordDao.getInstance().closeDatabase();
    }

    @Override
    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int deviceIndex = getDeviceIndex(gatt.getDevice());
        BleManager<BleCallback> manager = managers.get(gatt.getDevice().getAddress());
        // An index past the device count means the device is no longer tracked, so its manager is
        // closed.
        if (deviceIndex >= getDeviceCount()) {
            if (manager != null) {
                manager.close("no exit device, remove");
            }
            return;
        }
        if ("NORDIC".equals(manager.getChipType())) {
            // Battery level is read as an unsigned byte at offset 0.
            if (characteristic.getUuid().equals(BleConstants.batteryLevelUuid)) {
                handleBatteryValue(deviceIndex, BleConstants.batteryLevelUuid,
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                manager = managers.get(gatt.getDevice().getAddress());
                if (manager != null && manager.needsInitialSetup()) {
                    manager.markSetupDone();
                    reconnectDevice(deviceIndex);
                }
            }
            if (characteristic.getUuid().equals(BleConstants.writeCharAltUuid)) {
                handleBatteryValue(deviceIndex, BleConstants.writeCharAltUuid,
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
            if (characteristic.getUuid().equals(BleConstants.notifyCharAltUuid)) {
                int version = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                String msg = "get version info: " + version;
                // The firmware version is the first unsigned byte of this characteristic.
                deviceManagers[deviceIndex].setFirmwareVersion(version);
            }
            return;
        }
        if ("DIALOG".equals(manager.getChipType())) {
            // For DIALOG chips, the first notification from a device not yet in state 4 is what
            // marks it connected.
            if (deviceManagers[deviceIndex].getState() != 4) {
                cleanupDevice(deviceIndex);
                tryAutoConnect(deviceIndex);
                resetDeviceState(deviceIndex, 4);
                handleDisconnected(deviceIndex);
                BleSession event = new BleSession();
                event.setAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTED_STATE");
                event.setManager(deviceManagers[deviceIndex]);
                EventBus.getDefault().post(event);
                // The connecting slot and pending connects are released only when this was the
                // device being connected.
                if (gatt.getDevice().getAddress().equals(connectingAddress)) {
                    connectingAddress = null;
                    connectQueue.clear();
                }
                connectedAddresses.remove(gatt.getDevice().getAddress());
                activeFlag = false;
                Message msg = Message.obtain();
                // Message 18, posted 500 ms later, moves on to the next device.
                msg.what = 18;
                msg.obj = "Connected nextdevice";
                handler.sendMessageDelayed(msg, 500);
            }
            // Notification data is handled on every DIALOG notification, including the one that
            // marked the connection.
            handleNotifyData(deviceIndex, characteristic.getValue());
            manager = managers.get(gatt.getDevice().getAddress());
            if (manager != null && manager.needsDialogSetup()) {
                manager.markSetupDone();
                reconnectDevice(deviceIndex);
                final int delayIndex = deviceIndex;
                // DIALOG setup calls reconnectDevice twice: at once and again 1000 ms later.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        reconnectDevice(delayIndex);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns -1 on NullPointerException, which lets reportLocation try again; the pair is filled
     * in finally, so both halves are always set, possibly to "".
     */
    private int reverseGeocode(Double latitude, Double longitude, StringPair result) {
        StringBuilder address = new StringBuilder("");
        int resultCode = 0;
        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // At most one result is requested.
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                Address addr = list.get(0);
                int count = 0;
                if (addr.getFeatureName() != null) {
                    count++;
                    address.append(addr.getFeatureName() + " ");
                }
                if (addr.getThoroughfare() != null) {
                    count++;
                    address.append(addr.getThoroughfare() + " ");
                }
                if (addr.getSubLocality() != null) {
                    count++;
                    address.append(addr.getSubLocality() + " ");
                }
                // With fewer than two of feature, street and sub-locality present, every address
                // line is appended with no separator.
                if (count < 2) {

                    // getAddressLine returns null past the last line, which ends the loop.
                    for (int i = 0; addr.getAddressLine(i) != null; i++) {
                        address.append(addr.getAddressLine(i));
                    }
                }
            }
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            resultCode = -1;
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            result.setFirst(address.toString());
            result.setSecond(address.toString());
        }
        return resultCode;
    }

    public MarkerOptions getMarkerOptions(String mac) {
        int deviceIndex = getDeviceIndexByMac(mac);
        // null when the mac maps to no device manager.
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) {
            return null;
        }
        return createMarkerOptions(deviceIndex);
    }

    private void signIn(String email, String password, String code) {
        AccountBean body = new AccountBean();
        body.setEmail(email);
        body.setPassword(password);
        body.setPhoneName(MyApplication.getBluetoothName());
        body.setDeviceId(MyApplication.getDeviceId());
        body.setLanguage(MyApplication.getLanguageCode());
        body.setCode(code);

        // The email goes in the query string as well as the body; the password is passed on to the
        // callback factory.
        String path = "api/auth/signin?signinEmail=" + email;
        ApiClient.init();
        ApiClient.getApi().signIn(path, body).enqueue(loginCallback(password));
    }
}
