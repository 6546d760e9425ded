package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.HexUtil;
import com.valrolio.rtrivr2.domain.StringPair;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.ToastHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import okhttp3.b0;

import retrofit2.d_2;

/**
 * GATT callbacks map each device to an index into the per-device arrays, and the handler's message
 * codes carry that index.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {

    private Context appContext;

    public static io.reactivex.disposables.b_2 serviceDisposable;

    // ── BLE state ────────────────────────────────────────────────────────────────
    private BleDeviceManager[] deviceManagers;
    private GattSession scanCallback;
    private BluetoothLeScanner leScanner;
    private HashMap<String, BleManager<BleCallback>> managers;
    private final Object lock = new Object();

    // ── Runtime flags ────────────────────────────────────────────────────────────
    private boolean isRetrying = false;
    private boolean addingDevice;
    private boolean activeFlag;
    private boolean initialized = false;

    // ── Messaging ────────────────────────────────────────────────────────────────
    private final Handler handler = new ServiceHandler(this);
    private String lastMessage = "";
    private final Queue<String> pendingQueue = new LinkedList<>();

    // ── Connection ───────────────────────────────────────────────────────────────
    private final IBinder binder = new LocalBinder();
    private BluetoothDevice pendingDevice;
    private int connectState = 0;
    private String lastAddress;
    private String connectingAddress;

    // ── Remote config ────────────────────────────────────────────────────────────
    private List<DeviceInfoBean> deviceList;

    // ── Timers ───────────────────────────────────────────────────────────────────
    private Timer scanTimer;
    private Timer timer;
    private Timer alarmTimer;
    private Timer reconnectTimer;

    // ── Per-device state arrays (indexed by device index) ────────────────────────
    private LocationState[] deviceStates;
    private int pendingCount;
    private int retryCount;
    private int retryCount2;
    private List<Integer> pendingIndexes;
    /**
     * Seconds since the epoch, set on each saved location.
     */
    private long lastScanTime = 0;

    // ── Alarm state ──────────────────────────────────────────────────────────────
    private AlarmNotifier[] alarmControllers;
    private AlarmNotifier allDeviceVolume;

    // ── Location tracking ────────────────────────────────────────────────────────
    private Location lastLocation;
    private LostRecordData lostRecord;

    // ── UI ───────────────────────────────────────────────────────────────────────
    private NotificationManager notificationManager;

    // ── Misc ─────────────────────────────────────────────────────────────────────
    private List<String> connectedAddresses;
    /**
     * Maps a device address to its timestamp list, capped at 1000 per address.
     */
    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> cachedListMap;

    // ─────────────────────────────────────────────────────────────────────────────
    //  remove tag
    // ─────────────────────────────────────────────────────────────────────────────
    private void unbindDevice(int index, String address) {
        if (index == -1) {
            List<BleConnStateData> states = getConnectedStates();
            // With no connected states nothing is unbound or reported.
            if (states == null || states.size() <= 0) return;
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).getAddress().equals(address)) { index = i; break; }
            }
        }

        BleConnStateData connState = getDeviceByMac(address);
        if (connState == null) return;

        // Only permission level 0 or guest mode may unbind. removeDevice runs only when this
        // holds, and the three messages go out only if it returns true.
        boolean canUnbind = connState.getPermissionLevel() == 0 || AppPrefs.isGuestMode(appContext);
        if (canUnbind && removeDevice(true, address)) {
            BleSession msg = new BleSession();
            msg.setFirmwareVersion("result unbound device");
            msg.setStatus(index);
            msg.setDeviceAddress(address);
            msg.setRetryCount(0);
            org.greenrobot.eventbus.c_2.c().a(msg);

            String logMessage = "MAC_DELETE: " + address;
            BleSession listUpdateMsg = new BleSession();
            listUpdateMsg.setFirmwareVersion("request update devices list");
            org.greenrobot.eventbus.c_2.c().a(listUpdateMsg);

            BleSession email = new BleSession();
            email.setFirmwareVersion("request report no net count");
            email.setDeviceName("Command10_PostUnBoundDevice2Email");
            org.greenrobot.eventbus.c_2.c().a(email);
        }

        new BoundDevice().setMac(address);

        String url = "api/status/unbind?DeleteCubeWithMacAddress=" + address;

    }

    /**
     * Returns -1 without a network. Otherwise it returns 0 as soon as the request is sent, and the
     * result arrives only through the callback.
     */
    private int updateAccount(final String oldPassword, String newPassword, String confirmPassword) {
        if (!NetworkUtil.isNetworkAvailable(appContext)) return -1;
        AccountBean body = new AccountBean();
        body.setCurrentPassword(oldPassword);
        body.setNewPassword(newPassword);
        body.setVerifyPassword(confirmPassword);
        ApiClient.init();
        ApiClient.getService().changePassword(body).a(createUpdateEmailCallback(newPassword));
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Device status reporting
    // ─────────────────────────────────────────────────────────────────────────────
    private void postDeviceStatus(int deviceIndex, String extra, String firmware, int battery) {
        // Nothing is sent unless the index is inside deviceList and the entry has both a device id
        // and an owner id. For example, size 3 with index 3 returns here.
        if (deviceIndex < 0 || deviceList.size() < deviceIndex + 1 || deviceList.get(deviceIndex) == null
                || deviceList.get(deviceIndex).getDeviceId() == null || deviceList.get(deviceIndex).getOwnerId() == null)
            return;

        boolean isConnected = deviceList.get(deviceIndex).isLinked();
        String url = "api/devices/" + deviceList.get(deviceIndex).getDeviceId() + "/status";

        DeviceInfoBean body = new DeviceInfoBean();
        String queryParam;

        // Firmware and battery are reported only with an unlink.
        if (isConnected) {
            body.setStatus("link");
            body.setConnected(true);
            queryParam = "?LinkCubeWithMac=" + deviceList.get(deviceIndex).getMac();
        } else {
            body.setStatus("unlink");
            body.setConnected(false);
            queryParam = "?UnlinkCubeWithMac=" + deviceList.get(deviceIndex).getMac();

            if (!"".equals(firmware)) {
                body.setFirmware(firmware);
                queryParam += "&firmware=" + firmware;
            }
            // A battery of 0 or -1 means no reading, so neither the battery nor the date is sent.
            if (battery != 0 && battery != -1) {
                body.setBattery("" + battery);
                body.setDate(AppPrefs.currentIsoTimestamp());
                queryParam += "&battery=" + body.getBattery();
            }
        }

        // On API levels below 24 this field is left unset.
        if (Build.VERSION.SDK_INT >= 24)
            body.setNpAccessGranted(notificationManager.isNotificationPolicyAccessGranted());
        body.setLocationGranted(PermissionHelper.isGranted(appContext));

        // deviceList and deviceManagers may order devices differently, so the manager is found by
        // MAC. Settings are added only when one exists.
        int idx = getDeviceIndexByMac(deviceList.get(deviceIndex).getMac());
        if (idx >= 0 && idx < getDeviceCount()) {
            DeviceSettingsRecord cfg = deviceManagers[idx].getRecord();
            body.setRingtone(cfg.getRingtone());
            body.setSeparationAlarm(cfg.isSeparationAlarm());
            body.setPhoneSound(cfg.isPhoneSound());
            body.setPhoneVibration(cfg.isPhoneVibration());
            body.setMobileNotification(cfg.isMobileNotification());
            body.setCubeNotification(cfg.isCubeNotification());
            body.setSafeZoneWifi(isConnectedToSafeWifi(idx));
            body.setSafeTime(isInSafeZone(idx));
            body.setProductionBatch(deviceManagers[idx].getStatusText());
        }

        String fullUrl = url + queryParam;
        ApiClient.init();
        ApiClient.getService().updateDeviceStatus(fullUrl, body).a(updateDeviceCallback(deviceIndex));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Forgot password
    // ─────────────────────────────────────────────────────────────────────────────
    public int requestEmailCode(String email) {
        if (!NetworkUtil.isNetworkAvailable(appContext)) return -1;
        int status = validateEmail(email);
        if (status != 0) {
            ToastHelper.showShortToast(appContext, 2131689794);
            return status;
        }
        AccountBean body = new AccountBean();
        body.setEmail(email);
        ApiClient.init();
        ApiClient.getService().forgotPassword(body).a(forgotPasswordCallback());
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Set user info
    // ─────────────────────────────────────────────────────────────────────────────
    public int sendUserQuery(String countryParam, String verifyParam) {
        // countryParam becomes a query key and verifyParam its value, e.g. "a" and "b" give
        // "api/users?&a=b&GPS=…".
        String url = "api/users?&" + countryParam + "=" + verifyParam + "&GPS=" + isLocationAvailable();
        url += "&locationPermission=" + hasPermissions();
        ApiClient.init();
        ApiClient.getService().updateUser(url).a(createNoopCallback());
        return 0;
    }

    /**
     * The index must be inside deviceStates because it is not range-checked here.
     */
    public void setDeviceLevel(int deviceIndex, int level) {
        deviceStates[deviceIndex].lastValue = level;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Firmware version string → integer
    // ─────────────────────────────────────────────────────────────────────────────
    private int parseVersion(byte[] raw) {
        String hex = HexUtil.bytesToHex(raw);
        HexUtil.hexToAscii(hex);
        int len = hex.length();

        String logMessage = "softwareVersion: " + hex + " len: " + len;

        if (len == 6) {
            return Integer.valueOf(hex.substring(4, 6), 16) - 48;
        }
        if (len == 8) {
            // Example: hex "xxxx3132" has length 8. High is (0x31-48)*10 = 10 and low is 0x32-48 =
            // 2, so the version is 12.
            int high = (Integer.valueOf(hex.substring(4, 6), 16) - 48) * 10;
            int low  =  Integer.valueOf(hex.substring(6, 8), 16) - 48;
            return high + low;
        }
        if (len == 10) {
            int hundreds = (Integer.valueOf(hex.substring(4, 6),  16) - 48) * 100;
            int tens     = (Integer.valueOf(hex.substring(6, 8),  16) - 48) * 10;
            int ones     =  Integer.valueOf(hex.substring(8, 10), 16) - 48;
            return hundreds + tens + ones;
        }
        if (len > 10) {
            int hundreds = (Integer.valueOf(hex.substring(4, 6),  16) - 48) * 100;
            int tens     = (Integer.valueOf(hex.substring(6, 8),  16) - 48) * 10;
            int ones     =  Integer.valueOf(hex.substring(8, 10), 16) - 48;
            return hundreds + tens + ones;
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Report app kill
    // ─────────────────────────────────────────────────────────────────────────────
    public int reportServiceKill() {
        AccountBean body = new AccountBean();
        body.setCount(getConnectState());
        String url = "api/users/serviceKilledCount?cnt=" + body.getCount();
        ApiClient.init();
        ApiClient.getService().reportServiceKilled(url, body).a(createNoopCallback());
        return 0;
    }


    /**
     * deviceIndex is captured when the callback is built and is used as-is when the response
     * arrives.
     */
    private d_2<b0> createCategoryCallback(final int deviceIndex, final String address, final String newName) {
        return new d_2<b0>() {
            @Override
            public void a(retrofit2.b_2<b0> call, retrofit2.l<b0> response) {
                if (response.d()) {
                    updateDeviceName(address, newName);
                    BleSession session = new BleSession();
                    session.setDeviceName(newName);
                    session.setFirmwareVersion("result change category");
                    session.setRetryCount(0);
                    session.setDeviceAddress(address);
                    org.greenrobot.eventbus.c_2.c().a(session);
                } else if (response.c() != null) {
                    String msg = parseErrorMessage(response.c());
                    // Both sides are lowercased, so these are case-insensitive substring matches.
                    // Either message removes the entry under lock and sends the connection-state
                    // broadcast.
                    if (msg.toLowerCase().contains("Device is invalid".toLowerCase()) || msg.toLowerCase().contains("No device with that identifier has been found".toLowerCase())) {
                        synchronized (lock) {
                            deviceList.remove(deviceIndex);
                        }
                        Intent broadcast = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
                        ((a.e.a.a_2) null).a(appContext).a(broadcast);
                    }
                    String logMessage = "changeCategoryCallBack: " + msg;
                }
            }
            @Override
            public void a(retrofit2.b_2<b0> call, Throwable t) {}
        };
    }

    /**
     * lastScanTime is in seconds. Address and place name are cleared before the background thread
     * starts so the previous text is not kept.
     */
    private void saveLocation(Location loc) {
        lastLocation = loc;
        lastScanTime = System.currentTimeMillis() / 1000;
        isRetrying = false;
        final Double lat = loc.getLatitude();
        final Double lng = loc.getLongitude();
        final StringPair addrResult = new StringPair();
        lostRecord.setLatitude(lat);
        lostRecord.setLongitude(lng);
        lostRecord.setAddress("");
        lostRecord.setPlaceName("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to five reverse-geocoding attempts
                for (int i = 0; i < 5; i++) {
                    // Geocoding is tried only while no geocoded address is stored. A result of 0
                    // fills addrResult with the address as first and the place name as second.
                    if ("".equals(lostRecord.getGeocodedAddress())
                            && reverseGeocode(lat, lng, addrResult) == 0) {
                        lostRecord.setPlaceName(addrResult.getSecond());
                        lostRecord.setAddress(addrResult.getFirst());
                        break;
                    }
                }
                // Runs whether or not geocoding succeeded, and only for connected devices that
                // track location.
                for (int j = 0; j < getDeviceCount(); j++) {
                    if (deviceManagers[j].isConnected() && deviceManagers[j].isTrackingLocation()) {
                        deviceManagers[j].setLastAddress(lostRecord.getFullAddress());
                    }
                }
                BleSession msg = new BleSession();
                msg.setFirmwareVersion("broad connect device current address");
                org.greenrobot.eventbus.c_2.c().a(msg);
            }
        }).start();
    }

    /**
     * An index past the device count means the device is no longer listed, so its manager is
     * disconnected.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BleManager<BleCallback> manager = managers.get(gatt.getDevice().getAddress());
        int deviceIndex = getDeviceIndex(gatt.getDevice());
        if (deviceIndex >= getDeviceCount()) {
            if (manager != null) manager.disconnect("no exit device, remove");
            return;
        }
        // A write to the product-type characteristic ends connection setup for that device.
        if (manager != null && characteristic.getUuid().equals(manager.getProductTypeCharacteristic().getUuid())) {
            String logMessage = "Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID:  " + deviceIndex;
            resetDeviceState(deviceIndex, 4);
            handleDisconnected(deviceIndex);
            String openLogMessage = "openGatt Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID: " + deviceIndex;
            // The add-device flags are cleared and the add messages are sent only for the device
            // being added. The settings request follows 200 ms later.
            if (pendingDevice != null && gatt.getDevice().getAddress().equals(pendingDevice.getAddress())) {
                pendingDevice = null;
                addingDevice = false;
                lastMessage = "";
                BleSession connMsg = new BleSession();
                connMsg.setFirmwareVersion("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTED_STATE");
                connMsg.setConnState(deviceManagers[deviceIndex]);
                org.greenrobot.eventbus.c_2.c().a(connMsg);
                BleSession saveMsg = new BleSession();
                saveMsg.setFirmwareVersion("request save new device");
                saveMsg.setStatus(deviceIndex);
                org.greenrobot.eventbus.c_2.c().a(saveMsg);
                BleSession emailMsg = new BleSession();
                emailMsg.setFirmwareVersion("request report no net count");
                emailMsg.setDeviceName("connected");
                org.greenrobot.eventbus.c_2.c().a(emailMsg);
                final String address = gatt.getDevice().getAddress();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleSession ringtoneMsg = new BleSession();
                        ringtoneMsg.setStatus(5);
                        ringtoneMsg.setDeviceAddress(address);
                        ringtoneMsg.setFirmwareVersion("rtrivr2 request settings rington");
                        org.greenrobot.eventbus.c_2.c().a(ringtoneMsg);
                    }
                }, 200L);
            }
            // This path connects devices one at a time. The address is released and the next
            // device is started 500 ms later.
            if (isAsusLegacy()) {
                connectingAddress = null;
                connectedAddresses.remove(gatt.getDevice().getAddress());
                activeFlag = false;
                Message m = Message.obtain();
                m.what = 18;
                m.obj = "Connected nextdevice";
                handler.sendMessageDelayed(m, 500L);
            }
        }
        // Checked on every write, not just the product-type one.
        if (manager != null && "NORDIC".equals(manager.getChipVendor())) deviceManagers[deviceIndex].setDeviceModel("Nor_001");
    }

    /**
     * Always returns START_STICKY. The foreground notification is shown from API 26 before any
     * other work. A null intent only releases resources.
     */
    @Override
    protected int b(Intent intent, int flags, int startId) {
        super.b(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= 26) {
            showForegroundNotification();
        }
        if (intent == null) {
            releaseResources();
        } else {
            // buttonType -1 stops here. Every other value falls through to the devAddress check
            // below after its own branch.
            int mode = intent.getIntExtra("buttonType", -1);
            if (mode == -1) return START_STICKY;
            if (mode == 1) {
                // The 3000 ms RSSI poll starts only once. Later mode-1 intents reuse the existing
                // timer.
                if (scanTimer == null) {
                    scanTimer = new Timer();
                    scanTimer.schedule(new RssiPollTask(), 0, 3000);
                }
                releaseResources();
            }
            if (mode == 3) {
                stopAll();
            }
            if (mode == 4) {
                for (int i = 0; i < getDeviceCount(); i++) {
                    if (!isInSafeZone(i)) refreshManagerState(i);
                    else stopRinging(i);
                }
            }
            // Unlike mode 4, mode 5 also counts the safe Wi-Fi. Either safe condition stops
            // ringing, and only a device outside both is refreshed.
            if (mode == 5) {
                for (int i = 0; i < deviceManagers.length; i++) {
                    if (isConnectedToSafeWifi(i)) stopRinging(i);
                    else if (!isInSafeZone(i)) refreshManagerState(i);
                    else stopRinging(i);
                }
            }
            String deviceAddress = intent.getStringExtra("devAddress");
            if (deviceAddress == null) return START_STICKY;
            handleDisconnect(deviceAddress, mode);
        }
        return START_STICKY;
    }

    @Override
    public void b(Intent rootIntent) {
        onStateChanged(false);
        stopAll();
    }

    /**
     * Keeps one timestamp per call for each address, capped at 1000. Prefs mirror the list under
     * the address plus "MAC".
     */
    private void recordAddress(BleDeviceManager manager, String status) {
        List<String> addressList = addressToGroups.get(manager.getAddress());
        if (addressList == null) addressList = new ArrayList<>();
        // At the cap the oldest entry is removed from prefs and from the list before the new one
        // is added, so the size never passes 1000.
        if (addressList.size() >= 1000) {
            String oldest = addressList.get(0);
            PrefsHelper.removeValue(appContext, manager.getAddress() + "MAC", oldest);
            addressList.remove(oldest);
        }
        addressList.add(AppPrefs.currentIsoTimestamp());
        addressToGroups.remove(manager.getAddress());
        addressToGroups.put(manager.getAddress(), addressList);
        PrefsHelper.putList(appContext, manager.getAddress() + "MAC", addressList);
        sendAdminEmail(manager, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        getDeviceIndex(gatt.getDevice());
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {
        String logMessage = "readRssi: " + gatt.getDevice().getAddress();
        int deviceIndex = getDeviceIndex(gatt.getDevice());
        updateSignalIfConnected(deviceIndex, rssi);
    }

    /**
     * Out-of-range indexes are ignored. A device in a safe zone or on the safe Wi-Fi stops
     * ringing, and any other device is refreshed.
     */
    public void refreshDeviceAt(int deviceIndex) {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        if (isInSafeZone(deviceIndex)) {
            stopRinging(deviceIndex);
        } else {
            if (!isConnectedToSafeWifi(deviceIndex)) refreshManagerState(deviceIndex);
            else stopRinging(deviceIndex);
        }
    }

    /**
     * Returns -200 when count is 0 or every value is below -200. count must not exceed
     * values.length.
     */
    private int maxOf(int[] values, int count) {
        int max = -200;
        for (int i = 0; i < count; i++) {
            if (max <= values[i]) max = values[i];
        }
        return max;
    }

    private void showLostAlert(int notificationId, int distance, BleConnStateData data) {
        // HH with aaa gives 24-hour time followed by an AM/PM marker, then month-day.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ssaaa MM-dd");
        Date date = new Date(System.currentTimeMillis());
        // Cancelled first so an alert with the same id is replaced rather than stacked.
        notificationManager.cancel(notificationId);
        String displayMessage = "";
        if (distance == AlarmNotifier.MODE_NONE) {
            displayMessage = getResources().getString(2131689684).replace("Rtrivr", data.getDeviceName());
        } else {
            displayMessage = data.getDeviceName() + " lost at " + sdf.format(date) + "!Shake phone to dismiss the alert. Tap the App to turn off disconnecting notification.";
        }
        NotificationHelper helper = new NotificationHelper(appContext, "" + notificationId, displayMessage);
        helper.buildNotification(2131689548, 2131690058, 2);
        Intent mapIntent = new Intent();
        mapIntent.setClass(this, GoogleMapActivity.class);
        mapIntent.putExtra("devAddress", data);
        // Every alert uses request code 0 for the same activity, so all alerts share one
        // PendingIntent. FLAG_UPDATE_CURRENT puts the newest device data in it, and tapping any
        // alert opens the map with that data.
        PendingIntent pending = PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        helper.getBuilder().setContentIntent(pending);
        Intent cancelIntent = new Intent(appContext, NotificationBroadcastReceiver.class);
        cancelIntent.setAction("phonealarm_notification_cancelled");
        cancelIntent.putExtra("type", notificationId);
        cancelIntent.putExtra("cancel_id", notificationId);
        PendingIntent cancelPending = PendingIntent.getBroadcast(appContext, 0, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        helper.getBuilder().setDeleteIntent(cancelPending);
        helper.getBuilder().setSmallIcon(2131165710).setContentTitle(getResources().getString(2131689548)).setContentText(displayMessage).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515)).setAutoCancel(true);
        helper.notify2(notificationId);
    }

    /**
     * A skipped device only has its state cleared. Otherwise status 4 may raise an alarm, update
     * the record and schedule a reconnect. Every path ends in clearDeviceState.
     */
    private void handleLinkState(int deviceIndex, int oldStatus, BluetoothDevice disconnected) {
        if (!isSkipped(deviceIndex)) {
            int battery = deviceManagers[deviceIndex].getBatteryLevel();
            int scanState = deviceManagers[deviceIndex].getScanState();
            if (getDeviceStatus(deviceIndex) == 4) {
                // No alarm is raised while the secondary setting is on, the phone is on the safe
                // Wi-Fi, or the device is in a safe zone.
                if (!isSecondaryEnabled(deviceIndex) && !isConnectedToSafeWifi(deviceIndex) && !isInSafeZone(deviceIndex)) {
                    if (deviceManagers[deviceIndex].isInRange() && deviceManagers[deviceIndex].getSignalStrength() > 0) {
                        // Alarm is deferred by signal strength in seconds, e.g. 3 gives 3000 ms.
                        // The message code is deviceIndex + 72, so device 0 uses 72 and device 2
                        // uses 74.
                        int delay = deviceManagers[deviceIndex].getSignalStrength() * 1000;
                        handler.sendEmptyMessageDelayed(deviceIndex + 72, delay);
                    } else {
                        handleAlarmMode(deviceIndex, AlarmNotifier.MODE_SINGLE);
                    }
                }
                if (isRateLimited()) setupDevice(deviceIndex);
                else {
                    deviceManagers[deviceIndex].setScanning(true);
                    deviceManagers[deviceIndex].setPaired(false);
                }
                startProbeIfNeeded();
                postBatteryStatusUpdate(deviceIndex, battery);
                deviceManagers[deviceIndex].setRetryCount(5);
                recordAddress(deviceManagers[deviceIndex], scanState + "");
            }
            clearDeviceState(deviceIndex);
            if (isAsusLegacy()) {
                Message m = Message.obtain();
                m.what = 18;
                m.obj = "m";
                handler.sendMessageDelayed(m, 500L);
            } else {
                deviceManagers[deviceIndex].setConnectTime(0L);
                // Once manual reconnects reach the alarm delay, the counter resets and a timestamp
                // is stored instead of another retry being queued.
                if (deviceManagers[deviceIndex].getManualReconnectCount() >= getAlarmDelay(deviceIndex)) {
                    setDeviceFlag2(deviceIndex, false);
                    deviceManagers[deviceIndex].setManualReconnectCount(0);
                    deviceManagers[deviceIndex].setLastUpdateTime(AppPrefs.getUnixTimeSeconds());
                } else {
                    deviceManagers[deviceIndex].setLastUpdateTime(0L);
                    // Retry delay is deviceIndex * 200 + 300 ms, e.g. 300 ms for index 0 and 700
                    // ms for index 2.
                    Message m = Message.obtain();
                    m.what = 14;
                    m.obj = deviceIndex;
                    // Staggered per device
                    handler.sendMessageDelayed(m, (deviceIndex * 200) + 300 );
                }
            }
        } else {
            clearDeviceState(deviceIndex);
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device, int status) {
        String logMessage = "DISCONNECTED onLinklossOccur: " + device.getAddress();
        int deviceIndex = getDeviceIndex(device);
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        Message m = Message.obtain();
        m.what = 67;
        m.arg1 = deviceIndex;
        m.arg2 = status;
        m.obj = device;
        handler.sendMessage(m);
    }

    @Override
    public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
        String logMessage = "DISCONNECTED onError: " + device.getAddress();
        int deviceIndex = getDeviceIndex(device);
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        Message m = Message.obtain();
        m.what = 69;
        m.arg1 = deviceIndex;
        m.arg2 = errorCode;
        m.obj = device;
        handler.sendMessage(m);
    }

    /**
     * The model name is replaced only when it differs from newName ignoring case and is not one of
     * the listed models. "Nor_001", set on Nordic writes, is not listed, so a later name change
     * can overwrite it.
     */
    @Override
    public void onDeviceNameChanged(String address, String newName) {
        int idx = getDeviceIndexByMac(address);
        if (idx >= getDeviceCount() || idx < 0) return;
        String currentName = deviceManagers[idx].getDeviceModel().toLowerCase();
        if (!newName.toLowerCase().equalsIgnoreCase(currentName)
                && !"Dia_002".equalsIgnoreCase(currentName) && !"Dia_003".equalsIgnoreCase(currentName)
                && !"585 rtrivr2".equalsIgnoreCase(currentName) && !"Da580 bga".equalsIgnoreCase(currentName)
                && !"R651-531".equalsIgnoreCase(currentName) && !"R8011-531".equalsIgnoreCase(currentName)
                && !"cube pro-531".equalsIgnoreCase(currentName)) {
            deviceManagers[idx].setDeviceModel(newName);
        }
    }

}
