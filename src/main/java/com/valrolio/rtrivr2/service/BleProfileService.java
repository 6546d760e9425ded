package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.text.TextUtils;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.bean.DeviceItem;
import com.valrolio.rtrivr2.util.bean.DeviceStatus;
import com.valrolio.rtrivr2.util.bean.LabeledCount;
import com.valrolio.rtrivr2.util.bean.UserInfo;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import okhttp3.b0;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background work service that keeps per-device managers in parallel arrays indexed by device
 * position, and runs both scan paths, the broadcast handling and alarm volume restore.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {

    enum UserMode {
        USER_IDLE, USER_NO_ID, USER_ID
    }

    /**
     * Scanner callback for API 21 and later. Only single results are handled; batch results and
     * scan failures go to the base class alone.
     */
    @TargetApi(21)
    private class LollipopScanCallback extends ScanCallback {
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
            // Passes the raw scan record bytes so this path and the legacy LeScanCallback share
            // handleScanResult.
            handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }

    /**
     * Gives clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    public static int maxConnections = 6;
    public static boolean active;
    public static io.reactivex.disposables.b_2 disposable;
    private BluetoothLeScanner leScanner;
    private LollipopScanCallback scanCallback;
    private boolean addingDevice;
    private BluetoothDevice pendingDevice;
    private Map<String, String> addressToName;
    private int pendingCount;
    private Timer auxTimer;
    private Map<String, List<String>> primaryListMap;
    private Map<String, List<String>> secondaryListMap;
    private String currentKey;
    private LocationManager locationManager;
    private List<Integer> pendingIndexes;
    private UserInfo userInfo;
    private List<DeviceItem> deviceItems;
    private LostRecordData lostRecord;
    private Location lastLocation;
    private Map<String, DeviceStatus> statusMap;
    private Context context;
    private Timer scanTimer;
    private int callState;
    private int retryCount2;
    private boolean listening;
    private Timer pollTimer;
    private BleDeviceManager[] deviceManagers;
    private Timer retryTimer;
    private DeviceEntry[] deviceEntries;
    private com.valrolio.rtrivr2.domain.AlarmNotifier allDeviceVolume;
    private com.valrolio.rtrivr2.domain.AlarmNotifier[] alarmControllers;
    private SensorManager sensorManager;
    private ShakeSensorListener sensorListener;
    private NotificationManager notificationManager;
    private List<String> connectedAddresses;
    private String connectingAddress;
    private boolean activeFlag;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> disconnectQueue;
    private HashMap<String, BleManager<BleCallback>> managers;
    private boolean scanning;
    private int connectCount;
    private final Handler handler = new ServiceHandler(this);
    private boolean busy = false;
    private boolean initialized = false;
    private boolean started2 = false;
    private boolean isNetworkEnabled = false;
    private String lastMessage = "";
    private int connectState = 0;

    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "systemBroadcastReceive: " + action;

            // Turning the screen on and turning it off both call stopAll in the same way.
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                stopAll();
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                stopAll();
            } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.STATE_OFF);
            }
        }
    };

    private BroadcastReceiver internalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "mInteralBroadcastReceiver: " + action;

            if ("com.shenzhen.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN".equals(action)) {
                String token = intent.getStringExtra("com.shenzhen.android.orbit.proximity.EXTRA_LOGIN_WITH_FACEBOOK_TOKEN");
                loginWithFacebookEmail(token);
            } else if ("com.shenzhen.android.orbit.proximity.BROADCAST_CLOSE_ALARM".equals(action)) {
                // -1 means the extra was absent, and then nothing happens. An index in range
                // cleans up that device. Any other out-of-range value clears notifications
                // instead.
                int position = intent.getIntExtra("com.shenzhen.android.orbit.proximity.EXTRA_CLOSE_INDEX_ALARM", -1);
                if (position >= 0 && position < getDeviceCount()) {
                    cleanupDevice(position);
                } else if (position != -1) {
                    clearNotifications();
                }
            } else if ("com.shenzhen.android.rtrivr2.device_connected".equals(action)) {
                String address = intent.getStringExtra("com.shenzhen.android.rtrivr2.extra_device_connected");
                // Only events for the device being added are forwarded, matched case-sensitively.
                // The cancel branch below ignores case.
                if (address != null && pendingDevice != null && address.equals(pendingDevice.getAddress())) {
                    String messageText = "BROADCAST_DEVICE_CONNECTED: " + address;
                    BleSession eventMessage = new BleSession();
                    eventMessage.setFirmwareVersion("com.shenzhen.android.rtrivr2.addnewdevice_connected");
                    org.greenrobot.eventbus.c_2.c().a(eventMessage);
                }
            } else if ("com.shenzhen.android.rtrivr2.device_discoveryservices".equals(action)) {
                String address = intent.getStringExtra("com.shenzhen.android.rtrivr2.extra_device_discoveryservices");
                if (address != null && pendingDevice != null && address.equals(pendingDevice.getAddress())) {
                    String messageText = "BROADCAST_DEVICE_CONNECTED: " + address;
                    BleSession eventMessage = new BleSession();
                    eventMessage.setFirmwareVersion("com.shenzhen.android.rtrivr2.addnewdevice_discoveryservices");
                    org.greenrobot.eventbus.c_2.c().a(eventMessage);
                }
            } else if ("com.shenzhen.android.rtrivr2.addnewdevice_startscan".equals(action)) {
                // A new add-device scan drops any earlier candidate and the collected names before
                // scanning starts.
                lastMessage = intent.getStringExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE");
                pendingDevice = null;
                addingDevice = true;
                addressToName.clear();
                pendingCount = 0;
                startScanCompat("BROADCAST_ADDNEWDEVICE_STARTSCAN");
                String messageText = "readstartScan " + lastMessage;
                // Message 11 is queued for 30 000 ms later only if the scan actually set scanning.
                if (scanning) {
                    handler.sendEmptyMessageDelayed(11, 30000L);
                }
            } else if ("com.shenzhen.android.rtrivr2.addnewdevice_delete".equals(action)) {
                // Pending 10 and 11 are removed first so a queued message from the ended flow
                // cannot fire afterwards.
                handler.removeMessages(10);
                handler.removeMessages(11);
                addingDevice = false;
                lastMessage = "";
                removeCurrentDevice();
                // sendEmptyMessageAtTime uses uptime, and 100 ms after boot is already past.
                // Message 11 therefore runs as soon as the looper reaches it.
                handler.sendEmptyMessageAtTime(11, 100L);
            } else if ("com.shenzhen.android.rtrivr2.boundnewdevice_fail_delete".equals(action)) {
                String deviceAddress = intent.getStringExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE");
                handler.removeMessages(10);
                handler.removeMessages(11);
                addingDevice = false;
                lastMessage = "";
                onBindFailed(deviceAddress);
                handler.sendEmptyMessageAtTime(11, 100L);
            } else if ("com.shenzhen.android.rtrivr2.BROADCAST_BOUNDNEWDEVICE_FAIL_DELETE_CANCEL".equals(action)) {
                String deviceAddress = intent.getStringExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE");
                // With no pending device, or a null address extra, nothing is torn down.
                if (pendingDevice != null && pendingDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
                    handler.removeMessages(10);
                    handler.removeMessages(11);
                    addingDevice = false;
                    lastMessage = "";
                    onBindFailed(deviceAddress);
                    handler.sendEmptyMessageAtTime(11, 100L);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_DFU_READY".equals(action)) {
                int index = intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
                // Runs only while the device status is 4. The manager is stopped and scanning
                // halted before onDfuReady, and cleanup comes last.
                if (getDeviceStatus(index) == 4) {
                    setDeviceFlag2(index, false);
                    String messageText = "dfu BROADCAST_DFU_READY: " + index;
                    stopManager(index);
                    setDeviceEnabled(index, true);
                    started2 = true;
                    stopScanCompat("BROADCAST_EnterDFUMode");
                    deviceManagers[index].onDfuReady();
                    cleanupDevice(index);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode".equals(action)) {
                // Leaving DFU re-disables every device and clears started2, undoing the DFU-ready
                // branch.
                for (int i = 0; i < getDeviceCount(); i++) {
                    setDeviceEnabled(i, false);
                }
                started2 = false;
            } else if ("BRAODCAST_CAMERA".equals(action)) {
                boolean cameraStatus = intent.getBooleanExtra("com.shenzhen.android.rtrivr2.Camera", false);
                // The device index comes from the retryCount2 field, not from the intent.
                setDeviceFlag3(retryCount2, cameraStatus);
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ACTION_SHUTDOWN".equals(action)) {
                MyApplication.getInstance().cancelReconnect();
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_ON".equals(action)) {
                // Every manager is reset to connect mode 1 with cleared send counts before the
                // scan restarts.
                pendingCount = 0;
                started2 = false;
                for (int i = 0; i < getDeviceCount(); i++) {
                    setDeviceEnabled(i, false);
                    deviceManagers[i].setConnectMode(1);
                    deviceManagers[i].resetSendCount();
                }
                handler.removeMessages(10);
                handler.removeMessages(11);
                startScanCompat("BROADCAST_BLUETOOTH_ON");
                if (scanning) {
                    handler.sendEmptyMessageDelayed(11, 30000L);
                }
                // Guarded by null so repeated Bluetooth-on broadcasts never start a second poll
                // timer. The poll runs at once, then every 3000 ms.
                if (scanTimer == null) {
                    scanTimer = new Timer();
                    scanTimer.schedule(new RssiPollTask(), 0L, 3000L);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF".equals(action)) {
                started2 = false;
                pendingCount = 0;
                removeCurrentDevice();
                MyApplication.getInstance().cancelReconnect();
                // Nulling after cancel lets the next Bluetooth-on create a fresh timer.
                if (scanTimer != null) {
                    scanTimer.purge();
                    scanTimer.cancel();
                    scanTimer = null;
                }
                // activeFlag and the queue clears are repeated on every pass, which does no harm.
                // With zero devices they are not reached at all.
                for (int i = 0; i < getDeviceCount(); i++) {
                    deviceManagers[i].setAutoConnect(true);
                    deviceManagers[i].setManualReconnectCount(0);
                    connectedAddresses.remove(deviceManagers[i].getAddress());
                    managers.remove(deviceManagers[i].getAddress());
                    activeFlag = false;
                    connectQueue.clear();
                    disconnectQueue.clear();
                    deviceManagers[i].setBound(false);
                    deviceManagers[i].resetSendCount();
                }
            } else if ("com.valrolio.rtrivr2.RECONNECT".equals(action)) {
                // Acts only while a connection is in progress. Clearing activeFlag before
                // connectNext lets the next queued device start.
                if (connectingAddress != null) {
                    closeGatt(connectingAddress);
                    activeFlag = false;
                    connectNext("release GATT reconnect");
                }
            } else if ("com.valrolio.rtrivr2.BROADCAST_FCM_GETDEVICESLIST_STATE".equals(action)) {
                // The request goes out on the event bus as a BleDevice whose address holds the
                // request text.
                BleDevice msg = new BleDevice("");
                msg.setAddress("request get devices list");
                org.greenrobot.eventbus.c_2.c().a(msg);

            } else if ("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE".equals(action)) {
                int networkType = intent.getIntExtra("buttonType", -1);
                // Type 4 checks only the safe zone. Type 5 also stops ringing for devices on a
                // safe Wi-Fi network.
                if (networkType == 4) {
                    for (int i = 0; i < getDeviceCount(); i++) {
                        if (!isInSafeZone(i)) {
                            refreshManagerState(i);
                        } else {
                            stopRinging(i);
                        }
                    }
                } else if (networkType == 5) {
                    // This loop runs to deviceManagers.length, not getDeviceCount.
                    for (int i = 0; i < deviceManagers.length; i++) {
                        if (isConnectedToSafeWifi(i)) {
                            stopRinging(i);
                        } else if (!isInSafeZone(i)) {
                            refreshManagerState(i);
                        } else {
                            stopRinging(i);
                        }
                    }
                }
            } else if (!"com.valrolio.rtrivr2.BROADCAST_FLASHLIGHT_FLASH".equals(action)
                    && "com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE".equals(action)) {
                // Any existing alert for the id is removed first, so an update replaces it and
                // does not duplicate it.
                int id = intent.getIntExtra("EXTRA_SMARTBEAN_ID", 0);
                removeProximityAlert(id);
                if (pendingIndexes.contains(id)) {
                    // The cast selects remove(Object), removing the value id instead of the
                    // element at position id.
                    pendingIndexes.remove((Integer) id);
                }
                Bundle bundle = intent.getBundleExtra("EXTRA_SMARTBEAN");
                if (bundle != null) {
                    SmartReminderBean smartReminderBean = bundle.getParcelable("EXTRA_SMARTBEAN");
                    // Only beans of type 1 get a proximity alert again. Any other type just leaves
                    // the old one removed.
                    if (smartReminderBean != null && smartReminderBean.getType() == 1) {
                        addProximityAlert(smartReminderBean);
                    }
                }
            }
        }
    };

    private final IBinder binder = new LocalBinder();

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String message = "onCallStateChanged: State - " + state;
            // The values are TelephonyManager call states: 1 ringing, 2 off-hook, 0 idle. Only an
            // incoming ring stops everything.
            if (state == 1) {
                stopAll();
                callState = 1;
            } else if (state == 2) {
                callState = 2;
            } else if (state == 0) {
                callState = 0;
            }
        }
    };

    /**
     * Legacy scan path for older platforms, feeding the same handler as the Lollipop callback.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    private UserMode userMode = UserMode.USER_IDLE;
    private final Object lock = new Object();
    private long lastTimestamp = 0L;
    private final Queue<String> messageQueue = new LinkedList<>();
    private long lastCheckTime = 0L;
    private int attempts = 0;
    private boolean isRetrying = false;
    private boolean stopped = false;

    private BroadcastReceiver proximityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean entering = intent.getBooleanExtra("entering", false);
            String locationName = intent.getBundleExtra("com.valrolio.rtrivr2.service.ProximityAlert")
                    .getString("locationName");
            String mac = intent.getBundleExtra("com.valrolio.rtrivr2.service.ProximityAlert").getString("mac");
            int id = intent.getBundleExtra("com.valrolio.rtrivr2.service.ProximityAlert").getInt("id");
            // Only leaving a location raises an alert for a device that is not connected
            if (!entering && deviceManagers != null && deviceManagers.length > 0) {
                // Only the first matching manager that is not connected raises the alert, and the
                // loop returns after it.
                for (BleDeviceManager manager : deviceManagers) {
                    if (!TextUtils.isEmpty(manager.getAddress()) && manager.getAddress().equals(mac)
                            && !manager.isConnected()) {
                        showLocationAlert(manager.getName(), locationName, id);
                        int index = findDeviceIndex(manager.getAddress());
                        // The bounds check keeps triggerAlarm from receiving a -1 or stale index
                        // from findDeviceIndex.
                        if (index >= 0 && index < getDeviceCount()) {
                            triggerAlarm(index, com.valrolio.rtrivr2.domain.AlarmNotifier.LOCATION_ALERT);
                        }
                        return;
                    }
                }
            }
        }
    };

    private void sendFinButtonState(int position) {
        // The state is stored on the manager before the local broadcast that announces it goes
        // out.
        deviceManagers[position].setFinState(getDeviceStatus2(position));
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE");
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", position);
        a.e.a.a_2.a(this).a(intent);
    }

    private void sendPhotoMessage() {
        Intent intent = new Intent();
        intent.setAction("com.shenzhen.android.rtrivr2.photomsg");
        sendBroadcast(intent);
    }

    private boolean sendRingCommand(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> bleManager = managers.get(address);
        // Returns false when no BLE manager is registered for the address.
        if (bleManager == null) {
            return false;
        }
        if ("NORDIC".equals(bleManager.getType())) {
            DeviceSettingsRecord deviceInfo = deviceManagers[index].getRecord();
            // NORDIC sends 129 when both record flags are set, otherwise 1. Any type other than
            // NORDIC or DIALOG gets false.
            return bleManager.sendCommand(deviceInfo.isRtrivrNotification() && deviceInfo.isCubeMobileDisconnection() ? 129 : 1);
        }
        if ("DIALOG".equals(bleManager.getType())) {
            // For DIALOG nothing is sent here. The result is only whether a command is already
            // pending.
            return bleManager.hasPendingCommand();
        }
        return false;
    }

    private void stopRinging(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        if (manager == null) {
            return;
        }
        // Each stop request is repeated 5 times. With no manager for the address, the method
        // returns at once.
        for (int i = 0; i < 5; i++) {
            if ("NORDIC".equals(manager.getType())) {
                setDisconnectNotification(index, false);
                setConnectionNotification(index, false);
            } else if ("DIALOG".equals(manager.getType())) {
                manager.ringAlarm(false, false);
            }
        }
    }

    private LabeledCount loadDeviceInfo(int index) {
        // Keys are the device address plus "gcm_info" plus a suffix. A device never saved reads
        // back as 0, "" and false.
        String storageKey = getDeviceAddress(index) + "gcm_info";
        SharedPreferences prefs = context.getSharedPreferences("szeureka_bleinstall", 0);
        int id = prefs.getInt(storageKey + "id", 0);
        String name = prefs.getString(storageKey + "pos", "");
        boolean enabled = prefs.getBoolean(storageKey + "isConnected", false);
        return new LabeledCount(id, name, enabled);
    }

    /**
     * Both the response and the failure are discarded.
     */
    private Callback<b0> createEmptyCallback() {
        return new Callback<b0>() {
            @Override
            public void onFailure(Call<b0> statusResponseCall, Throwable t) {
            }

            @Override
            public void onResponse(Call<b0> statusResponseCall, Response<b0> response) {
            }
        };
    }

    /**
     * False when nothing has been stored for this address.
     */
    private boolean isInSafeZone2(int index) {
        String key = getDeviceAddress(index) + "SafeZoneState";
        return context.getSharedPreferences("szeureka_bleinstall", 0).getBoolean(key, false);
    }

    private List<String> getSafeZoneWifi(int index) {
        String key = getDeviceAddress(index) + "SafeZoneWifi";
        return PrefsHelper.loadStringList(context, key);
    }

    /**
     * Returns true only to the first caller while isRetrying is false, and resets attempts.
     * isRetrying is never cleared in this method.
     */
    private boolean tryBeginSession() {
        if (!isRetrying) {
            attempts = 0;
            isRetrying = true;
            return true;
        }
        return false;
    }

    /**
     * Discards both outcomes, the same as createEmptyCallback.
     */
    private Callback<b0> createNoopCallback() {
        return new Callback<b0>() {
            @Override
            public void onFailure(Call<b0> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<b0> call, Response<b0> response) {
            }
        };
    }

    // Puts the saved alarm stream volume back when no alarm controller is active
    private void restoreVolume() {
        boolean anyDeviceSilent = false;
        for (int i = 0; i < alarmControllers.length; i++) {
            if (alarmControllers[i] != null && alarmControllers[i].isSilent()) {
                anyDeviceSilent = true;
            }
        }
        if (allDeviceVolume != null && allDeviceVolume.isSilent()) {
            anyDeviceSilent = true;
        }
        // A single silent controller, or a silent all-device notifier, leaves the current volume
        // unchanged.
        if (anyDeviceSilent) {
            return;
        }
        AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        int targetVolume = getRingtoneVolume();
        boolean syncEnabled = isRingtoneVolumeFlagSet();
        boolean hasDndAccess = true;
        // Before Android N the Do Not Disturb access check does not exist, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            hasDndAccess = notificationManager.isNotificationPolicyAccessGranted();
        }
        // The volume is written only for a non-negative target that differs from the current
        // level, with sync enabled and policy access.
        if (targetVolume >= 0 && targetVolume != currentVolume && hasDndAccess && syncEnabled) {
            try {
                // setStreamVolume can throw SecurityException in Do Not Disturb, so a failure here
                // leaves the volume as it was. FLAG_PLAY_SOUND plays a feedback tone.
                audio.setStreamVolume(AudioManager.STREAM_ALARM, targetVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception ignored) {
            }
        }
    }

    private void resetDeviceState(int index) {
        deviceManagers[index].setPairState(-1);
    }
}
