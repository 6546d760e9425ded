package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.activity.StartFlashActivity;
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
import com.valrolio.rtrivr2.multiconnectprofile.NordicDialogBleManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.AddressFormatter;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.LocationInfo;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.NetworkUtil;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PlayServicesChecker;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.ReminderStore;
import com.valrolio.rtrivr2.util.ToastHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.ApiResponse;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.BoundStateResponse;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.DeviceLocation;
import com.valrolio.rtrivr2.util.bean.DeviceStatusRequest;
import com.valrolio.rtrivr2.util.bean.DevicesBatch;
import com.valrolio.rtrivr2.util.bean.EmailRequest;
import com.valrolio.rtrivr2.util.bean.ErrorResponse;
import com.valrolio.rtrivr2.util.bean.FoundLostDevice;
import com.valrolio.rtrivr2.util.bean.LabeledCount;
import com.valrolio.rtrivr2.util.bean.LocationRecord;
import com.valrolio.rtrivr2.util.bean.Positions;
import com.valrolio.rtrivr2.util.bean.ValueBean;
import com.xdandroid.hellodaemon.AbsWorkService;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground BLE service that keeps one BleManager per device address, reacts to GATT callbacks,
 * and mirrors device and account state to the server and to EventBus subscribers.
 * <p>
 * The service owns up to maxConnections device slots and runs all scan, connect, alarm
 * and polling work as messages on one handler. The message codes 52 to 57 and 72 to 77 cover slots
 * 0 to 5 only, whatever maxConnections is set to.
 * <p>
 * Per-device state lives in parallel arrays (deviceManagers, deviceStates, alarmControllers) that
 * share one slot index, while GATT managers and connected addresses are keyed by MAC address.
 * Handler messages for a device use a base code plus its slot, so slot 3 with base 72 gives code
 * 75.
 * <p>
 * The slot of an address comes from getDeviceIndexByMac(), while deviceList is indexed by
 * indexOfDevice(). The two indexes for one address can differ, so never use one to read the other.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {

    /**
     * 用户登录状态
     * USER_NO_ID is guest mode without an account, and USER_ID is a signed-in account.
     * Decides how a rename is applied: USER_NO_ID renames locally, and USER_ID goes through the
     * server first.
     */
    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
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
     * Returns this service instance to clients binding in the same process.
     */
    public class LocalBinder extends Binder {
        public BleProfileService getService() {
            return BleProfileService.this;
        }
    }

    /**
     * Sets the length of every per-slot array and is reset to 6 in onCreate.
     * Upper bound on simultaneously managed devices. It is public and static, so it is shared by
     * every instance.
     */
    public static int maxConnections = 6;
    private BluetoothLeScanner leScanner;
    private ScanResultCallback scanCallback;
    private boolean addingDevice;
    private BluetoothDevice pendingDevice;
    private Map<String, String> addressToName;
    private int pendingConnectCount;
    private Timer auxTimer;
    private Map<String, List<String>> primaryListMap;
    private Map<String, List<String>> secondaryListMap;
    private String currentKey;
    private LocationManager locationManager;
    private List<Integer> proximityAlertIds;
    private DeviceConfig userInfo;
    private LostRecordData lostRecord;
    // ── Location tracking ────────────────────────────────────────────────────────
    private Location lastLocation;
    private Context context;
    // ── Timers ───────────────────────────────────────────────────────────────────
    private Timer rssiPollTimer;
    private int callState;
    private int selectedDeviceIndex;
    private boolean listening;
    private Timer pollTimer;
    // ── BLE state ────────────────────────────────────────────────────────────────
    private BleDeviceManager[] deviceManagers;
    private Timer retryTimer;
    private AlarmNotifier findPhoneAlarm;
    // ── Alarm state ──────────────────────────────────────────────────────────────
    private AlarmNotifier[] alarmControllers;
    private SensorManager sensorManager;
    private ShakeSensorListener sensorListener;
    // ── UI ───────────────────────────────────────────────────────────────────────
    private NotificationManager notificationManager;

    // ── Misc ─────────────────────────────────────────────────────────────────────
    /**
     * Addresses already queued for connection; enqueueConnect uses this list to reject duplicates.
     * Filled together with disconnectQueue, in the same order, by collectConnectableDevices.
     */
    private List<String> connectedAddresses;

    /**
     * Address currently being connected; released on the first DIALOG notification from that
     * device.
     */
    private String connectingAddress;
    private boolean connectInProgress;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> disconnectQueue;

    /**
     * Keyed by the exact address string each device manager reports.
     * Keyed by Bluetooth address; an entry is dropped when Bluetooth turns off.
     * Keyed by device address. deviceManagers is indexed by slot, so most callbacks map an address
     * to a slot before using both.
     */
    private HashMap<String, BleManager<BleCallback>> managers;
    private boolean scanning;
    private int connectCount;

    // ── Messaging ────────────────────────────────────────────────────────────────
    /**
     * Connection callbacks post messages here so their handling runs on the handler's thread.
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new ServiceHandler(this);
    private boolean locationEnabled = false;
    private boolean gpsEnabled = false;
    private boolean inDfuMode = false;
    private boolean isNetworkEnabled = false;
    private String productType = "";
    private int connectState = 0;

    /**
     * Static, so it is shared by every instance of the service.
     */
    public static Disposable serviceDisposable;
    private int retryCount;
    private String lastEmail;

    // ── Remote config ────────────────────────────────────────────────────────────
    /**
     * Ordered independently of deviceManagers, so the same mac can sit at different indices in the
     * two; convert with indexOfDevice and getDeviceIndexByMac.
     */
    private List<DeviceInfoBean> deviceList;

    /**
     * Holds, per mac, the time of the last found-report the server accepted.
     */
    private Map<String, ValueBean> deviceLocationMap;

    // ── Per-device state arrays (indexed by device index) ────────────────────────
    /**
     * Indexed like deviceManagers; updateRssi reads deviceStates[index] with a manager index.
     */
    private LocationState[] deviceStates;

    /**
     * Cleared whether the found-report call succeeds or fails.
     */
    private boolean connectPending;
    private int idleScanTicks;

    /**
     * Maps a device address to its timestamp list, capped at 1000 per address.
     */
    private Map<String, List<String>> addressTimestamps;
    private Map<String, List<String>> emailKillTimestamps;
    private Timer calendarTimer;
    private Timer verifiedCheckTimer;
    private Timer reconnectTimer;
    private boolean started = false;

    /**
     * Minimum gap between location reports, in the units of AppPrefs.currentSeconds().
     */
    private static final long MIN_INTERVAL = 120;
    private static final int MSG_START_SCAN=10;
    static final int MSG_CALENDAR_CHECK = 12;
    private Map<String, List<String>> addressToValues;
    private BluetoothLeScanner bleScanner;
    private Map<String, String> addressValueMap;
    private String savedText;
    private DeviceConfig deviceConfig;
    private int stateValue;
    private Timer probeTimer;
    private boolean scanRequested;
    private boolean scanStarted = false;
    private boolean serviceStarted = false;
    private long lastReportTime = 0L;
    private int reportCount = 0;
    private boolean uploadPending = false;
    private int selectedIndex;
    private boolean uiActive;
    private final boolean[] alertPending = new boolean[maxConnections];

    /**
     * Seconds since the epoch, set on each saved location.
     */
    private long lastLocationTime = 0;
    private String lastActiveAddress;
    private boolean isConnecting;
    public static boolean stopRequested;
    private int activeDeviceIndex;
    private int serviceKillCount = 0;
    private long lastTime = 0L;
    private boolean scanPaused = false;
    private final Object signMutex = new Object();
    private boolean waiting = false;
    private boolean hasNextConnect = false;
    private int disconnectCount = 0;
    private BluetoothDevice connectingDevice;
    private Map<String, List<String>> addressGroups;
    private String pendingAddress;

    /**
     * While true, startScan refuses to start.
     */
    private boolean scanBlocked = false;
    private long lastEventTime = 0L;
    private int eventCount = 0;
    private String currentAddress;
    private int reconnectCount;
    private int scanCount;
    private BluetoothLeScanner bluetoothLeScanner;
    private int lastConnectionState;
    private int scanCounter;
    private AlarmNotifier[] alarmNotifiers;
    private String lastStatus = "";
    private int alarmState;
    private Context appContext;
    private final Queue<String> pendingQueue = new LinkedList<>();
    private Map<String, List<String>> addressListMap;
    private Map<String, List<String>> pendingListMap;
    private LostRecordData lostRecordData;
    private int connectIndex;
    private int reconnectIndex;
    private AlarmNotifier alarmNotifier;
    private Queue<BluetoothDevice> reconnectQueue;
    private long lastActionTime = 0L;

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
                    eventMessage.setCommand("com.shenzhen.android.rtrivr2.addnewdevice_connected");
                    EventBus.getDefault().post(eventMessage);
                }
            } else if ("com.shenzhen.android.rtrivr2.device_discoveryservices".equals(action)) {
                String address = intent.getStringExtra("com.shenzhen.android.rtrivr2.extra_device_discoveryservices");
                if (address != null && pendingDevice != null && address.equals(pendingDevice.getAddress())) {
                    String messageText = "BROADCAST_DEVICE_CONNECTED: " + address;
                    BleSession eventMessage = new BleSession();
                    eventMessage.setCommand("com.shenzhen.android.rtrivr2.addnewdevice_discoveryservices");
                    EventBus.getDefault().post(eventMessage);
                }
            } else if ("com.shenzhen.android.rtrivr2.addnewdevice_startscan".equals(action)) {
                // A new add-device scan drops any earlier candidate and the collected names before
                // scanning starts.
                productType = intent.getStringExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE");
                pendingDevice = null;
                addingDevice = true;
                addressToName.clear();
                pendingConnectCount = 0;
                startScanCompat("BROADCAST_ADDNEWDEVICE_STARTSCAN");
                String messageText = "readstartScan " + productType;
                // Message 11 is queued for 30 000 ms later only if the scan actually set scanning.
                if (scanning) {
                    handler.sendEmptyMessageDelayed(11, 30000L);
                }
            } else if ("com.shenzhen.android.rtrivr2.addnewdevice_delete".equals(action)) {
                // Pending 10 and 11 are removed first so a queued message from the ended flow
                // cannot fire afterwards.
                handler.removeMessages(MSG_START_SCAN);
                handler.removeMessages(11);
                addingDevice = false;
                productType = "";
                removeCurrentDevice();
                // sendEmptyMessageAtTime uses uptime, and 100 ms after boot is already past.
                // Message 11 therefore runs as soon as the looper reaches it.
                handler.sendEmptyMessageAtTime(11, 100L);
            } else if ("com.shenzhen.android.rtrivr2.boundnewdevice_fail_delete".equals(action)) {
                String deviceAddress = intent.getStringExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE");
                handler.removeMessages(MSG_START_SCAN);
                handler.removeMessages(11);
                addingDevice = false;
                productType = "";
                onBindFailed(deviceAddress);
                handler.sendEmptyMessageAtTime(11, 100L);
            } else if ("com.shenzhen.android.rtrivr2.BROADCAST_BOUNDNEWDEVICE_FAIL_DELETE_CANCEL".equals(action)) {
                String deviceAddress = intent.getStringExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_DEVICE");
                // With no pending device, or a null address extra, nothing is torn down.
                if (pendingDevice != null && pendingDevice.getAddress().equalsIgnoreCase(deviceAddress)) {
                    handler.removeMessages(MSG_START_SCAN);
                    handler.removeMessages(11);
                    addingDevice = false;
                    productType = "";
                    onBindFailed(deviceAddress);
                    handler.sendEmptyMessageAtTime(11, 100L);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_DFU_READY".equals(action)) {
                int index = intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
                // Runs only while the device status is 4. The manager is reconnected and scanning
                // halted before setReady, and cleanup comes last.
                if (getDeviceState(index) == 4) {
                    setAutoConnect(index, false);
                    String messageText = "dfu BROADCAST_DFU_READY: " + index;
                    reconnectManager(index);
                    setCameraOrDfuMode(index, true);
                    inDfuMode = true;
                    stopScanCompat("BROADCAST_EnterDFUMode");
                    deviceManagers[index].setReady(false);
                    cleanupDevice(index);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode".equals(action)) {
                // Leaving DFU clears cameraOrDfuMode on every device and clears inDfuMode, undoing the DFU-ready
                // branch.
                for (int i = 0; i < getDeviceCount(); i++) {
                    setCameraOrDfuMode(i, false);
                }
                inDfuMode = false;
            } else if ("BRAODCAST_CAMERA".equals(action)) {
                boolean cameraStatus = intent.getBooleanExtra("com.shenzhen.android.rtrivr2.Camera", false);
                // The device index comes from the selectedDeviceIndex field, not from the intent.
                setCameraOrDfuMode(selectedDeviceIndex, cameraStatus);
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ACTION_SHUTDOWN".equals(action)) {
                MyApplication.getInstance().cancelReconnect();
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_ON".equals(action)) {
                // Every manager is reset to connect mode 1 with cleared send counts before the
                // scan restarts.
                pendingConnectCount = 0;
                inDfuMode = false;
                for (int i = 0; i < getDeviceCount(); i++) {
                    setCameraOrDfuMode(i, false);
                    deviceManagers[i].setConnectMode(1);
                    deviceManagers[i].resetSendCount();
                }
                handler.removeMessages(MSG_START_SCAN);
                handler.removeMessages(11);
                startScanCompat("BROADCAST_BLUETOOTH_ON");
                if (scanning) {
                    handler.sendEmptyMessageDelayed(11, 30000L);
                }
                // Guarded by null so repeated Bluetooth-on broadcasts never start a second poll
                // timer. The poll runs at once, then every 3000 ms.
                if (rssiPollTimer == null) {
                    rssiPollTimer = new Timer();
                    rssiPollTimer.schedule(new RssiPollTask(), 0L, 3000L);
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF".equals(action)) {
                inDfuMode = false;
                pendingConnectCount = 0;
                removeCurrentDevice();
                MyApplication.getInstance().cancelReconnect();
                // Nulling after cancel lets the next Bluetooth-on create a fresh timer.
                if (rssiPollTimer != null) {
                    rssiPollTimer.purge();
                    rssiPollTimer.cancel();
                    rssiPollTimer = null;
                }
                // connectInProgress and the queue clears are repeated on every pass, which does no harm.
                // With zero devices they are not reached at all.
                for (int i = 0; i < getDeviceCount(); i++) {
                    deviceManagers[i].setAutoConnect(true);
                    deviceManagers[i].setManualReconnectCount(0);
                    connectedAddresses.remove(deviceManagers[i].getAddress());
                    managers.remove(deviceManagers[i].getAddress());
                    connectInProgress = false;
                    connectQueue.clear();
                    disconnectQueue.clear();
                    deviceManagers[i].setBound(false);
                    deviceManagers[i].resetSendCount();
                }
            } else if ("com.valrolio.rtrivr2.RECONNECT".equals(action)) {
                // Acts only while a connection is in progress. Clearing connectInProgress before
                // connectNext lets the next queued device start.
                if (connectingAddress != null) {
                    closeGatt(connectingAddress);
                    connectInProgress = false;
                    connectNext("release GATT reconnect");
                }
            } else if ("com.valrolio.rtrivr2.BROADCAST_FCM_GETDEVICESLIST_STATE".equals(action)) {
                // The request goes out on the event bus as a BleDevice whose command holds the
                // request text.
                BleDevice msg = new BleDevice("");
                msg.setCommand("request get devices list");
                EventBus.getDefault().post(msg);

            } else if ("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE".equals(action)) {
                int networkType = intent.getIntExtra("buttonType", -1);
                // Type 4 checks only the safe time. Type 5 also stops ringing for devices on a
                // safe Wi-Fi network.
                if (networkType == 4) {
                    for (int i = 0; i < getDeviceCount(); i++) {
                        if (!isInSafeTime(i)) {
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
                        } else if (!isInSafeTime(i)) {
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
                if (proximityAlertIds.contains(id)) {
                    // The cast selects remove(Object), removing the value id instead of the
                    // element at position id.
                    proximityAlertIds.remove((Integer) id);
                }
                Bundle bundle = intent.getBundleExtra("EXTRA_SMARTBEAN");
                if (bundle != null) {
                    SmartReminderBean smartReminderBean = bundle.getParcelable("EXTRA_SMARTBEAN");
                    // Only beans of type 1 get a proximity alert again. Any other type just leaves
                    // the old one removed.
                    if (smartReminderBean != null && smartReminderBean.getIsEnable() == 1) {
                        addProximityAlert(smartReminderBean);
                    }
                }
            }
        }
    };
    // ── Connection ───────────────────────────────────────────────────────────────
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
     * Used before API 21; it forwards to the same handler as the newer callback, so both scan
     * paths share one code path.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    /**
     * Set to USER_ID on a successful login and back to USER_IDLE on logout.
     */
    private UserMode userMode = UserMode.USER_IDLE;
    private final Object lock = new Object();
    private long lastLocationReportTime = 0L;
    private final Queue<String> foundMacQueue = new LinkedList<>();
    private long lastCheckTime = 0L;
    private int locationAttempts = 0;
    // ── Runtime flags ────────────────────────────────────────────────────────────
    private boolean locationRequestPending = false;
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
                        showNotification(manager.getName(), locationName, id);
                        int index = getDeviceIndexByMac(manager.getAddress());
                        // The bounds check keeps handleAlarmMode from receiving a -1 or stale index
                        // from getDeviceIndexByMac.
                        if (index >= 0 && index < getDeviceCount()) {
                            handleAlarmMode(index, AlarmNotifier.MODE_LOCATION_ALERT);
                        }
                        return;
                    }
                }
            }
        }
    };

    private void sendFindButtonState(int position) {
        // The state is stored on the manager before the local broadcast that announces it goes
        // out.
        deviceManagers[position].setDeviceStatus(getAlarmStatus(position));
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE");
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
        if ("NORDIC".equals(bleManager.getChipType())) {
            DeviceSettingsRecord settings = deviceManagers[index].getRecord();
            // NORDIC sends 129 when both record flags are set, otherwise 1. Any type other than
            // NORDIC or DIALOG gets false.
            return bleManager.cmdSetAlarm(settings.isRtrivrNotification() && settings.isCubeMobileDisconnection() ? 129 : 1);
        }
        if ("DIALOG".equals(bleManager.getChipType())) {
            // For DIALOG nothing is sent here. The result is only whether a command is already
            // pending.
            return bleManager.cmdAlarmOn();
        }
        return false;
    }

    /**
     * Stops the tag's ring, the counterpart of sendRingCommand: NORDIC writes alert level 0 (128
     * keeps the link-loss bit when both record flags are set), DIALOG sends the alarm-off frame.
     * Returns false when no BLE manager is registered for the address.
     */
    private boolean stopRingCommand(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> bleManager = managers.get(address);
        if (bleManager == null) {
            return false;
        }
        if ("NORDIC".equals(bleManager.getChipType())) {
            DeviceSettingsRecord settings = deviceManagers[index].getRecord();
            return bleManager.cmdSetAlarm(settings.isRtrivrNotification() && settings.isCubeMobileDisconnection() ? 128 : 0);
        }
        if ("DIALOG".equals(bleManager.getChipType())) {
            return bleManager.cmdAlarmOff();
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
            if ("NORDIC".equals(manager.getChipType())) {
                setDisconnectNotification(index, false);
                setConnectionNotification(index, false);
            } else if ("DIALOG".equals(manager.getChipType())) {
                manager.cmdSettingsMCU(false, false);
            }
        }
    }

    private LabeledCount loadDeviceInfo(int index) {
        // Keys are the device address plus "gcm_info" plus a suffix. A device never saved reads
        // back as 0, "" and false.
        String storageKey = getDeviceAddress(index) + "gcm_info";
        SharedPreferences prefs = context.getSharedPreferences("szeureka_bleinstall", 0);
        int alertType = prefs.getInt(storageKey + "id", 0);
        String positionDate = prefs.getString(storageKey + "pos", "");
        boolean connected = prefs.getBoolean(storageKey + "isConnected", false);
        return new LabeledCount(alertType, positionDate, connected);
    }

    /**
     * Both the response and the failure are discarded.
     */
    private Callback<ResponseBody> createEmptyCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> statusResponseCall, Throwable t) {
            }

            @Override
            public void onResponse(Call<ResponseBody> statusResponseCall, Response<ResponseBody> response) {
            }
        };
    }

    /**
     * False when nothing has been stored for this address.
     */
    private boolean isSafeZoneEnabled(int index) {
        String key = getDeviceAddress(index) + "SafeZoneState";
        return context.getSharedPreferences("szeureka_bleinstall", 0).getBoolean(key, false);
    }

    private List<String> getSafeZoneWifi(int index) {
        String key = getDeviceAddress(index) + "SafeZoneWifi";
        return PrefsHelper.loadStringList(context, key);
    }

    /**
     * Returns true only to the first caller while locationRequestPending is false, and resets locationAttempts.
     * locationRequestPending is never cleared in this method.
     */
    private boolean tryBeginLocationRequest() {
        if (!locationRequestPending) {
            locationAttempts = 0;
            locationRequestPending = true;
            return true;
        }
        return false;
    }

    /**
     * Discards both outcomes, the same as createEmptyCallback.
     */
    private Callback<ResponseBody> createNoopCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
        };
    }

    // Puts the saved alarm stream volume back when no alarm controller is active
    private void restoreVolume() {
        boolean anySounding = false;
        for (int i = 0; i < alarmControllers.length; i++) {
            if (alarmControllers[i] != null && alarmControllers[i].isSounding()) {
                anySounding = true;
            }
        }
        if (findPhoneAlarm != null && findPhoneAlarm.isSounding()) {
            anySounding = true;
        }
        // A single sounding controller, or a sounding find-phone notifier, leaves the current volume
        // unchanged.
        if (anySounding) {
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

    private void resetPairState(int index) {
        deviceManagers[index].setPairState(-1);
    }

    /**
     * Runs on the Timer thread and only forwards work to the handler, so nothing here touches
     * service state. Posts code 12 so the calendar checks run on the handler thread rather than the timer thread.
     */
    private class CalendarCheckTask extends TimerTask {
        @Override
        public void run() {
            Message checkMsg = Message.obtain();
            checkMsg.what = MSG_CALENDAR_CHECK;
            handler.sendMessage(checkMsg);
        }
    }

    /**
     * Converts each result into the same device, RSSI and raw record triple that the legacy
     * callback passes on, so both paths share handleScanResult.
     */
    @TargetApi(21)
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
            // API 21+ scan path. It passes the device, RSSI and raw record bytes in the same shape
            // as the legacy callback.
            handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }

    /**
     * Runs on a background thread. Actions match by exact string, and a null or unknown action is
     * ignored. Handlers that touch a slot check the index against getDeviceCount() first.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackgroundMessageEvent(BleSession event) {
        String action = event.getCommand();
        if (action==null){
            return;
        }
        if (action.equals("request query new device bounding")){
            queryBinding(event.getDeviceAddress(), event.getDeviceName());
        }else if (action.equals("request bound new device")){
            onDeviceRemoved(event.getStatus());
        }else if ("request save new device".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index<getDeviceCount()){
                saveDeviceAt(index);
                // The saved flag is set right away on this thread, while the database write runs
                // on its own thread. isSaved() therefore reflects the request, not a finished
                // write.
                deviceManagers[index].setSaved(true);
            }
        }else if ("request save new net device".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index<getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                // Each write opens and closes the DAO on its own short-lived thread, so the event
                // thread never blocks on storage.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().openDatabase();
                        ConnectedRecordDao.getInstance().updateNetMac(device);
                        ConnectedRecordDao.getInstance().closeDatabase();
                    }
                }).start();
            }
        }else if ("request save new device name".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index<getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().openDatabase();
                        ConnectedRecordDao.getInstance().updateDeviceName(device);
                        ConnectedRecordDao.getInstance().closeDatabase();
                    }
                }).start();
            }
        }else if ("request change net device type".equals(action)){
            final int index=event.getStatus();
            int ret=updateDeviceType(index);
            // The type is written to the local record here only without a user id or when
            // updateDeviceType returns -11. Otherwise the local copy is written when "result
            // change net device type" arrives.
            if (UserMode.USER_NO_ID.equals(userMode) || -11 == ret){
                if (index>=0 && index < getDeviceCount()){
                    final BleConnStateData device=deviceManagers[index];
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConnectedRecordDao.getInstance().openDatabase();
                            ConnectedRecordDao.getInstance().updateCategory(device);
                            ConnectedRecordDao.getInstance().closeDatabase();
                        }
                    }).start();
                }
            }
        }else if ("result change net device type".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().openDatabase();
                        ConnectedRecordDao.getInstance().updateCategory(device);
                        ConnectedRecordDao.getInstance().closeDatabase();
                    }
                }).start();
            }

        }else if ("request change ringtone max".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().openDatabase();
                        ConnectedRecordDao.getInstance().updateRingtoneMax(device);
                        ConnectedRecordDao.getInstance().closeDatabase();
                    }
                }).start();
            }
        }else if ("request change ringtone vol".equals(action)){
            final int index=event.getStatus();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().openDatabase();
                        ConnectedRecordDao.getInstance().updateRingtoneVol(device);
                        ConnectedRecordDao.getInstance().closeDatabase();
                    }
                }).start();
            }
        }else if ("request update link status".equals(action)){
            postDeviceStatus(event.getStatus(), event.getDeviceAddress(), event.getDeviceName(), event.getValue());
        }else if ("request update battery status".equals(action)){
            uploadDeviceStatus(event.getStatus(), event.getDeviceAddress(), event.getDeviceName(), event.getValue());
        }else if ("request report fcm token".equals(action)){
            uploadFcmToken();
        }else if ("rtrivr2 request report background run".equals(action)){
            requestMobileInfo();
        }
        else if ("request update all devices location address".equals(action)){
            long curTimestamp=AppPrefs.currentSeconds();
            // Location reports are throttled to one per MIN_INTERVAL (120) units of
            // AppPrefs.currentSeconds(). For example, with lastLocationReportTime 1000, a request at 1100
            // is dropped and one at 1120 goes through. A reading below lastLocationReportTime, meaning the
            // clock moved back, also goes through and becomes the new baseline.
            if (curTimestamp-lastLocationReportTime>=MIN_INTERVAL || curTimestamp<lastLocationReportTime){
                lastLocationReportTime=curTimestamp;
                reportLocations();
            }
        }else if ("request location fail".equals(action)){
            retryLocationRequest();
        }else if ("request location disable".equals(action)){
            resetLocationRequest();
        }else if ("request report no net count".equals(action)){
            String debug = "oldNumber: " + event.getDeviceName();
            uploadDeviceId();
        }else if ("broadcast current mac address mark lost".equals(action)){
            markDeviceLost(event.getDeviceAddress());
        }else if ("request get one device info".equals(action)){
            validateDeviceInfo(deviceList.get(event.getStatus()));
        }else if ("check fcm info".equals(action)){
            updateGcmInfo(event.getStatus(), event.getDeviceAddress());
        }
        else if ("rtrivr2 request settings rington".equals(action)){
            setRingtone(event.getDeviceAddress(), event.getStatus());
        }else if ("rtrivr2 request delete more device".equals(action)){
            // Removes every saved slot whose type is 1 and whose address is no longer in
            // deviceList. One result event is posted per removed address.
            for (int index=0; index<getDeviceCount(); index++){
                if (deviceManagers[index].isSaved() && deviceManagers[index].getIsNetMac() == 1){
                    String address=deviceManagers[index].getAddress();
                    int fromIndex=indexOfDevice(address);
                    if (fromIndex<0){
                        deleteDevice(address);
                        BleSession deleteSession=new BleSession();
                        deleteSession.setCommand("rtrivr2 result delete more device");
                        deleteSession.setDeviceAddress(address);
                        EventBus.getDefault().post(deleteSession);
                    }
                }
            }
        }
    }

    /**
     * Restores the saved alarm stream volume once no alarm is playing any more.
     */
    private void restoreVolume(int index){
        if (index<0 || index>=alarmControllers.length){
            return;
        }
        // Any controller still playing, including the all-device one, keeps the alarm volume as it
        // is. The volume is restored only after the last sound stops.
        boolean soundFound=false;
        for (int slot=0; slot< alarmControllers.length; slot++){
            if (alarmControllers[slot]!=null && alarmControllers[slot].isPlaying()){
                soundFound=true;
                break;
            }
        }
        if (findPhoneAlarm!=null && findPhoneAlarm.isPlaying()){
            soundFound=true;
        }
        if (!soundFound) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int ringVolume = getRingtoneVolume();
            boolean ringFlagFound = isRingtoneVolumeFlagSet();
            boolean isAllowed=true;
            // From Android N on, changing a stream volume in a way that would toggle Do Not
            // Disturb needs notification policy access. Without it the restore is skipped. Earlier
            // versions have no such gate.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                isAllowed = notificationManager.isNotificationPolicyAccessGranted();
            }
            // A negative saved volume means nothing is stored to restore. An equal volume needs no
            // change.
            if (ringVolume>=0 && ringVolume != alarmVolume
                    && isAllowed && ringFlagFound){
                try{
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, ringVolume, AudioManager.FLAG_PLAY_SOUND);
                }catch (Exception e){
                }
            }
        }
    }

    /**
     * Saves the device at index to the database and loads its stored settings.
     *
     * @param index device index
     */
    private void saveDeviceAt(final int index){
        // Indexes outside the slot range are ignored.
        if (index>=getDeviceCount() || index<0){
            return;
        }
        final BleConnStateData device=deviceManagers[index];
        // Database work runs off the calling thread. The settings record is read only after the
        // device row is written, and it is then attached to the slot from that same thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectedRecordDao.getInstance().openDatabase();
                ConnectedRecordDao.getInstance().insertRecord(device);
                ConnectedRecordDao.getInstance().closeDatabase();
                DeviceSettingsDatabase.getInstance().openDatabase();
                DeviceSettingsDatabase.getInstance().addDevice(context, device.getAddress());
                DeviceSettingsRecord record=DeviceSettingsDatabase.getInstance().loadRecord(device.getAddress());
                DeviceSettingsDatabase.getInstance().closeDatabase();
                deviceManagers[index].setRecord(record);
            }
        }).start();
    }

    private void saveLostRecord(final int index){
        String time= AppPrefs.currentTimeString();
        deviceManagers[index].clearLocationRecord();
        deviceManagers[index].setIsNetConnected(0);
        deviceManagers[index].setMarkstate(1);
        deviceManagers[index].getLocationRecord().setPositionDate(time);
        deviceManagers[index].setLostTime(AppPrefs.currentTimeString());
        deviceManagers[index].setTimeStamp(AppPrefs.parseTime(time));
        String log= "saveLostRecord1 1 " +time;
        // The slot is already marked lost at this point. Without a known location, no lost record
        // is stored and no lost or location events are posted.
        if (lastLocation==null){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is read once, so latitude and longitude come from the same Location
                // even if lastLocation is replaced while this thread runs.
                Location location=lastLocation;
                double latitude=location.getLatitude();
                double longitude=location.getLongitude();
                StringPair pair=new StringPair();
                // up to five attempts to resolve the address of the location
                for (int i=0; i<5; i++){
                    // lostRecord is shared by all slots. Once it holds an address, no lookup is
                    // made and that address is copied into this record. A reverseGeocode result of
                    // 0 is taken as success, with the region in the first value of the pair and
                    // the address in the second.
                    if ("".equals(lostRecord.getLostAddress()) && reverseGeocode(latitude, longitude, pair)==0){
                        lostRecord.setLostAddress(pair.getSecond());
                        lostRecord.setSubAdminArea(pair.getFirst());
                        break;
                    }
                }
                LostRecordData data= new LostRecordData();
                data.setDevAddress(deviceManagers[index].getAddress());
                data.setName(deviceManagers[index].getName());
                data.setLongitude(longitude);
                data.setLatitude(latitude);
                data.setLostTime(deviceManagers[index].getLocationRecord().getPositionDate());
                data.setLostAddress(lostRecord.getLostAddress());
                data.setSubAdminArea(lostRecord.getSubAdminArea());
                deviceManagers[index].getLocationRecord().setLatitude(latitude);
                deviceManagers[index].getLocationRecord().setLongitude(longitude);
                deviceManagers[index].getLocationRecord().setAddress(lostRecord.getLostAddress());
                deviceManagers[index].setRegion(lostRecord.getSubAdminArea());
                LostRecordDatabase.getInstance().openDatabase();
                LostRecordDatabase.getInstance().save(data);
                LostRecordDatabase.getInstance().closeDatabase();

                // Posted only after the lost record has been inserted, so listeners reacting to it
                // can read the stored row.
                BleSession session=new BleSession();
                session.setCommand("broad disconnect device lost address");
                session.setStatus(index);
                session.setDeviceAddress(deviceManagers[index].getAddress());
                EventBus.getDefault().post(session);

                // The slot is matched to deviceList by MAC address. A device not in the list still
                // gets its lost record, but no list entry is updated.
                int fromIndex=indexOfDevice(deviceManagers[index].getAddress());
                if (fromIndex>=0){
                    if (deviceList.get(fromIndex).getLastLocation()==null){
                        deviceList.get(fromIndex).setLastLocation(new LocationRecord());
                    }
                    deviceList.get(fromIndex).getLastLocation().setLatitude(deviceManagers[index].getLocationRecord().getLatitude());
                    deviceList.get(fromIndex).getLastLocation().setLongitude(deviceManagers[index].getLocationRecord().getLongitude());
                    deviceList.get(fromIndex).getLastLocation().setAddress(deviceManagers[index].getLocationRecord().getAddress());
                    deviceList.get(fromIndex).getLastLocation().setPositionDate(deviceManagers[index].getLocationRecord().getPositionDate());
                }
                // Zeroing the baseline lets the location request posted just below pass the
                // throttle at once, so a lost device's position is reported without waiting out
                // MIN_INTERVAL.
                lastLocationReportTime=0L;
                BleSession locationSession=new BleSession();
                locationSession.setCommand("request update all devices location address");
                EventBus.getDefault().post(locationSession);
            }
        }).start();
    }

    /**
     * Starts a timer that periodically requests a check of the verified state.
     */
    private void startVerifiedCheckTimer(){
        // Any earlier timer is cancelled first, so only one CheckVerifiedTask is ever scheduled.
        // It first runs after 3 s and then every 30 s.
        if (verifiedCheckTimer!=null){
            verifiedCheckTimer.purge();
            verifiedCheckTimer.cancel();
            verifiedCheckTimer = null;
        }
        verifiedCheckTimer = new Timer();
        verifiedCheckTimer.schedule(new CheckVerifiedTask(), 3000L, 30000L);
    }

    /**
     * Prepares the scanner objects and stops a running scan.
     */
    @TargetApi(23)
    private void stopScan() {
        // The scanner and callback are created even when no scan is running, so a later start
        // finds them ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (leScanner == null) {
                leScanner = MyApplication.getBluetoothAdapter().getBluetoothLeScanner();
            }
            if (scanCallback == null) {
                scanCallback = new ScanResultCallback();
            }
        }
        if (!scanning) {
            return;
        }
        // The stop runs asynchronously, but scanning is cleared at once. A new scan can therefore
        // be requested before the old one has fully stopped.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                        MyApplication.getBluetoothAdapter().stopLeScan(leScanCallback);
                    }else{
                        leScanner.stopScan(scanCallback);
                        // Called after the stop, so results already buffered for this callback are
                        // delivered rather than left pending.
                        leScanner.flushPendingScanResults(scanCallback);
                    }
                }catch (Exception e){

                }
            }
        });
        scanning = false;
    }

    /**
     * Shows a notification with the given id that opens the map.
     */
    private void showNotification(int id){
        // The old notification with this id is removed first, so showing it again alerts anew
        // instead of silently updating.
        notificationManager.cancel(id);
        // The notification id doubles as the channel id string.
        NotificationHelper notificationHelper = new NotificationHelper(context,""+id,getResources().getString(R.string.app_name));
        notificationHelper.buildSoundNotification(R.raw.anxious_alert, "", 2);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, GoogleMapActivity.class), 0);

        notificationHelper.getBuilder().setContentIntent(pendingIntent).setSmallIcon(R.drawable.logo).setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher_round));
        notificationHelper.showNotification(id);
    }

    /**
     * Cancels the timer that requests checks of the verified state.
     */
    private void stopVerifiedCheckTimer(){
        if (verifiedCheckTimer!=null){
            verifiedCheckTimer.purge();
            verifiedCheckTimer.cancel();
            verifiedCheckTimer = null;
        }
    }

    private IntentFilter createScreenFilter(){
        IntentFilter screenFilter=new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return screenFilter;
    }

    /**
     * Checks run in this order and the first failure wins: -200 means no user info, -100 means an
     * account not activated yet, -101 means a blocked account, and 0 means all checks passed.
     */
    private int checkLoginStatus(){
        if (userInfo==null){
            return -200;
        }
        if (!userInfo.isActivated()){
            return -100;
        }
        if (userInfo.isBlocked()){
            return -101;
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        selectedDeviceIndex = -2;
        managers = new HashMap<>();
        connectedAddresses = new ArrayList<>();
        connectInProgress = false;
        connectQueue = new LinkedList<>();
        disconnectQueue = new LinkedList<>();
        context = this;
        appContext = this;
        addressTimestamps = new HashMap<>();
        emailKillTimestamps = new HashMap<>();
        // The static count is reset before any per-slot array is sized, so all slot arrays have
        // length 6 and valid indexes are 0 to 5.
        maxConnections = 6;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        IntentFilter lostReturnFilter = new IntentFilter("com.valrolio.rtrivr2.service.ProximityAlert");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(proximityReceiver, lostReturnFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(proximityReceiver, lostReturnFilter);
        }
        proximityAlertIds = new ArrayList<>();
        deviceManagers = new BleDeviceManager[maxConnections];
        deviceStates = new LocationState[maxConnections];
        alarmControllers = new AlarmNotifier[maxConnections];
        // Index 255 lies outside the slot range 0 to 5, so its callbacks never collide with those
        // of a per-device controller.
        findPhoneAlarm = new AlarmNotifier(context, 255, new AlarmNotifier.ActionListener() {
            @Override
            public void onAction(int controllerIndex) {
                updateFindButtonState(controllerIndex);
            }
        });
        for (int index=0; index<maxConnections; index++) {
            deviceManagers[index] = new BleDeviceManager(context);
            deviceStates[index] = new LocationState();
            deviceStates[index].reset();
            alarmControllers[index] = new AlarmNotifier(context, index, new AlarmNotifier.ActionListener() {
                @Override
                public void onAction(int controllerIndex) {
                    updateFindButtonState(controllerIndex);
                }
            });
        }
        retryCount = 0;
        setSafeZoneEnabled(false);
        // Devices are reloaded on a separate thread, so onCreate does not wait on storage.
        new Thread(new Runnable() {
            @Override
            public void run() {
               reloadDevices();
            }
        }).start();
        rssiPollTimer = new Timer();
        // Starts immediately and repeats every 3 s for the service's lifetime.
        rssiPollTimer.schedule(new RssiPollTask(), 0L, 3000L);
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager!=null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(internalReceiver, buildIntentFilter());
        registerReceiver(systemReceiver, createScreenFilter());
        sensorManager=(SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener=new ShakeSensorListener();
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        releaseResources();

        calendarTimer=new Timer();
        if (calendarTimer!=null){
            calendarTimer.cancel();
            calendarTimer=null;
        }
        calendarTimer = new Timer();
        // The first check comes 3 s after creation and then one every 50 s. The task only queues
        // MSG_CALENDAR_CHECK, so the check itself runs on the handler's thread.
        calendarTimer.schedule(new CalendarCheckTask(), 3000L, 50000L);

        deviceList=new ArrayList<>();
        userInfo=new DeviceConfig();
        userMode=UserMode.USER_IDLE;
        lostRecord = new LostRecordData();
        deviceLocationMap=new HashMap<>();
        inDfuMode=false;

        addressToName=new HashMap<>();

        EventBus.getDefault().register(this);
        BleDevice loginDevice=new BleDevice("onCreate BleProfileService");
        loginDevice.setCommand("request auto log in");
        loginDevice.setServiceName("createLogIn");
        if (AppPrefs.hasNoAccount(context)){
            loginDevice.setProfile(new LoginRequest("","" ));
            lastEmail="";
        }
        else{
            loginDevice.setProfile(new LoginRequest(AppPrefs.getEmail(context), AppPrefs.getPassword(context)));
            lastEmail=AppPrefs.getEmail(context);
        }
        EventBus.getDefault().post(loginDevice);
        requestLocationIfIdle();
        // The first heartbeat is sent 3 s after creation.
        handler.sendEmptyMessageDelayed(MSG_START_SCAN, 3000L);
        countServiceKill(lastEmail);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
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
            setAutoConnect(i, false);
            deviceManagers[i].setManualReconnectCount(0);
            deviceManagers[i].setAutoConnectOffTime(0);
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
        if (rssiPollTimer != null) {
            rssiPollTimer.cancel();
            rssiPollTimer = null;
        }

        // Each pending proximity alert is removed before the list is cleared. Clearing first would
        // leave the alerts registered.
        for (int i = 0; i < proximityAlertIds.size(); i++) {
            removeProximityAlert(proximityAlertIds.get(i));
        }
        proximityAlertIds.clear();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(internalReceiver);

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
     * Runs on the main thread. The command field of the event carries the command string. Events
     * with a null command are ignored, and unknown commands fall through without effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice event) {
        String command = event.getCommand();
        if (command == null) return;
        if ("request email logout".equals(command)) {
            // In guest mode there is no server session to end. Every device is removed locally,
            // the mode returns to idle, and "logout result" is posted with result 0.
            if (UserMode.USER_NO_ID.equals(userMode)) {
                for (int i = 0; i < getDeviceCount(); i++) {
                    connectPending = false;
                    removeFromDeviceList(deviceManagers[i].getAddress());
                    removeDevice(deviceManagers[i].getAddress());
                }
                userMode = UserMode.USER_IDLE;
                AppPrefs.setGuestMode(context, false);
                BleDevice result = new BleDevice("");
                result.setCommand("logout result");
                result.setResult(0);
                EventBus.getDefault().post(result);
                for (int i = 0; i < proximityAlertIds.size(); i++) {
                    removeProximityAlert(proximityAlertIds.get(i));
                }
                proximityAlertIds.clear();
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

        } else if ("request login".equals(command)) {
            if (event.getProfile() == null) return;
            String email = event.getProfile().getEmail();
            String password = event.getProfile().getPassword();
            if (!"".equals(email) && !"".equals(password)) {
                signIn(email, password);
            }
        } else if ("request admin login".equals(command)) {
            if (event.getProfile() == null) return;
            String email = event.getProfile().getEmail();
            String password = event.getProfile().getPassword();
            String code = event.getProfile().getToken();
            if (!"".equals(email) && !"".equals(password) && !"".equals(code)) {
                adminSignIn(email, password, code);
            }
        } else if ("request signup".equals(command)) {
            if (event.getProfile() == null) return;
            String email = event.getProfile().getEmail();
            String password = event.getProfile().getPassword();
            if (!"".equals(email) && !"".equals(password)) {
                signUp(email, password);
            }
        } else if ("request get devices list".equals(command)) {
            fetchDevicesFromServer();
        } else if ("request get old devices list".equals(command)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
        } else if ("request get clear old devices list".equals(command)) {
            // The three stores are cleared on a worker thread to keep disk work off the main
            // thread. Each store is opened and closed around its own delete.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().deleteAll();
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
        } else if ("request get old devices list guest".equals(command)) {
            // userMode and the guest-mode preference are set together. Every branch that changes
            // one must change the other, or the two disagree after a restart.
            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);
            new Thread(new Runnable() {
                @Override
                public void run() {

                    BleDevice result = new BleDevice("");
                    result.setCommand("get devices list result");
                    result.setResult(0);
                    EventBus.getDefault().postSticky(result);
                }
            }).start();
        } else if ("request clear old devices list guest".equals(command)) {

            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().deleteAll();
                    ConnectedRecordDao.getInstance().closeDatabase();
                    DeviceSettingsDatabase.getInstance().openDatabase();
                    DeviceSettingsDatabase.getInstance().deleteAll();
                    DeviceSettingsDatabase.getInstance().closeDatabase();
                    LostRecordDatabase.getInstance().openDatabase();
                    LostRecordDatabase.getInstance().deleteAll();
                    LostRecordDatabase.getInstance().closeDatabase();
                }
            }).start();

        } else if ("request auto log in".equals(command)) {
            String deviceName = event.getServiceName();
            int autoLoginCount = AppPrefs.getAutoLoginCount(this.context);
            // A missing service name, or ten or more auto-login attempts, ends the session instead
            // of logging in. A Facebook user is logged out. An email user is signed out only if a
            // password is still stored, so an already signed-out user is not signed out twice.
            if (deviceName == null || autoLoginCount >= 10) {
                userMode = UserMode.USER_IDLE;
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
            if (event.getProfile() == null) return;
            String email = event.getProfile().getEmail();
            String password = event.getProfile().getPassword();
            boolean isFbUser = AccessToken.getCurrentAccessToken() != null;
            // Login is skipped when the email is empty, or when the password is empty for a
            // non-Facebook user who is already in guest mode. Only the call whose device name is
            // "onCreate BleProfileService" also switches to guest mode here.
            if ("".equals(email) || ("".equals(password) && !isFbUser && AppPrefs.isGuestMode(context))) {
                if (event.getMessage().equals("onCreate BleProfileService")) {
                    userMode = UserMode.USER_NO_ID;
                    AppPrefs.setGuestMode(context, true);
                }
                return;
            }
            userMode = UserMode.USER_ID;
            AppPrefs.setGuestMode(context, false);
            if (isFbUser) {
                loginWithFacebookToken(AccessToken.getCurrentAccessToken().getToken());
            } else if (!"".equals(email) && !"".equals(password)) {
                autoSignIn(email, password, deviceName);
            } else {
                AppPrefs.setPassword(context, "");
                AppPrefs.setEmailVerified(context, false);
            }
        } else if ("request resend verify".equals(command)) {
            syncDevices();
        } else if ("request checked verified".equals(command)) {
            setupApiClient();
        } else if ("set no id work mode".equals(command)) {
            userMode = UserMode.USER_NO_ID;
            AppPrefs.setGuestMode(context, true);
        } else if ("request asus reconnect".equals(command)) {
            // The device index travels in the deviceIndex field of the event.
            int index = event.getDeviceIndex();
            deviceManagers[index].setBound(true);
            enqueueConnect(deviceManagers[index].getDevice());
            connectNext("ff");
        } else if ("request inquire losted device".equals(command)) {
            String userId = event.getMessage();
            String address = event.getServiceName();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestLostStatus(userId, address);
                }
            }).start();
        } else if ("request report found device".equals(command)) {
            // Each request consumes one queued MAC, so requests and queued MACs must pair up. A
            // request that finds the queue empty does nothing.
            String mac = foundMacQueue.poll();
            if (mac != null) {
                // On the first sighting, the current timestamp is recorded and reported. On later
                // sightings, updateTimestamp decides whether to report, and a null result skips
                // the report.
                if (!deviceLocationMap.containsKey(mac)) {
                    final ValueBean bean = new ValueBean();
                    bean.setValue(AppPrefs.currentIsoTimestamp());
                    deviceLocationMap.put(mac, bean);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            reportLocation(mac, AppPrefs.currentIsoTimestamp());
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
        } else if ("request update lost address".equals(command)) {
            int index = event.getDeviceIndex();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportLostLocation(index);
                }
            }).start();
        } else if ("request new net mac".equals(command)) {
            int index = event.getDeviceIndex();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onDeviceRemoved(index);
                }
            }).start();
        } else if ("request sync devices list".equals(command)) {
            uploadDevicesBatch();
        } else if ("request FCM push phone".equals(command)) {
            // When a "mac" is present, the index is range-checked before use. A newID of "1" calls
            // stopRingCommand and "0" rings the device. Without a mac, "3" clears notifications and
            // "2" starts find-phone. Any other value is ignored.
            Map<String, String> map = AddressFormatter.parseParams(event.getMessage());
            if (map.containsKey("mac")) {
                int deviceIndex = getDeviceIndexByMac(map.get("mac"));
                if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
                if ("1".equals(map.get("newID"))) {
                    stopRingCommand(deviceIndex);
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
        } else if ("request update wifi safe zone".equals(command)) {
            int index = event.getDeviceIndex();
            requeueDevice(index);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Both the notification key and the plain key are removed. commit writes synchronously, so the
     * removal is on disk when this returns.
     */
    private void removeDeviceSettings(String address) {
        SharedPreferences.Editor settings = getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit();
        settings.remove("szeureka_notifi" + address);
        settings.remove(address);
        settings.commit();
    }

    private boolean isConnectionActive(int index) {
        return deviceManagers[index].isConnectionActive();
    }

    /**
     * Closes the GATT link of every known manager, then empties the map so no stale manager
     * remains.
     */
    private void disconnectAllManagers() {
        for (Map.Entry<String, BleManager<BleCallback>> entry : new HashMap<>(managers).entrySet()) {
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
        connectInProgress = false;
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
        PrefsHelper.removeStringList(context, address + "SafeZoneWifi");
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
     * Reports the disabled state of the alarm controller at that index.
     */
    private boolean isAlarmActive(int index) {
        return alarmControllers[index].isAlarming();
    }

    /**
     * Reports whether the alarm controller at that index is ringing.
     */
    private boolean isTagRinging(int index) {
        return alarmControllers[index].isTagRinging();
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
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN, 10);
                    stopVerifiedCheckTimer();
                    String savedEmail = AppPrefs.getEmail(context);
                    // After a Facebook login, credentials are saved with the server user id and an
                    // empty password.
                    AppPrefs.saveCredentials(context, userInfo.getUserId(), "");
                    BleDevice result = new BleDevice(savedEmail);
                    result.setCommand("facebook login result");
                    result.setResult(0);
                    EventBus.getDefault().post(result);

                    BleSession tokenRequest = new BleSession();
                    tokenRequest.setCommand(("request report fcm token"));
                    EventBus.getDefault().post(tokenRequest);

                    BleSession backgroundRunRequest = new BleSession();
                    backgroundRunRequest.setCommand(("rtrivr2 request report background run"));
                    EventBus.getDefault().post(backgroundRunRequest);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    // When the error body is null, no result event is posted for this response.
                    if (resp.errorBody() != null) {
                        String message = "Command2_PostFacebookLogIn Error" + parseErrorMessage(resp.errorBody()) + " code: " + resp.code();
                        // The result field carries the result to the UI. A 502 is reported as -200,
                        // other HTTP errors as -2, and a network failure in onFailure also as
                        // -200.
                        if (resp.code() == 502) {
                            BleDevice result = new BleDevice(getString(R.string.error_info501));
                            result.setCommand("facebook login result");
                            result.setResult(-200);
                            EventBus.getDefault().post(result);
                        } else {
                            BleDevice result = new BleDevice(getString(R.string.reset_facebook_email));
                            result.setCommand("facebook login result");
                            result.setResult(-2);
                            EventBus.getDefault().post(result);
                        }
                        String errorMsg = "Command2_PostFacebookLogIn Error" + parseErrorMessage(resp.errorBody()) + " code: " + resp.code();
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
                String errorMsg = "ERROR: " + t.getMessage();

                BleDevice result = new BleDevice(getString(R.string.error50));
                result.setCommand("facebook login result");
                result.setResult(-200);
                EventBus.getDefault().post(result);
            }
        };
    }

    /**
     * Builds the version text from the model name and its firmware number. Numbers below 10 get a
     * "0" after the dot: Dia_002 with 7 gives "3.07" and with 12 gives "3.12". Nor_001 also
     * accepts 0, giving "1.00", while the other models return "" for 0. Unknown models and indexes
     * out of range also return "".
     */
    private String getModelFirmwareVersion(String address) {
        int index = getDeviceIndexByMac(address);
        if (index >= getDeviceCount() || index < 0) return "";
        BleDeviceManager manager = deviceManagers[index];
        if ("Nor_001".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() < 0) {
                return "";
            } else {
                return (manager.getFirmwareVersion() < 10 ? "1.0" : "1.") + manager.getFirmwareVersion();
            }
        } else if ("Dia_001".equalsIgnoreCase(manager.getHardware()) || "Dialog Semi".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "2.0" + manager.getFirmwareVersion();
                } else {
                    return "2." + manager.getFirmwareVersion();
                }
            }
        } else if ("Dia_002".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "3.0" + manager.getFirmwareVersion();
                } else {
                    return "3." + manager.getFirmwareVersion();
                }
            }
        } else if ("Dia_003".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "1.0" + manager.getFirmwareVersion();
                } else {
                    return "1." + manager.getFirmwareVersion();
                }
            }
        } else if ("585 rtrivr2".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "2.0" + manager.getFirmwareVersion();
                } else {
                    return "2." + manager.getFirmwareVersion();
                }
            }
        } else if ("Da580 bga".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "2.0" + manager.getFirmwareVersion();
                } else {
                    return "2." + manager.getFirmwareVersion();
                }
            }
        } else if ("cube pro-531".equalsIgnoreCase(manager.getHardware())
                || "R651-531".equalsIgnoreCase(manager.getHardware())
                ) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "4.0" + manager.getFirmwareVersion();
                } else {
                    return "4." + manager.getFirmwareVersion();
                }
            }
        } else if ("R8011-531".equalsIgnoreCase(manager.getHardware())) {
            if (manager.getFirmwareVersion() <= 0) {
                return "";
            } else {
                if (manager.getFirmwareVersion() < 10) {
                    return "1.0" + manager.getFirmwareVersion();
                } else {
                    return "1." + manager.getFirmwareVersion();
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
        if (!isSafeZoneEnabled(index)) return false;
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
        String ssidLog = "netMac: " + netMac;
        if (netMac == null) return false;
        if (!list.contains(netMac)) return false;
        String matchLog = "get safewifi: " + list + " flag: " + true;
        return true;
    }

    // Checks whether the current time falls inside the safe-time window of the device at the given index
    private boolean isInSafeTime(int index) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        DeviceSettingsRecord record;
        int currentTime;
        int startTime;
        int endTime;

        // Returns false when the slot is empty or not connected. The index is not range-checked,
        // so callers must pass a valid slot.
        if (deviceManagers[index] != null && deviceManagers[index].isConnectionActive()) {
            // The database is opened and closed around this one lookup, so every call pays a full
            // open and close.
            DeviceSettingsDatabase.getInstance().openDatabase();
            record = DeviceSettingsDatabase.getInstance().loadRecord(deviceManagers[index].getAddress());
            DeviceSettingsDatabase.getInstance().closeDatabase();
            String logMessage = " getTimeSafezoon " + record.getSafetimeEnable();
            if (record.getSafetimeEnable() == 0) {
                return false; // If the safe time feature is disabled, return false
            } else {
                currentTime = currentHour * 60 + currentMinute; // Current time of day in minutes
                startTime = record.getSafetimeStart(); // Start of the safe time window
                endTime = record.getSafetimeStop(); // End of the safe time window
                // Both bounds are exclusive, so the result is false at exactly the start or stop
                // minute. For example, with start 480 (08:00) and stop 1020 (17:00), 12:30 gives
                // 750, which falls inside.
                if (startTime < endTime) {
                    // Window lies within one day
                    if (currentTime > startTime && currentTime < endTime) {
                        return true;
                    }
                } else {
                    // Window spans midnight
                    if (currentTime < endTime) {
                        return true;
                    }
                    if (currentTime > startTime) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // This method checks if a device at the specified index is ready
    private boolean isAutoConnect(int index) {
        // The range check comes before the array access, so an out-of-range index gives false
        // instead of an exception.
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].isAutoConnect();
        } else {
            return false;
        }
    }

    // Checks if a device at the specified index is bonded
    private boolean isDeviceBonded(int index) {
        // The array is indexed directly, so the caller must pass a slot below getDeviceCount().
        return deviceManagers[index].isBonded();
    }

    // This method checks if any connected device has notifications enabled
    private boolean hasNotificationEnabled() {
        boolean enabled = false;

        // Every connected device is checked without stopping early. With no connected devices the
        // result stays false.
        for (int i = 0; i < getDeviceCount(); ++i) {

            // Check if the device manager for the current index indicates an active connection
            if (this.deviceManagers[i].isConnectionActive()) {

                // Retrieve the SharedPreferences object of the app, which stores installation settings
                SharedPreferences preferences = this.getSharedPreferences("szeureka_bleinstall", 0);

                // Look up the notification setting stored under the device's address
                // If the notification setting doesn't exist, defaults to false, meaning disabled
                enabled |= preferences.getBoolean(
                        ("szeureka_notifi" + this.deviceManagers[i].getAddress()), false);
            }
        }
        // Return true if any active device has notifications enabled, otherwise false
        return enabled;
    }

    // Updates the "Find" button state for a specific device based on its index
    private void updateFindButtonState(int index) {
        int deviceState;

        // Check if the provided index is within the valid range of devices
        if (index >= 0 && index < this.getDeviceCount()) {
            // Get the current status of the specified device
            deviceState = this.getAlarmStatus(index);

            // Update the device's internal status with the retrieved state
            deviceManagers[index].setDeviceStatus(deviceState);

            // Check if the device is actively connected
            if (this.deviceManagers[index].isConnectionActive()) {
                // Create an Intent to broadcast the updated "Find" button state
                Intent intent = new Intent(
                        "com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE");
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);

                // Send the broadcast using LocalBroadcastManager
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    // This method handles the connection event for a device at the given index
    private void handleConnected(int deviceIndex) {
        // Get the current Unix timestamp in seconds using AppPrefs
        long currentTimestamp = AppPrefs.currentSeconds();

        // Set the last seen time for the device to the current timestamp
        deviceManagers[deviceIndex].setLastSeenTime(currentTimestamp);

        // Reset the connect time of the device to 0 as it is connected
        deviceManagers[deviceIndex].setConnectTime(0L);

        // Remove any pending messages in the handler for this device (using the device index offset)
        handler.removeMessages(deviceIndex + 72);

        // These helpers run before the counters below are cleared. Any of them that reads
        // reconnect, error or timestamp fields still gets the values from before the connect,
        // so keep this order when moving lines.
        resetPairState(deviceIndex);
        updateLastTimestamp(deviceIndex);
        announceReconnect(deviceIndex);
        applyAntilostLevel(deviceIndex);

        // Reset various properties for the device
        deviceManagers[deviceIndex].setReconnectCount(0);
        deviceManagers[deviceIndex].setAlarmDelaySent(false);
        deviceManagers[deviceIndex].setAutoConnect(true);
        deviceManagers[deviceIndex].setManualReconnectCount(0);
        deviceManagers[deviceIndex].setLastSeenSeconds(0L);
        deviceManagers[deviceIndex].setAutoConnectOffTime(0L);
        deviceManagers[deviceIndex].setReconnectCount(0);
        deviceManagers[deviceIndex].setAlarmFlag(0);

        // Check if the device is not marked as ready
        if (!deviceManagers[deviceIndex].isReady()) {
            // Mark the device as ready
            deviceManagers[deviceIndex].setReady(true);

            // If the device record has RtrivrNotification enabled, reset it and save the record
            DeviceSettingsRecord record = deviceManagers[deviceIndex].getRecord();
            // This branch runs only when the ready flag was false before this connect. The
            // cleared notification flag is saved before updateTagAlert is called.
            if (record.isRtrivrNotification()) {
                record.setRtrivrNotification(false);
                setDeviceSettings(deviceIndex, record);
                updateTagAlert(deviceIndex);
            }
        }

        // Reset the reconnect delay and unbind the device
        deviceManagers[deviceIndex].setLastReconnectTime(0L);
        deviceManagers[deviceIndex].setBound(false);
        deviceManagers[deviceIndex].resetSendCount();

        updateLinkStatus(deviceIndex, true);

        // If isRateLimited() holds, request an update of all device location addresses
        if (isRateLimited()) {
            // The same request text is posted from uploadLostLocations, and both places zero
            // lastLocationReportTime first. Keep the text identical in both places.
            lastLocationReportTime = 0L;
            // lostRecord is the shared field, so the device takes whatever lost address that field
            // holds at this moment.
            deviceManagers[deviceIndex].setLocationAddress(lostRecord.getLostAddress());
            BleSession request = new BleSession();
            request.setCommand("request update all devices location address");
            EventBus.getDefault().post(request);
        }

        requestLocationIfIdle();
        // Create an Intent to broadcast the connection of the device
        Intent connectionIntent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");

        // Add the device index to the Intent
        connectionIntent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", deviceIndex);

        // Send the broadcast using LocalBroadcastManager
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectionIntent);
    }

    // This method builds and returns an IntentFilter with the specified actions for the service
    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        // Each action must match its sender's string character for character, so the mixed
        // prefixes and spellings stay as they are.
        filter.addAction("BRAODCAST_CAMERA");
        filter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ACTION_SHUTDOWN");
        filter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_ON");
        filter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF");
        filter.addAction("com.shenzhen.android.rtrivr2.addnewdevice_startscan");
        filter.addAction("com.shenzhen.android.rtrivr2.addnewdevice_delete");
        filter.addAction("com.shenzhen.android.rtrivr2.boundnewdevice_fail_delete");
        filter.addAction("com.shenzhen.android.rtrivr2.BROADCAST_BOUNDNEWDEVICE_FAIL_DELETE_CANCEL");
        filter.addAction("com.shenzhen.android.rtrivr2.device_connected");
        filter.addAction("com.shenzhen.android.rtrivr2.device_discoveryservices");
        filter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_DFU_READY");
        filter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
        filter.addAction("com.valrolio.rtrivr2.RECONNECT");
        filter.addAction("com.valrolio.rtrivr2.BROADCAST_FCM_GETDEVICESLIST_STATE");
        filter.addAction("com.shenzhen.android.orbit.proximity.BROADCAST_LOGIN_WITH_FACEBOOK_TOKEN");
        filter.addAction("com.shenzhen.android.orbit.proximity.BROADCAST_CLOSE_ALARM");
        filter.addAction("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
        filter.addAction("com.valrolio.rtrivr2.BROADCAST_FLASHLIGHT_FLASH");
        filter.addAction("com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE");
        // Return the built IntentFilter with all the added actions.
        return filter;
    }

    // This method resets the state of a device at the given index
    private void resetDevice(int deviceIndex) {
        // Clear the locked flag for the device at the specified index
        setDeviceBonded(deviceIndex, false);

        // Reset the device state using the stored DeviceState object
        deviceStates[deviceIndex].reset();

        // Mark the alarm delay as not sent (not written to the tag)
        deviceManagers[deviceIndex].setAlarmDelaySent(false);

        // Reset the battery level of the device to an invalid value (-1)
        deviceManagers[deviceIndex].setBatteryPercent(-1);

        resetPairState(deviceIndex);
    }

    // Returns the device's mobile light setting; always false below API 23
    private boolean isMobileLightEnabled(int deviceIndex) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Get the DeviceSettingsRecord for the device at the specified index from the DeviceManager
        DeviceSettingsRecord record = deviceManagers[deviceIndex].getRecord();

        // Return whether the device has the "Mobile Light" feature enabled in its settings
        return record.isMobileLight();
    }

    // This method retrieves the address of the device at the specified index and returns it as a string
    private String getDeviceAddress(int deviceIndex) {
        // Concatenation turns a null address into the text "null" rather than a null reference.
        return "" + deviceManagers[deviceIndex].getAddress();
    }

    // This method records the last known location for lost devices and stores it
    private void uploadLostLocations() {
        // Check if the last location is available (null means no location to use)
        if (lastLocation == null) {
            return;
        }
        // Create a new Java thread to execute the embedded runnable implementation.
        new Thread(new Runnable() {
            // Everything below runs on a new thread, including the database writes, the list
            // updates and the local broadcast.
            @Override
            public void run() {
                // Loop through each device in the device manager list
                for (int index = 0; index < getDeviceCount(); ++index) {
                    // Check if the current device is connected and if it awaits location
                    if (deviceManagers[index].isConnectionActive() &&
                            deviceManagers[index].isAwaitingLocation()) {
                        // Get the current timestamp in ISO format
                        String timestamp = AppPrefs.currentIsoTimestamp();

                        // Clear worker details and mark the device as located now
                        deviceManagers[index].clearLocationRecord();
                        // Clearing the awaitingLocation flag makes the loop condition false for this
                        // device. Each device is therefore processed once for each time its
                        // awaitingLocation flag is set.
                        deviceManagers[index].setAwaitingLocation(false);
                        deviceManagers[index].setLocated(true);

                        // Set the current timestamp in the worker's position data
                        deviceManagers[index].getLocationRecord().setPositionDate(timestamp);
                        deviceManagers[index].setLostTime(AppPrefs.currentTimeString());

                        // Store the latest timestamp for the device
                        deviceManagers[index].setLastLocationStamp(AppPrefs.isoToEpochMinutes(timestamp));
                        double latitude = lastLocation.getLatitude();  // Get the last known latitude
                        double longitude = lastLocation.getLongitude();  // Get the last known longitude
                        // Because of the short-circuit &&, reverseGeocode is called only while the
                        // stored sub-admin area is empty. A return of 0 ends the loop, so there
                        // are at most five calls. lostRecord is one shared field, so once it holds
                        // an area, every later device reuses that address without a lookup.
                        StringPair pair = new StringPair();

                        // Attempt to reverse geocode the location to get an address
                        for (int attempt = 0; attempt < 5; ++attempt) {
                            // Only look up the address if none is stored yet
                            if ("".equals(lostRecord.getSubAdminArea()) &&
                                    BleProfileService.this.reverseGeocode(latitude, longitude, pair) == 0) {
                                lostRecord.setSubAdminArea(pair.getSecond());
                                lostRecord.setLostAddress(pair.getFirst());
                                break;
                            }
                        }

                        // Create a new data object to save in the database about the lost device
                        LostRecordData record = new LostRecordData();
                        LostRecordDatabase db;
                        record.setDevAddress(deviceManagers[index].getAddress());
                        record.setName(deviceManagers[index].getName());
                        record.setLongitude(longitude);
                        record.setLatitude(latitude);
                        record.setUtcTime(deviceManagers[index].getLocationRecord().getPositionDate());
                        record.setSubAdminArea(lostRecord.getSubAdminArea());
                        record.setLostAddress(lostRecord.getLostAddress());
                        record.setLostTime(deviceManagers[index].getLostTime());
                        deviceManagers[index].getLocationRecord().setLatitude(latitude);
                        deviceManagers[index].getLocationRecord().setLongitude(longitude);
                        deviceManagers[index].getLocationRecord().setAddress(lostRecord.getSubAdminArea());
                        deviceManagers[index].setLocationAddress(lostRecord.getLostAddress());

                        // Save the device location data in the database
                        db = LostRecordDatabase.getInstance();
                        db.openDatabase();
                        LostRecordDatabase.getInstance().save(record);
                        LostRecordDatabase.getInstance().closeDatabase();

                        // Broadcast the updated address info to other components
                        if (selectedDeviceIndex >= 0) {
                            Intent intent = new Intent("com.shenzhen.android.rtrivr2.lost_addr");
                            intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS",
                                    deviceManagers[index].getAddress());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                        // Get and store the address and location of the device in the list
                        int idx = indexOfDevice(deviceManagers[index].getAddress());
                        if (idx >= 0) {
                            // The entry's location object is created on first use and then filled
                            // field by field from the worker.
                            if (deviceList.get(idx).getLastLocation() == null) {
                                deviceList.get(idx).setLastLocation(new LocationRecord());
                            }
                            deviceList.get(idx).getLastLocation()
                                    .setAddress(deviceManagers[index].getLocationRecord().getAddress());
                            deviceList.get(idx).getLastLocation()
                                    .setLatitude(deviceManagers[index].getLocationRecord().getLatitude());
                            deviceList.get(idx).getLastLocation()
                                    .setLongitude(deviceManagers[index].getLocationRecord().getLongitude());
                            deviceList.get(idx).getLastLocation()
                                    .setPositionDate(deviceManagers[index].getLocationRecord().getPositionDate());
                        }
                        lastLocationReportTime = 0L;
                        BleSession request = new BleSession();
                        request.setCommand("request update all devices location address");
                        EventBus.getDefault().post(request);
                    }
                }
            }
        }).start();
    }

    // Sends a "lost" status update to the server for the device with the given address
    private void markDeviceLost(String address) {
        // The index points into deviceList, and that same list index is what createDeviceInfoCallback
        // receives.
        int index = indexOfDevice(address);
        String logMessage = "MSG_UPDATE_GCMINFO: index  " + index + " mark lost ready " + address;
        if (index != -1) {
            List<DeviceInfoBean> list = deviceList;
            // Nothing is sent when the list or entry is missing or the entry has no server id,
            // because the id is part of the URL.
            if (list != null && list.get(index) != null && deviceList.get(index).getDeviceId() != null) {
                DeviceStatusRequest request = new DeviceStatusRequest();
                request.setStatus("lost");
                request.setName(deviceList.get(index).getName());
                request.setAddress(deviceList.get(index).getMac());
                // The lost status travels twice: once in the request body and once as the status
                // query parameter.
                String url = "api/devices/" + deviceList.get(index).getDeviceId() + "/status?status=lost";
                ApiClient.init();
                ApiClient.getService().updateStatus(url, request).enqueue(createDeviceInfoCallback(index));
            }
        }
    }

    // Uploads the stored location of the device at the given index if it has non-zero coordinates
    private void reportLostLocation(int index) {
        LocationRecord location = deviceManagers[index].getLocationRecord();
        // A coordinate of exactly 0.0 on either axis skips the upload. The coordinates are boxed
        // and doubleValue() is called on them, so they must be non-null once the worker exists.
        if (location != null && location.getLatitude().doubleValue() != 0.0
                && location.getLongitude().doubleValue() != 0.0
                && location.getLatitude().doubleValue() != 0.0
                && location.getLongitude().doubleValue() != 0.0) {
            // The request always carries a one-element list.
            List<DeviceLocation> list = new ArrayList<>();
            DeviceLocation deviceLocation = new DeviceLocation();
            deviceLocation.setMac(deviceManagers[index].getAddress());
            deviceLocation.setLongitude(location.getLongitude());
            deviceLocation.setLatitude(location.getLatitude());
            deviceLocation.setAddress(location.getAddress());
            deviceLocation.setPositionDate(location.getPositionDate());
            list.add(deviceLocation);
            Positions request = new Positions();
            request.setPositions(list);
            ApiClient.init();
            ApiClient.getService().updateLocation("api/location/update?lostDevice=address", request)
                    .enqueue(createEmptyCallback());
        }
    }

    // This method closes the GATT connection for a specified device
    private void closeGatt(String address) {
        BleManager<BleCallback> gattClient = managers.get(address);  // Retrieve the GATT client for the given address
        if (gattClient != null) {
            // The connection is closed before it is disconnected, and both calls carry the same
            // reason text.
            gattClient.close("closeGATT");  // Close the GATT connection
            gattClient.disconnect("closeGATT");  // Disconnect the GATT client
        }

        // The map entry is dropped even when no client was registered, so a second call for the
        // same address does nothing.
        managers.remove(address);  // Remove the GATT client from the managers map
    }

    // This method performs cleanup operations for a specific device by its index
    private void cleanupDevice(int index) {
        // Check if the index is valid and if the alarm controller exists at that index
        if (index >= alarmControllers.length || alarmControllers[index] == null) {
            // A slot without an alarm controller returns here, before any of its handler messages
            // are removed or its notification is cancelled.
            return;  // Exit if no valid alarm controller exists for the device
        }
        // Remove any scheduled messages related to this device from the handler
        handler.removeMessages(index + 52);
        // Per-device codes come from bases 52, 72 and 300 plus the slot. From slot 20 on, 52-based
        // codes reach the 72 range (52 + 20 = 72), and the two sets overlap.
        handler.removeMessages(index + 300);

        // Stop the alarm if it's currently running, and restore volume if necessary
        if (alarmControllers[index].stopAlarm()) {
            // Volume is restored only when stopAlarm reports true.
            restoreVolume(index);
        }

        sendFindButtonState(index);

        // Cancel any notifications related to this device
        if (notificationManager != null) {
            // Device notifications use the slot as their id, separate from the fixed id used by
            // showLostNotification.
            notificationManager.cancel(index);
        }
    }

    // This method is triggered when binding to a device fails. It resets the device's state
    // and removes the device from the system.
    private void onBindFailed(final String address) {
        // Reset the last message and the pending device
        productType = "";
        // These are cleared even when the address has no slot.
        pendingDevice = null;
        int deviceIndex = getDeviceIndexByMac(address);

        // Ensure device index is within valid range
        if (deviceIndex < getDeviceCount() && deviceIndex >= 0) {
            // The order here is resetState, message removal, cleanup, then reset. deleteDevice
            // runs the same steps with resetState last.
            deviceManagers[deviceIndex].resetState();
            handler.removeMessages(deviceIndex + 72);
            cleanupDevice(deviceIndex);
            resetDevice(deviceIndex);
        }
        // Reset active flag to false and cancel any reconnection attempts
        connectInProgress = false;
        MyApplication.getInstance().cancelReconnect();

        // Remove the device from the connected devices list and close any Gatt connections for it
        connectedAddresses.remove(address);
        BleManager<BleCallback> gattClient = managers.get(address);
        if (gattClient != null) {
            gattClient.disconnect("bound fail add new device , deleteDevice");
        }
        managers.remove(address);
        removeDeviceSettings(address);

        // Start a new thread to delete connection records and device settings from the database
        new Thread(new Runnable() {
            // The rows are deleted on a background thread, so they may still exist when this
            // method returns.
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


    // This method deletes a device from the system based on its address.
    // It removes the device and associated data from the app and the database.
    private void deleteDevice(final String address) {
        // Return early if no address is provided.
        if (address == null) {
            return;
        }

        removeFromDeviceList(address);

        // Get the index of the device using its MAC address.
        int deviceIndex = getDeviceIndexByMac(address);

        // Check if the device index is valid.
        if (deviceIndex < getDeviceCount() && deviceIndex >= 0) {
            cleanupDevice(deviceIndex);
            resetDevice(deviceIndex);
            deviceManagers[deviceIndex].resetState();
            handler.removeMessages(deviceIndex + 72);
        }
        // Remove the device's address from the list of connected addresses.
        connectedAddresses.remove(address);

        // Get the BLE manager for the device from the managers map.
        BleManager<BleCallback> gattManager = managers.get(address);
        if (gattManager != null) {
            // Disconnect the BLE device cleanly.
            gattManager.disconnect("user delete, deleteDevice");
        }

        // If the address matches the currently connecting device, reset connection state.
        if (address.equals(connectingAddress)) {
            connectingAddress = null;
            connectInProgress = false;
            MyApplication.getInstance().cancelReconnect();
        }

        // Clear the device's stored preferences.
        PrefsHelper.removeStringList(context, address + "SafeZoneWifi");
        PrefsHelper.removeKey(context, address + "SafeZoneWifi");
        PrefsHelper.removeInstallKey(context, address + "SafeZoneState");
        PrefsHelper.resetLong(context, address);
        removeMacEntry(address);
        removeDeviceSettings(address);

        // Create a background thread to delete device data from the database.
        new Thread(new Runnable() {
            // Database rows are removed asynchronously. The reminders below are removed on the
            // calling thread, possibly before these deletions finish.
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

        // Remove reminders related to the device using its address.
        new ReminderStore(context, address).removeReminders(address);
    }

    // This method reloads the connected devices and ensures they are properly configured
    private void reloadDevices() {
        // Open the database to retrieve all records of connected devices
        ConnectedRecordDao.getInstance().openDatabase();
        // The connection records are read and that database closed before the other two databases
        // are opened for the loop.
        List<BleConnStateData> records = ConnectedRecordDao.getInstance().getAllRecords();
        ConnectedRecordDao.getInstance().closeDatabase();

        // Clear lists related to pending devices and connections
        proximityAlertIds.clear();
        // These collections are emptied before any record is processed, so only devices found in
        // the database are added back.
        connectedAddresses.clear();
        disconnectQueue.clear();
        addressTimestamps.clear();

        // Open databases for lost records and device settings
        LostRecordDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().openDatabase();

        // Loop through the retrieved connection state records
        for (BleConnStateData record : records) {
            int position = getDeviceIndexByMac(record.getAddress());

            // Only indexes at or above the device count are handled; the slot is the index minus the count
            if (position >= getDeviceCount()) {
                position -= getDeviceCount();

                // Bind the device to the manager using the address from the record
                BluetoothDevice device = MyApplication.getBluetoothAdapter()
                        .getRemoteDevice(record.getAddress());
                // getRemoteDevice throws IllegalArgumentException for a malformed address, so
                // stored addresses must be valid MAC strings.
                deviceManagers[position].bindDevice(device);

                // Set device information from the record
                deviceManagers[position].setName(record.getName());
                deviceManagers[position].setHardware(record.getHardware());
                deviceManagers[position].setProductName(record.getProductName());

                // Determine if the device needs to be readied and set related properties
                deviceManagers[position].setReady(isAutoConnect(position));
                deviceManagers[position].setIsNetMac(record.getIsNetMac());
                deviceManagers[position].setBound(true);
                deviceManagers[position].setAutoConnect(true); // Reset auto-connect
                deviceManagers[position].setManualReconnectCount(0); // Reset reconnect count
                deviceManagers[position].setCategory(record.getCategory());
                deviceManagers[position].setLastSeenSeconds(record.getRingtoneMax());
                deviceManagers[position].setRingtoneVol(record.getRingtoneVol());

                // Load the lost records of this device from the database
                List<LostRecordData> lostRecords = LostRecordDatabase.getInstance()
                        .findByAddress(record.getAddress());

                // If lost records are found, update the worker's position and related properties
                if (lostRecords != null && lostRecords.size() > 0) {
                    // Only the newest lost record (findByAddress lists it first) is used. This
                    // local shadows the lostRecord field, which is left unchanged.
                    LostRecordData lostRecord = lostRecords.get(0);
                    LocationRecord worker = new LocationRecord();

                    // Set worker's position and other details from the lost record
                    worker.setLongitude(lostRecord.getLongitude());
                    worker.setLatitude(lostRecord.getLatitude());
                    worker.setAddress(lostRecord.getSubAdminArea());
                    worker.setPositionDate(lostRecord.getUtcTime());
                    deviceManagers[position].setLocationRecord(worker);
                    deviceManagers[position].setLostTime(lostRecord.getLostTime());
                    deviceManagers[position]
                            .setLastLocationStamp(AppPrefs.isoToEpochMinutes(lostRecord.getUtcTime()));
                    deviceManagers[position].setLocationAddress(lostRecord.getLostAddress());
                }

                // Load device record settings and configure the device manager accordingly
                DeviceSettingsRecord settingsRecord = DeviceSettingsDatabase.getInstance()
                        .loadRecord(device.getAddress());
                deviceManagers[position].setRecord(settingsRecord);

                reloadMacList(record.getAddress());

                // Load all reminders and set proximity alerts for the device
                ReminderStore reminderStore = new ReminderStore(context, record.getAddress());
                List<SmartReminderBean> reminders = reminderStore.loadReminders(record.getAddress());

                for (SmartReminderBean reminder : reminders) {
                    // Removing by id first keeps a reload from stacking a second alert for the
                    // same reminder.
                    removeProximityAlert(Integer.valueOf(reminder.getIdTimeStamp()));
                    addProximityAlert(reminder);
                }
            }
        }
        // Close the databases and mark the devices as loaded
        LostRecordDatabase.getInstance().closeDatabase();
        DeviceSettingsDatabase.getInstance().closeDatabase();
        // This is set only after every record has been processed and both databases are closed.
        started = true;
    }

    // Shows the lost-device notification; an index of 255 shows it without a tap action
    private void showLostNotification(int index) {
        // Cancel any previously existing notification with the same ID
        notificationManager.cancel(2131165477);
        // The same number serves as the channel text, the cancel id and the notify id, so a new
        // lost notification replaces the previous one.
        NotificationHelper helper = new NotificationHelper(context, "2131165477", this.getResources().getString(2131690110));
        helper.buildNotification(2131689548, 2131690110, 2);
        // If a valid index is provided (not 255), create a PendingIntent to open the Google Map Activity
        if (index != 255) {
            Intent intent = new Intent();
            intent.setClass(this, GoogleMapActivity.class);  // Set the target activity for the intent
            // The whole manager object travels as the extra, under the key devAddress.
            intent.putExtra("devAddress", this.deviceManagers[index]);  // Pass the device manager as extra data
            // Create a PendingIntent that will be triggered when the notification is clicked
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Set the PendingIntent on the notification builder to launch the GoogleMapActivity
            helper.getBuilder().setContentIntent(pendingIntent);
        }

        String contentText = this.getResources().getString(2131690110);

        // Customize the notification icon and display the notification
        helper.getBuilder().setSmallIcon(2131165710)  // Set the small icon for the notification
                .setContentText(contentText)  // Set the content text
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), 2131165515));  // Set the large icon image
        helper.showNotification(2131165477);
    }

    // A private method to create a report callback for handling the result of an API call
    private Callback<ApiResponse> createReportCallback(final String address) {
        return new Callback<ApiResponse>() {
            // Called when an HTTP response arrives
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Check if the HTTP response was successful (status code 2xx)
                if (response.isSuccessful()) {
                    // The address is queued only when the body is present and reports success.
                    ApiResponse body = response.body();
                    if (body != null && body.isSuccess()) {
                        foundMacQueue.add(address);

                        if (isRateLimited()) {
                            // The command text is carried in the command field of the posted
                            // BleDevice.
                            BleDevice request = new BleDevice("");
                            request.setCommand("request report found device");
                            EventBus.getDefault().post(request);
                        } else {
                            requestLocationIfIdle();
                        }
                    }
                }
                // connectPending is cleared on every response, including non-2xx ones, and also in
                // onFailure, so no path leaves it set.
                connectPending = false;
            }

            // Called if the HTTP request fails (e.g., network issues, server down).
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable throwable) {
                BleProfileService.this.connectPending = false;
            }
        };
    }

    private Callback<DeviceConfig> loginCallback(final String password) {
        return new Callback<DeviceConfig>() {
            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    int retCode = checkLoginStatus();
                    if (retCode == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        handler.sendEmptyMessageDelayed(MSG_START_SCAN, 10);
                        stopVerifiedCheckTimer();
                    } else if (retCode == -100) {
                        startVerifiedCheckTimer();
                    }

                    AppPrefs.saveCredentials(context, userInfo.getEmail(), password);

                    BleDevice event = new BleDevice("");
                    event.setCommand("login result");
                    event.setResult(0);
                    EventBus.getDefault().post(event);

                    BleSession tokenRequest = new BleSession();
                    tokenRequest.setCommand("request report fcm token");
                    EventBus.getDefault().post(tokenRequest);

                    BleSession backgroundRunRequest = new BleSession();
                    backgroundRunRequest.setCommand("rtrivr2 request report background run");
                    EventBus.getDefault().post(backgroundRunRequest);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    if (response.errorBody() != null) {
                        String message = parseErrorMessage(response.errorBody());
                        int code = response.code();
                        if (code == 502) {
                            BleDevice event = new BleDevice(getString(2131689904));
                            event.setCommand("login result");
                            event.setResult(104);
                            EventBus.getDefault().post(event);
                        } else {
                            if (message.toLowerCase().contains("Invalid username or password".toLowerCase())
                                    || message.toLowerCase().contains("Invalid username".toLowerCase())
                                    || message.toLowerCase().contains("Invalid password".toLowerCase())) {
                                message = getResources().getString(R.string.error_password_error);
                            }
                            String log = "Command2_PostEmailLogIn Error: " + message;
                            BleDevice event = new BleDevice(message);
                            event.setCommand("login result");
                            event.setResult(104);
                            EventBus.getDefault().post(event);
                        }
                        String log = "Command2_PostEmailLogIn Error" + parseErrorMessage(response.errorBody()) + " code: " + response.code();
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
                String log = "ERROR: " + t.getMessage();
                BleDevice event = new BleDevice(getString(2131689943));
                event.setCommand("login result");
                event.setResult(104);
                EventBus.getDefault().post(event);
            }
        };
    }

    private Callback<ResponseBody> forgotPasswordCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    ToastHelper.showShortToast(context, R.string.reset_successful);

                    Intent successIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                    successIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(successIntent);
                } else {
                    Intent errorIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                    errorIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", -1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Intent errorIntent = new Intent("com.valrolio.rtrivr2.BROADCAST_FORGOTPASSOWRD_STATE");
                errorIntent.putExtra("com.valrolio.rtrivr2.EXTRA_FORGOTPASSOWRD_STATE", -1);
                LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent);
            }
        };
    }

    private String getConnectedAlarmSource() {
        String alarmSource = "";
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
            alarmSource = mobileAlarmSrc;
        }
        return alarmSource;
    }

    private boolean isRateLimited() {
        long currentTime = System.currentTimeMillis() / 1000;
        if (lastLocationTime != 0 && (currentTime - lastLocationTime) < 60 && lastLocation != null) {
            return true;
        }
        lastLocationTime = currentTime;
        return false;
    }

    private void retryLocationRequest() {
        locationRequestPending = false;
        locationAttempts++;
        if (locationAttempts <= 4) {
            locationRequestPending = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocationRequester requester = new LocationRequester(context, getMainLooper());
                    requester.requestLocation();
                }
            }).start();
        } else {
            locationAttempts = 0;
            lastLocationTime = 0;
            for (int i = 0; i < getDeviceCount(); i++) {
                if (deviceManagers[i].isConnectionActive() && deviceManagers[i].isAwaitingLocation()) {
                    deviceManagers[i].setAwaitingLocation(false);
                    deviceManagers[i].setLocated(false);
                }
            }
            foundMacQueue.clear();
        }
    }

    private void setupApiClient() {
        ApiClient.init();
        ApiClient.getService().getUserInfo().enqueue(createVerifiedCheckCallback());
    }

    public int getSignalQuality(int index) {
        int result = -200;
        if (index < getDeviceCount() && index >= 0) {
            result = deviceStates[index].signalQuality;
        }
        return result;
    }

    boolean isLocationAvailable() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !isNetworkEnabled) {
            locationEnabled = false;
        } else {
            locationEnabled = true;
        }
        return locationEnabled;
    }

    public void onDeviceSelected(String address) {
        int selectedIndex = getDeviceIndexByMac(address);
        if (selectedIndex >= 0 && selectedIndex < getDeviceCount()) {
            if (isAlarmActive(selectedIndex)) {
                cleanupDevice(selectedIndex);
            } else {
                if (!deviceManagers[selectedIndex].isConnected()) {
                    return;
                }
                if (applyRingAction(selectedIndex, AlarmNotifier.ALARM_RING)) {
                    sendRingCommand(selectedIndex);
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = deviceManagers[selectedIndex].getAddress();
                    handler.sendMessage(msg);
                } else {
                    if (stopRingCommand(selectedIndex)) {
                        requeueDevice(selectedIndex);
                    }
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = deviceManagers[selectedIndex].getAddress();
                    handler.sendMessage(msg);
                }
            }
            sendFindButtonState(selectedIndex);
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
        lastLocationReportTime = 0;
    }

    public void setSelectedIndex(int index) {
        if (index < getDeviceCount() && index != -1) {
            selectedDeviceIndex = index;
        }
    }

    public void applyAntilostLevel(int index) {
        setAntilostLevel(index, deviceManagers[index].getRecord().getAntilostLevel());
    }

    private boolean hasPermissions() {
        return PermissionHelper.hasLocationPermission(context);
    }

    private Callback<ResponseBody> logoutCallback() {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    AppPrefs.removeEmail(context);
                    AppPrefs.setEmailVerified(context, false);
                    for (int i = 0; i < getDeviceCount(); i++) {
                        started = false;
                        removeFromDeviceList(deviceManagers[i].getAddress());
                        removeDevice(deviceManagers[i].getAddress());
                    }
                    MyApplication.scanning = false;
                    setUserInfo(null);
                    userMode = UserMode.USER_IDLE;

                    AppPrefs.setGuestMode(context, false);

                    AppPrefs.setPassword(context, "");

                    BleDevice event = new BleDevice("");
                    event.setCommand("logout result");
                    event.setResult(0);
                    EventBus.getDefault().post(event);
                } else {
                    String message = parseErrorMessage(response.errorBody());

                    BleDevice event = new BleDevice(message);
                    event.setCommand("logout result");
                    event.setResult(-1);
                    EventBus.getDefault().post(event);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                BleDevice event = new BleDevice(t.getMessage());
                event.setCommand("logout result");
                event.setResult(-1);
                EventBus.getDefault().post(event);
            }
        };
    }

    private void connectNext(String caller) {
        if (connectInProgress) {
            return;
        }

        BluetoothDevice device = connectQueue != null ? connectQueue.poll() : null;
        if (device == null) {
            device = disconnectQueue != null ? disconnectQueue.poll() : null;
        }

        if (device == null) {
            if (queuePendingDevice()) {
                connectInProgress = false;
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "first next";
                handler.sendMessageDelayed(msg, 1000);
            } else if (collectConnectableDevices()) {
                connectInProgress = false;
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "normal next";
                handler.sendMessageDelayed(msg, 1000);
            }
        } else if (isAppReady()) {
            String log = "openGatt nextConnectRequest..... " + caller;
            connectInProgress = true;
            boolean success = true;

            int index = getDeviceIndex(device);
            if (index < 0 || index >= getDeviceCount() || deviceManagers[index].isConnected()) {
                success = false;
            } else {
                long lastReconnectTime = deviceManagers[index].getLastReconnectTime();
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastReconnectTime >= 5000) {
                    device = deviceManagers[index].getDevice();
                    if (device != null) {
                        String address = device.getAddress();
                        BleManager<BleCallback> manager = managers.get(address );
                        if (manager != null) {
                            manager.close("close Gatt");
                        }

                        manager = createBleManager(deviceManagers[index].getDevice(), false);
                        managers.remove(device.getAddress());
                        managers.put(device.getAddress(), manager);

                        manager.setGattCallbacks(this);
                        boolean result = manager.connect(deviceManagers[index].getDevice());
                        success = result;
                        if (result) {
                            connectingAddress = device.getAddress();
                            deviceManagers[index].setLastReconnectTime(currentTime);
                            deviceManagers[index].incrementSendCount();
                            if (pendingDevice != null && deviceManagers[index].getAddress().equals(pendingDevice.getAddress())) {
                                this.pendingConnectCount++;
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
                connectInProgress = false;

                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "result false";

                handler.sendMessageDelayed(msg, 1000);
            } else {
                MyApplication.getInstance().scheduleReconnect();
            }
        }
    }

    private void announceReconnect(int index) {
        cleanupDevice (index);
        if (retryCount != 0) {
            return;
        }
        if (!isConnectedToSafeWifi(index) && !isInSafeTime(index) && !deviceManagers[index].isReady()) {
            alarmControllers[index].playShortAlert(true, true);
            sendFindButtonState(index);
        }
    }

    private void resetLocationRequest() {
        locationRequestPending = false;
        lastLocationTime = 0;
        locationAttempts = 0;
        for (int i = 0; i < getDeviceCount(); i++) {
            if (deviceManagers[i].isConnectionActive() && deviceManagers[i].isAwaitingLocation()) {
                deviceManagers[i].setAwaitingLocation(false);
                deviceManagers[i].setLocated(false);
            }
        }
    }

    private int getSeparationAlarmDelay(int index) {
        String key = getDeviceAddress(index) + "SeparationAlarmDelay";
        SharedPreferences sharedPreferences = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 12);
    }

    private Callback<ResponseBody> updateDeviceCallback(final int deviceIndex) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    BleSession request = new BleSession();
                    request.setCommand("request get one device info");
                    request.setStatus(deviceIndex);
                    EventBus.getDefault().post(request);
                } else {
                    if (response.errorBody() != null) {
                        String message = parseErrorMessage(response.errorBody());
                        if (message.toLowerCase().contains("can't update this device".toLowerCase())) {
                            synchronized (lock) {
                                deviceList.remove(deviceIndex);
                            }
                            Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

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

    public List<BleConnStateData> getActiveDevices() {
        List<BleConnStateData> devices = new ArrayList<>();
        for (int i = 0; i < getDeviceCount(); i++) {
            if (isConnectionActive(i)) {
                devices.add(deviceManagers[i]);

                String msg ="getConnStateList: " + deviceManagers[i].getAddress() + " "
                        + deviceManagers[i].getName();
            }
        }
        return devices;
    }

    public String getDeviceHardware(int index) {
        if (index >= getDeviceCount() || index < 0) {
            return null;
        }
        return deviceManagers[index].getHardware();
    }

    public String getManagerChipType(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        if (managers.get(macAddress) == null) {
            return null;
        }
        return managers.get(macAddress).getChipType();
    }

    private Callback<DeviceConfig> signUpCallback(final String password) {
        return new Callback<DeviceConfig>() {
            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    if (userInfo.getEmail() != null) {
                        AppPrefs.setPassword(context, password);
                        BleDevice event = new BleDevice("");
                        event.setCommand("signup result");
                        event.setResult(0);
                        event.setMessage(userInfo.getEmail());
                        EventBus.getDefault().post(event);
                        startVerifiedCheckTimer();
                    }

                    BleSession tokenRequest = new BleSession();
                    tokenRequest.setCommand("request report fcm token");
                    EventBus.getDefault().post(tokenRequest);

                    BleSession backgroundRunRequest = new BleSession();
                    backgroundRunRequest.setCommand("rtrivr2 request report background run");
                    EventBus.getDefault().post(backgroundRunRequest);

                    AppPrefs.setCreateEmail(context, userInfo.getEmail(), true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000);
                } else {
                    if (response.errorBody() != null) {
                        String message = parseErrorMessage(response.errorBody());

                        BleDevice event = new BleDevice("");
                        event.setCommand("signup result");
                        event.setResult(-1);
                        if (message.contains("email already exists")) {
                            event.setMessage(getString(R.string.exist_email));
                        } else if (message.contains("Password should be longer")) {
                            event.setMessage(getString(R.string.password_should_be_longer));
                        } else {
                            event.setMessage(message);
                        }
                        EventBus.getDefault().post(event);
                    }
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
                BleDevice event = new BleDevice(t.getMessage());
                event.setCommand("signup result");
                event.setResult(-1);
                EventBus.getDefault().post(event);
            }
        };
    }

    private boolean isAppReady() {
        return MyApplication.isBluetoothEnabled();
    }

    private boolean saveVolumeBeforeAlarm(int volume, boolean accessGranted) {
        boolean anySounding = false;
        for (int i = 0; i < alarmControllers.length; i++) {
            if (alarmControllers[i] != null) {
                if (alarmControllers[i].isSounding()) {
                    anySounding = true;
                }
            }
        }
        if (findPhoneAlarm != null && findPhoneAlarm.isSounding()) {
            anySounding = true;
        }
        if (!anySounding) {
            saveRingtoneVolume(volume, accessGranted);
        }
        return !anySounding;
    }

    private void requestLocationIfIdle() {
        if (tryBeginLocationRequest()) {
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
            accountBean.setPhoneIdentifier(MyApplication.getPhoneId());
            accountBean.setLang(MyApplication.getLanguageCode());
            ApiClient.init();
            ApiClient.getService().signIn("api/auth/signinWithFBToken?facebookAutoLogin", accountBean).enqueue(createAutoLoginCallback());
        }
        return 0;
    }

    private int loginWithFacebookEmail(String fbToken) {
        if (fbToken == null || "".equals(fbToken)) {
            return -255;
        }
        String log = "FaceBook login CUBE Token " + fbToken;
        AccountBean accountBean = new AccountBean();
        accountBean.setFbToken(fbToken);
        accountBean.setPhoneName(MyApplication.getBluetoothName());
        accountBean.setPhoneIdentifier(MyApplication.getPhoneId());
        accountBean.setLang(MyApplication.getLanguageCode());
        ApiClient.init();
        ApiClient.getService().signIn("api/auth/signinWithFBToken?fbEmail", accountBean).enqueue(createFacebookLoginCallback(""));
        return 0;
    }

    /**
     * Returns -1 while the array is unset, so every "index < getDeviceCount() && index >= 0" check
     * fails, even for index 0.
     */
    public int getDeviceCount() {
        BleDeviceManager[] slots = deviceManagers;
        if (slots == null) {
            return -1;
        }
        return slots.length;
    }

    /**
     * Out-of-range indexes return 0 rather than throwing.
     */
    public int getDeviceState(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getConnState();
        }
        return 0;
    }

    /**
     * Nor_001 always reports level 0. Out-of-range results, including the offset free-slot index,
     * also give 0.
     */
    public int getReliabilityLevel(String address) {
        final int index = getDeviceIndexByMac(address);
        if (index < getDeviceCount() && index >= 0) {
            if ("Nor_001".equalsIgnoreCase(deviceManagers[index].getHardware())) {
                return 0;
            }
            return deviceManagers[index].getReliabilityLevel();
        }
        return 0;
    }

    public int getDeviceBattery(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getBatteryPercent();
        }
        return 0;
    }

    /**
     * Devices whose brand contains "lge" (a case-sensitive match) use startScan instead of the
     * filtered scanner path. The matching stop must use the same check.
     */
    private void startScanCompat(String reason) {
        if (Build.BRAND.contains("lge"))
            startScan();
        else
            startFilteredScan(reason);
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
        if (findPhoneAlarm.stopAlarm()) {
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
    private boolean startFilteredScan(String reason) {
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

    @TargetApi(23)
    private void stopFilteredScan(String reason) {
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

    private void stopScanCompat(String reason) {
        if (Build.BRAND.contains("lge")) {
            stopScan();
        } else {
            stopFilteredScan(reason);
        }
    }

    /**
     * Any pending retry suppresses the alarm. A missing alarm source is filled from the ringtone
     * once, and if it is still empty only the lost notification is shown.
     */
    private boolean handleAlarmMode(int index, int mode) {
        if (retryCount != 0)
            return false;

        DeviceSettingsRecord settings = deviceManagers[index].getRecord();
        if (settings.getMobileAlarmSrc().equals("")) {
            String mediaUri = getRingtoneUri(1);
            settings.setMobileAlarmSrc(mediaUri);
        }

        if ("".equals(settings.getMobileAlarmSrc())) {
            showLostNotification(0);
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
        if (mode == AlarmNotifier.MODE_FIND_PHONE) {
            saveVolumeBeforeAlarm(currentVolume, hasPermission);
            alarmControllers[index].startAlarm(settings.getMobileAlarmSrc(), true, true, hasPermission, true);
            showLostAlert(index, mode, deviceManagers[index]);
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
        } else if (mode == AlarmNotifier.MODE_SEPARATION) {

            // Nothing rings while this device is active. Otherwise it rings only when both
            // disconnection options are on, and the 6 s light message is queued only when the
            // light option is set.
            if (isDeviceBonded(index))
                return false;
            if (settings.isMobileDisconnection() && settings.isCubeMobileDisconnection()) {
                saveVolumeBeforeAlarm(currentVolume, hasPermission);
                alarmControllers[index].restartAlarm(settings.getMobileAlarmSrc(), settings.isMobileNotification(),
                        settings.isMobileVibrator(), hasPermission, settings.isMobileLight());
                showLostAlert(index, mode, deviceManagers[index]);
                handler.removeMessages(52 + index);
                handler.sendEmptyMessageDelayed(52 + index, 30 * 1000);
                handler.removeMessages(300 + index);
                if (settings.isMobileLight()) {
                    Message msg = Message.obtain();
                    msg.what = 300 + index;
                    msg.obj = true;
                    handler.sendMessageDelayed(msg, 6000);
                }
            }

        } else if (mode == AlarmNotifier.MODE_LOCATION_ALERT) {
            saveVolumeBeforeAlarm(currentVolume, hasPermission);
            alarmControllers[index].startAlarm(settings.getMobileAlarmSrc(), true, true, hasPermission, true);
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
        sendFindButtonState(index);
        setAlertPending(index, !uiActive);
        return true;
    }

    private boolean isRingtoneVolumeFlagSet() {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall", 0);
        boolean value = prefs.getBoolean("ringtonevolumeFlag", false);
        return value;
    }

    /**
     * Returns -1 when no volume was ever stored.
     */
    private int getRingtoneVolume() {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall", 0);
        int value = prefs.getInt("ringtonevolume", -1);
        return value;
    }

    /**
     * The email goes in the query string, and the password and phone details go in the request
     * body.
     */
    private void signIn(String email, String password) {
        AccountBean accountBean = new AccountBean();
        accountBean.setEmail(email);
        accountBean.setPassword(password);
        accountBean.setPhoneName(MyApplication.getBluetoothName());
        accountBean.setPhoneIdentifier(MyApplication.getPhoneId());
        accountBean.setLang(MyApplication.getLanguageCode());
        String url = "api/auth/signin?signinEmail=" + email;
        ApiClient.init();
        ApiClient.getService().signIn(url, accountBean).enqueue(loginCallback(password));

    }

    private void fetchDevicesFromServer() {
        AppPrefs.setAutoLoginCount(context, 0);
        String url = "api/devices?emailID=" + AppPrefs.getEmail(context);
        ApiClient.init();
        ApiClient.getService().getDevices(url).enqueue(new Callback<List<DeviceInfoBean>>() {
            @Override
            public void onResponse(Call<List<DeviceInfoBean>> call, Response<List<DeviceInfoBean>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    synchronized (lock) {
                        deviceList.clear();
                        deviceList.addAll(response.body());
                    }
                }
                BleDevice result = new BleDevice("");
                result.setCommand("get devices list result");
                result.setResult(response.isSuccessful() ? 0 : response.code());
                EventBus.getDefault().postSticky(result);
            }

            @Override
            public void onFailure(Call<List<DeviceInfoBean>> call, Throwable t) {
            }
        });
    }

    /**
     * Keeps the in-memory map and the persisted list in step. The "EMAIL" and "MAC" suffixes keep
     * both kinds of key apart in the same store.
     */
    private void removeEmailEntry(String email) {
        emailKillTimestamps.remove(email);
        PrefsHelper.removeStringList(context, email + "EMAIL");
    }

    private void removeMacEntry(String mac) {
        addressTimestamps.remove(mac);
        PrefsHelper.removeStringList(context, mac + "MAC");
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
        final String address = deviceManagers[index].getAddress();
        if (deviceList == null)
            return -11;

        int listIndex = indexOfDevice(address);
        if (listIndex < 0)
            return -11;
        final String deviceId = deviceList.get(listIndex).getDeviceId();
        if (deviceId == null)
            return -11;
        String url = "api/devices/" + deviceId + "/type";
        BoundDevice body = new BoundDevice();
        if ("Dia_002".equals(deviceManagers[index].getHardware()))
            body.setType("Pro");
        else if ("Dia_003".equals(deviceManagers[index].getHardware()))
            body.setType("Shadow");
        else
            body.setType("CUBE");
        body.setHardware(deviceManagers[index].getHardware());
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
                    session.setCommand("request get one device info");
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
        String log = "NetMainActivity currTime: " + currTime + " " + (deviceManagers[index]
                .getLastDisconnectTime() + 2000);
        boolean allowed = currTime >= deviceManagers[index]
                .getLastDisconnectTime() + 2000;
        if (allowed) {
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
    private Callback<ResponseBody> createChangePasswordCallback(final String newPassword) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = "";
                    try {
                        result = response.body().string();
                        result = "Command14_PostUpdateEmailPassword onSuccess" + result;
                        ToastHelper.showShortToast(context, R.string.change_password_success);

                        AppPrefs.setPassword(context, newPassword);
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
     * Builds the version from the model's major digit and the firmware version, padding single digits
     * with a zero. For Dia_002, version 5 gives "3.05" and version 12 gives "3.12". It returns "" when
     * the slot is unknown or not connected, the version is out of range, or the model is not listed.
     */
    public String getFirmwareVersion(String address) {
        String model;
        model = "";
        final int index = getDeviceIndexByMac(address);
        String version = model + "";

        if (index < 0 || index >= getDeviceCount()) {
            return version;
        }
        if (!deviceManagers[index].isConnected()) {
            version = model + "";
            return version;
        }
        String hardware = deviceManagers[index].getHardware();
        if ("Nor_001".equalsIgnoreCase(hardware)) {
            // Nor_001 accepts state 0, so state 0 gives "1.00". The other models treat 0 as no
            // version.
            if (deviceManagers[index].getFirmwareVersion() < 0) {
                version = model + "";
            } else {
                version = model + (deviceManagers[index].getFirmwareVersion() < 10 ? "1.0" : "1.") + deviceManagers[index].getFirmwareVersion();
            }
        } else if ("Dia_001".equalsIgnoreCase(hardware)
                || "Dialog Semi".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "2.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "2." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("Dia_002".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "3.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "3." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("Dia_003".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "1.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "1." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("585 rtrivr2".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "2.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "2." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("Da580 bga".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "2.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "2." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("cube pro-531".equalsIgnoreCase(hardware)
                || "R651-531".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "4.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "4." + deviceManagers[index].getFirmwareVersion();
                }
            }
        } else if ("R8011-531".equalsIgnoreCase(hardware)) {
            if (deviceManagers[index].getFirmwareVersion() <= 0) {
                version = model + "";
            } else {
                if (deviceManagers[index].getFirmwareVersion() < 10) {
                    version = model + "1.0" + deviceManagers[index].getFirmwareVersion();
                } else {
                    version = model + "1." + deviceManagers[index].getFirmwareVersion();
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
            deviceManagers[index].setLastTimestamp(System
                    .currentTimeMillis() / 1000L);
    }

    private Callback<ResponseBody> createTypeChangeCallback(final int index) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    BleSession session = new BleSession();
                    session.setStatus(index);
                    session.setCommand("result change net device type");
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
        intent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_BATT_VALUE", deviceManagers[index].getBatteryPercent());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The MAC is sent both in the query string and in the body.
     */
    private void queryBinding(String address, String model) {
        BoundDevice body = new BoundDevice();
        body.setMac(address);
        String url = "api/status/queryBinding?mac=" + address + "&hardware="
                + model;
        ApiClient.init();
        ApiClient.getService().queryBinding(url, body).enqueue(createBoundStateCallback
                (address));
    }

    /**
     * Checks bounds against the array directly, so the array must already be set.
     */
    private void setCameraOrDfuMode(int index, boolean enabled) {
        if (index < 0 || index >= deviceManagers.length)
            return;
        deviceManagers[index].setCameraOrDfuMode(enabled);
    }

    public void setDeviceBonded(int index, boolean bonded) {
        if (index < getDeviceCount() && index >= 0)
            deviceManagers[index].setBonded(bonded);
    }

    /**
     * Starts a reconnect on the manager keyed by this slot's address. It does nothing when no
     * manager is registered.
     */
    private void reconnectManager(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        if (manager != null) {
            manager.reconnect();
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
    public int getDeviceIndexByMac(String address) {
        if (address == null || address.equals(""))
            return -1;
        for (int i = 0; i < getDeviceCount(); i++) {
            if (address.equalsIgnoreCase(deviceManagers[i].getAddress()))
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
        BleManager<BleCallback> manager = managers.get(address);
        if (manager != null) {
            manager.disconnect();
            updateTagAlert(index);
        }

    }

    /**
     * Returns null for unknown addresses, free-slot results and inactive slots alike.
     */
    public BleDeviceManager getDeviceByMac(String address) {
        final int index = getDeviceIndexByMac(address);
        if (index < getDeviceCount() && index >= 0) {
            if (!deviceManagers[index].isConnectionActive())
                return null;
            return deviceManagers[index];
        }
        return null;
    }

    /**
     * The static flag is set before disposing, so anything that checks it during teardown already
     * sees the stop request.
     */
    public static void stopService() {
        stopRequested = true;
        if (serviceDisposable != null)
            serviceDisposable.dispose();
        AbsWorkService.cancelJobAlarmSub();
    }

    /**
     * Writes only when the limit check passes. It uses commit, so the write is synchronous.
     */
    private void markKillAppEmail(String emailAddress) {
        if (!checkKillAppLimit(emailAddress))
            return;
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall",
                0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("szeureka_killappemail", true);
        boolean commit = edit.commit();
    }

    /**
     * The flag is written true on every call, so any later call that finds it still set increments
     * the stored count. For example, a count of 2 with the flag set becomes 3. The write uses
     * apply, so it is asynchronous.
     */
    private void countServiceKill(String emailAddress) {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall", 0);
        boolean isKill = prefs.getBoolean("szeureka_service_kill_flag", false);

        serviceKillCount = prefs.getInt("szeureka_service_kill", 0);
        SharedPreferences.Editor edit = prefs.edit();
        if (isKill) {
            serviceKillCount++;
            edit.putInt("szeureka_service_kill", serviceKillCount);
            if (emailAddress != null && !"".equals(emailAddress))
                recordEmailReport(emailAddress);

            String log = "getLocalServiceKillCount  1 : " + serviceKillCount;

        }
        edit.putBoolean("szeureka_service_kill_flag", true);

        edit.apply();

        String log = "getLocalServiceKillCount: " + serviceKillCount;
    }

    private boolean applyRingAction(int index, int action) {
        return alarmControllers[index].applyRingAction(action);
    }

    /**
     * The notification is keyed by slot index. Dismissing it sends a one-shot broadcast carrying
     * the index as both type and cancel id; the index is also its request code, so each
     * notification keeps its own.
     */
    private void showAlarmNotification(int index) {
        String text = getResources().getString(R.string.notify_lost);
        NotificationHelper helper = new NotificationHelper(context,
                index + "", text);
        helper.buildNotification(R.string.app_name_change, 2131690058, 2);
        Intent mapIntent = new Intent();
        mapIntent.setClass(this, GoogleMapActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mapIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        helper.getBuilder().setContentIntent(contentIntent);

        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("phonealarm_notification_cancelled");
        intent.putExtra("type", index);
        intent.putExtra("cancel_id", index);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, index,
                intent, PendingIntent.FLAG_ONE_SHOT);
        helper.getBuilder().setDeleteIntent(cancelIntent);
        helper.getBuilder()
                .setSmallIcon(R.drawable.small_logo)
                .setContentTitle(getResources().getString(R.string.app_name_change))
                .setContentText(text)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.small_logo)).setAutoCancel(true);
        helper.showNotification(index);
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
        String flagKey = "szeureka_killappemail";
        boolean sendPending = settings.getBoolean(flagKey, false);
        if (sendPending) {
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(flagKey, false);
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
    private void logout(String email) {
        AppPrefs.setAutoLoginCount(context, 0);
        LoginManager.getInstance().logOut();// 退出FB
        AppPrefs.setEmailVerified(context, false);
        for (int i = 0; i < getDeviceCount(); i++) {
            // Automatic start is cleared before each device is removed. Each device is removed
            // through both removal paths by its manager index.
            started = false;
            removeFromDeviceList(deviceManagers[i].getAddress());
            removeDevice(deviceManagers[i].getAddress());
        }
        MyApplication.scanning = false;
        setUserInfo(null);
        userMode = UserMode.USER_IDLE;
        AppPrefs.setGuestMode(context, false);
        AppPrefs.setPassword(context, "");
        // This event carries an empty name and the address "logout result" as a marker for
        // subscribers.
        BleDevice event = new BleDevice("");
        event.setCommand("logout result");
        event.setResult(0);
        EventBus.getDefault().post(event);

        String query = "fbEmail=" + email;
        String uri = "api/auth/signout" + "?" + query;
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
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        if (brand != null && model != null) {
            return brand + " " + model;
        }
        return "";
    }

    /**
     * Marks the slot's device as connected or not in its state data.
     */
    private void setDeviceConnected(int index, boolean connected) {
        deviceManagers[index].setIsNetConnected(connected ? 1 : 0);
    }

    private void handleDisconnect(final String address, int state) {
        final int index = getDeviceIndexByMac(address);

        if (index != -1 && index < getDeviceCount()) {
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
    private int requestCategoryUpdate(String address, final String category) {
        if (!NetworkUtil.isNetworkAvailable(context))
            return -1;

        List<String> categories = new ArrayList<String>();
        categories.add(context.getString(2131689607));
        categories.add(context.getString(2131689588));
        categories.add(context.getString(2131689589));
        categories.add(context.getString(2131689590));
        categories.add(context.getString(2131689592));
        categories.add(context.getString(2131689591));
        categories.add(context.getString(2131689593));
        categories.add(context.getString(2131689594));
        categories.add(context.getString(2131689595));
        categories.add(context.getString(2131689596));
        categories.add(context.getString(2131689597));
        categories.add(context.getString(2131689598));
        categories.add(context.getString(2131689599));
        categories.add(context.getString(2131689600));
        categories.add(context.getString(2131689601));
        categories.add(context.getString(2131689602));
        categories.add(context.getString(2131689603));
        categories.add(context.getString(2131689604));
        categories.add(context.getString(2131689605));

        if (category != null && categories.contains(category)) {
            // ok!
        } else {
            return -11;
        }

        int index = indexOfDevice(address);
        if (deviceList == null || index < 0 || deviceList.get(index) == null || deviceList.get(index).getDeviceId() == null)
            return -11;

        int apiIndex = index;
        // A device id of 42 gives "api/devices/42/category".
        String uri = "api/devices/" + deviceList.get(apiIndex).getDeviceId() + "/category";
        BoundDevice device = new BoundDevice();
        device.setCategory(category);

        ApiClient.init();
        ApiClient.getService()
                .updateCategory(uri, device)
                .enqueue(createCategoryCallback(address, category));
        return 0;

    }

    /**
     * Returns silently without Play services or without a token. Otherwise it resets the
     * auto-login count and reports the token together with the Bluetooth, location and storage
     * permission state.
     */
    private void uploadFcmToken() {
        if (!PlayServicesChecker.isPlayServicesAvailable(this)) {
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
        bean.setToken(token);
        bean.setBluetoothEnabled(MyApplication.getBluetoothAdapter().isEnabled());
        bean.setLocationGranted(PermissionHelper.hasLocationPermission(context));
        bean.setStorageGranted(PermissionHelper.hasStoragePermission(context));
        ApiClient.init();
        ApiClient.getService()
                .reportFcmToken(bean)
                .enqueue(createEmptyCallback());
    }

    private void uploadDeviceId() {
        AccountBean account = new AccountBean();
        account.setCount(clearStaleDevices());

        ApiClient.init();
        ApiClient.getService()
                .updateDeviceId(account)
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
    public int getRawReliabilityLevel(String address) {
        int index = getDeviceIndexByMac(address);
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].getReliabilityLevel();
        }
        return 5;
    }

    /**
     * Maps the server's bound state to a session event for the address: 0 for unbound, 0xff (255)
     * for bound, and -1 for an empty body, a missing or unrecognised state, or a network failure.
     * A non-successful HTTP response posts nothing.
     */
    private Callback<BoundStateResponse> createBoundStateCallback(final String address) {
        return new Callback<BoundStateResponse>() {
            @Override
            public void onResponse(Call<BoundStateResponse> call, Response<BoundStateResponse> response) {
                if (response.isSuccessful()) {
                    BoundStateResponse boundState = response.body();
                    if (boundState == null || boundState.getState() == null) {
                        BleSession session = new BleSession();
                        session.setCommand("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setResult(-1);
                        session.setDeviceAddress(address);
                        EventBus.getDefault().post(session);

                    } else if (boundState.getState().contains("unbound")) {
                        BleSession session = new BleSession();
                        session.setCommand("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setResult(0);
                        session.setDeviceAddress(address);
                        EventBus.getDefault().post(session);

                    } else if (boundState.getState().contains("bound")) {

                        BleSession session = new BleSession();
                        session.setCommand("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setResult(0xff);
                        session.setDeviceAddress(address);
                        EventBus.getDefault().post(session);

                    } else { // 没有响应(Unspecified)

                        BleSession session = new BleSession();
                        session.setCommand("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                        session.setResult(-1);
                        session.setDeviceAddress(address);
                        EventBus.getDefault().post(session);

                    }

                }
            }

            @Override
            public void onFailure(Call<BoundStateResponse> call, Throwable t) {
                BleSession session = new BleSession();
                session.setCommand("com.valrolio.rtrivr2.BROADCAST_BOUND_STATE");
                session.setResult(-1);
                session.setDeviceAddress(address);
                EventBus.getDefault().post(session);

            }
        };
    }

    /**
     * On success, status 0 marks the email verified and fetches devices, -101 posts a message, and
     * -100 posts a message and then rejects the login. The FCM token and background-run events are
     * posted for every successful response.
     */
    private Callback<DeviceConfig> createAutoLoginCallback() {
        return new Callback<DeviceConfig>() {
            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    int status = checkLoginStatus();
                    if (status == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        BleDevice event = new BleDevice("");
                        event.setCommand("request get devices list");
                        EventBus.getDefault().post(event);
                        fetchDevicesFromServer();
                    } else if (status == -101) {
                        BleDevice event = new BleDevice(getString(2131690503));
                        event.setCommand("get auto log in");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                    } else if (status == -100) {
                        BleDevice event = new BleDevice(getString(2131690112));
                        event.setCommand("get auto log in");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                        startVerifiedCheckTimer();
                    }
                    BleSession tokenSession = new BleSession();
                    tokenSession.setCommand("request report fcm token");
                    EventBus.getDefault().post(tokenSession);
                    BleSession runSession = new BleSession();
                    runSession.setCommand("rtrivr2 request report background run");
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
                    handleAuthError(parseErrorMessage(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
            }
        };
    }

    /**
     * Same flow as auto login, except status 0 also clears the stored password and the auto-login
     * count is not increased.
     */
    private Callback<DeviceConfig> createVerifiedCheckCallback() {
        return new Callback<DeviceConfig>() {
            @Override
            public void onResponse(Call<DeviceConfig> call, Response<DeviceConfig> response) {
                if (response.isSuccessful()) {
                    setUserInfo(response.body());
                    userMode = UserMode.USER_ID;
                    int status = checkLoginStatus();
                    if (status == 0) {
                        AppPrefs.setEmailVerified(context, true);
                        AppPrefs.setPassword(context, "");
                        BleDevice event = new BleDevice("");
                        event.setCommand("request get devices list");
                        EventBus.getDefault().post(event);
                        fetchDevicesFromServer();
                    } else if (status == -101) {
                        BleDevice event = new BleDevice(getString(2131690503));
                        event.setCommand("get auto log in");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                    } else if (status == -100) {
                        BleDevice event = new BleDevice(getString(2131690112));
                        event.setCommand("get auto log in");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                        startVerifiedCheckTimer();
                    }
                    BleSession tokenSession = new BleSession();
                    tokenSession.setCommand("request report fcm token");
                    EventBus.getDefault().post(tokenSession);
                    BleSession runSession = new BleSession();
                    runSession.setCommand("rtrivr2 request report background run");
                    EventBus.getDefault().post(runSession);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendErrorEmail();
                        }
                    }, 1000L);
                } else if (response.errorBody() != null) {
                    handleAuthError(parseErrorMessage(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<DeviceConfig> call, Throwable t) {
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
            BleDevice event = new BleDevice("");
            event.setCommand("request email logout");
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Sent through the local broadcast manager, so only receivers inside this app get it.
     */
    private void broadcastRssi(int index, int signalQuality) {
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE");
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);
        intent.putExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_RSSI_VALUE", signalQuality);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The request code must be the one used when the alert was added, so the intent matches.
     */
    private void removeProximityAlert(int requestCode) {
        Intent intent = new Intent("com.valrolio.rtrivr2.service.ProximityAlert");
        intent.setPackage(getPackageName());
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        locationManager.removeProximityAlert(broadcast);
    }

    /**
     * No bounds check, so the index must be a valid manager index. The manager is switched to mode
     * 1 before the device is removed.
     */
    private void setDeviceValue(int index, int level) {
        deviceManagers[index].setReliabilityLevel(level);
        deviceManagers[index].setConnectMode(1);
        removeDevice(deviceManagers[index].getAddress());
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
            deviceManagers[index].setRecord(record);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceSettingsDatabase.getInstance().openDatabase();
                    DeviceSettingsDatabase.getInstance().updateRecord(record);
                    DeviceSettingsDatabase.getInstance().closeDatabase();
                }
            }).start();
        }
    }

    /**
     * Reports a location only for devices in state 4 or currently connected. State 4 becomes state
     * 1 and connected; a connected device becomes state 0, unlocated and disconnected. Both take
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
            if (deviceManagers[index].getConnState() == 4) {
                deviceList.get(i).setStatus("normal");
                deviceList.get(i).setConnected(true);
                deviceManagers[index].setLinkStatus(1);
                // lostRecord must be set whenever any listed device qualifies.
                deviceManagers[index].setLocationAddress(lostRecord.getLostAddress());
                DeviceLocation location = new DeviceLocation();
                location.setMac(deviceList.get(i).getMac());
                location.setLongitude(lostRecord.getLongitude());
                location.setLatitude(lostRecord.getLatitude());
                location.setAddress(lostRecord.getLostAddress());
                location.setPositionDate(AppPrefs.currentIsoTimestamp());
                locationList.add(location);
                // The cached location is updated only when the device already has one; none is
                // created here.
                if (deviceList.get(i).getLastLocation() != null) {
                    deviceList.get(i).getLastLocation().setLongitude(location.getLongitude());
                    deviceList.get(i).getLastLocation().setLatitude(location.getLatitude());
                    deviceList.get(i).getLastLocation().setAddress(location.getAddress());
                    deviceList.get(i).getLastLocation().setPositionDate(location.getPositionDate());
                }
            } else if (deviceManagers[index].isConnected()) {
                deviceList.get(i).setConnected(false);
                deviceManagers[index].setConnState(0);
                deviceManagers[index].setLocated(false);
                deviceManagers[index].setLocationAddress(lostRecord.getLostAddress());
                deviceList.get(i).setStatus("normal");
                DeviceLocation location = new DeviceLocation();
                location.setMac(deviceList.get(i).getMac());
                location.setLongitude(lostRecord.getLongitude());
                location.setLatitude(lostRecord.getLatitude());
                location.setAddress(lostRecord.getLostAddress());
                location.setPositionDate(AppPrefs.currentIsoTimestamp());
                locationList.add(location);
                if (deviceList.get(i).getLastLocation() != null) {
                    deviceList.get(i).getLastLocation().setLongitude(location.getLongitude());
                    deviceList.get(i).getLastLocation().setLatitude(location.getLatitude());
                    deviceList.get(i).getLastLocation().setAddress(location.getAddress());
                    deviceList.get(i).getLastLocation().setPositionDate(location.getPositionDate());
                }
            }
        }
        // Nothing is sent when no device qualified.
        if (locationList.size() == 0)
            return;

        Positions req = new Positions();
        req.setPositions(locationList);

        ApiClient.init();
        ApiClient.getService()
                .updateLocation("api/location/update?current=address", req)
                .enqueue(createNoopCallback());
    }

    public boolean isReconnecting(int index) {
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].isReconnecting();
        } else {
            return false;
        }
    }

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

    private void syncDevices() {
        ApiClient.init();
        ApiClient.getService().resendVerification().enqueue(createNoopCallback());
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * Returns -1 without network and 0 once the call is queued; the lost status itself arrives
     * later through the report callback.
     */
    private int requestLostStatus(String mac, String type) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        }
        BoundDevice payload = new BoundDevice();
        payload.setMac(mac);
        payload.setType(type);
        String path = "api/status/isLost?FindCubeWithMac=" + mac + "&type=" + type;
        ApiClient.init();
        ApiClient.getService().checkLost(path, payload).enqueue(createReportCallback(mac));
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
        if (deviceList.get(deviceIndex).isConnected() != connected
                || !"normal".equals(deviceList.get(deviceIndex).getStatus())) {
            deviceList.get(deviceIndex).setConnected(connected);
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
                event.setCommand("request update link status");
                event.setStatus(deviceIndex);
                event.setValue(0);
                event.setDeviceName("");
                event.setDeviceAddress(deviceManagers[index].getAddress());
                EventBus.getDefault().post(event);
            } else {
                BleSession event = new BleSession();
                event.setCommand("request update link status");
                event.setStatus(deviceIndex);
                event.setValue(deviceManagers[index].getDisconnectReason());
                event.setDeviceName(getFirmwareVersion(deviceManagers[index].getAddress()));
                event.setDeviceAddress(deviceManagers[index].getAddress());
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
                    entry.setValue(date);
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

    private Callback<DeviceConfig> createAutoSignInCallback() {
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
                        event.setCommand("login result");
                        event.setResult(0);
                        EventBus.getDefault().post(event);
                        stopVerifiedCheckTimer();
                        MyApplication.scanning = true;
                        BleDevice request = new BleDevice("");
                        request.setCommand("request ready devices list");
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
        if (state.smoothedRssi == -200) {
            state.smoothedRssi = rssi;
        } else {
            // Every three samples, blend their average into the running value
            state.samples[state.sampleCount++] = rssi;
            if (state.sampleCount >= 3) {
                state.sampleCount = 0;
                // Integer division truncates toward zero: old -70 and sample average -60 give (-70
                // - 60 + 1) / 2 = -64.
                state.smoothedRssi = (state.smoothedRssi + averageOf(state.samples, 3) + 1) / 2;
            }
        }
        // Listeners receive the quality derived from the smoothed value, not the raw RSSI.
        state.signalQuality = signalToQuality(state.smoothedRssi);
        broadcastRssi(index, deviceStates[index].signalQuality);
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
            String log = "Command26_addByBatch " + deviceManagers[i].getAddress();
            // Only registered devices with an owner id above 0 are included.
            if (!deviceManagers[i].isSaved() || deviceManagers[i].getIsNetMac() <= 0) {
                continue;
            }
            BoundDevice entry = new BoundDevice();
            entry.setMac(deviceManagers[i].getAddress());
            entry.setName(deviceManagers[i].getName());
            if (deviceManagers[i].isShared()) {
                entry.setShared(true);
            } else {
                entry.setShared(false);
            }
            entry.setStatus("normal");
            String hardware = deviceManagers[i].getHardware();
            // Models other than Dia_002 and Dia_003, null included, are reported as CUBE.
            if ("Dia_002".equals(hardware)) {
                entry.setType("Pro");
            } else if ("Dia_003".equals(hardware)) {
                entry.setType("Shadow");
            } else {
                entry.setType("CUBE");
            }
            entry.setHardware(hardware);
            entry.setPhoneName(MyApplication.getBluetoothName());
            payload.addDevice(entry);
        }
        // The uploaded flag is set only when no device qualified.
        if (payload.getDevices().size() == 0) {
            AppPrefs.setBatchUploaded(context, true);
        }
    }

    private void removeFromDeviceList(String mac) {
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
                    store.removeReminders(mac);
                }
            }
        }
    }

    public void requeueDevice(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return;
        }
        setCameraOrDfuMode(index, false);
        // A device in state 2 is handed to the connect queue after being disabled.
        if (getDeviceState(index) == 2) {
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
            if (userInfo != null && userInfo.getUserId() != null) {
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
        body.setSeparationAlarm(Boolean.valueOf(settings.isCubeMobileDisconnection()));
        body.setSafeTime(Boolean.valueOf(isInSafeTime(deviceIndex)));
        body.setSafeZoneWifi(Boolean.valueOf(isConnectedToSafeWifi(deviceIndex)));
        body.setShared(deviceManagers[deviceIndex].isShared());

        String path = "api/devices/" + deviceList.get(index).getDeviceId() + "/settings";
        ApiClient.init();
        ApiClient.getService().updateSettings(path, body).enqueue(createNoopCallback());
    }

    private boolean applyDeviceConfig(int index) {
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        // false when no manager is open for the address or its chip type is neither NORDIC nor
        // DIALOG.
        if (manager == null) {
            return false;
        }
        DeviceSettingsRecord settings = deviceManagers[index].getRecord();
        boolean enableFlag = settings.isRtrivrNotification() && settings.isCubeMobileDisconnection();
        if ("NORDIC".equals(manager.getChipType())) {
            // NORDIC gets 0x80 only when sound and lost alert are both on, otherwise 0.
            return manager.setFlags(enableFlag ? 0x80 : 0);
        }
        if ("DIALOG".equals(manager.getChipType())) {
            return manager.cmdSettingsMCU(enableFlag, false);
        }
        return false;
    }

    private void updateSignalIfConnected(int index, int rssi) {
        // Readings outside state 4 are dropped and never reach the smoothing samples.
        if (getDeviceState(index) != 4) {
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
            if (!"".equals(lostRecord.getLostAddress())) {
                break;
            }
            if (reverseGeocode(lat, lng, result) == 0) {
                lostRecord.setLostAddress(result.getSecond());
                lostRecord.setSubAdminArea(result.getFirst());
                break;
            }
        }

        DeviceLocation location = new DeviceLocation();
        location.setMac(address);
        location.setAddress(lostRecord.getLostAddress());
        location.setLongitude(Double.valueOf(lng));
        location.setLatitude(Double.valueOf(lat));
        location.setPositionDate(timestamp);
        FoundLostDevice body = new FoundLostDevice();
        body.setMac(address);
        body.setLocation(location);

        ApiClient.init();
        ApiClient.getService().reportFound(body).enqueue(createLostCallback(address, timestamp));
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

    public boolean isCameraOrDfuMode(int index) {
        if (index >= getDeviceCount() || index < 0) {
            return false;
        }
        return deviceManagers[index].isCameraOrDfuMode();
    }

    private void broadcastConnectionState(int index) {
        // The state is reset to 2 before the broadcast goes out.
        setDeviceState(index, 2);
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
        // The extra holds the manager index.
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", index);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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

    private void updateDeviceCategory(String mac, String category) {
        int deviceIndex = getDeviceIndexByMac(mac);
        if (deviceIndex >= getDeviceCount() || deviceIndex < 0) {
            return;
        }
        deviceManagers[deviceIndex].setCategory(category);
        // The new category is written through to ConnectedRecordDao as well as kept in memory.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().updateCategory(deviceManagers[deviceIndex]);
        ConnectedRecordDao.getInstance().closeDatabase();
    }

    @Override
    public void onCharacteristicValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        int deviceIndex = getDeviceIndex(gatt.getDevice());
        BleManager<BleCallback> manager = managers.get(gatt.getDevice().getAddress());
        // An index past the device count means the device is no longer tracked, so its manager is
        // closed. A value for a device whose manager was dropped (Bluetooth off) is ignored.
        if (deviceIndex >= getDeviceCount() || manager == null) {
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
                    updateTagAlert(deviceIndex);
                }
            }
            if (characteristic.getUuid().equals(BleConstants.writeNotifyCharUuid)) {
                handleBatteryValue(deviceIndex, BleConstants.writeNotifyCharUuid,
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            }
            if (characteristic.getUuid().equals(BleConstants.auxCharUuid)) {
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
            if (deviceManagers[deviceIndex].getConnState() != 4) {
                cleanupDevice(deviceIndex);
                announceReconnect(deviceIndex);
                setDeviceState(deviceIndex, 4);
                handleConnected(deviceIndex);
                BleSession event = new BleSession();
                event.setCommand("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTED_STATE");
                event.setConnState(deviceManagers[deviceIndex]);
                EventBus.getDefault().post(event);
                // The connecting slot and pending connects are released only when this was the
                // device being connected.
                if (gatt.getDevice().getAddress().equals(connectingAddress)) {
                    connectingAddress = null;
                    connectQueue.clear();
                }
                connectedAddresses.remove(gatt.getDevice().getAddress());
                connectInProgress = false;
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
            if (manager != null && manager.needsInitialSetup()) {
                manager.markSetupDone();
                updateTagAlert(deviceIndex);
                final int delayIndex = deviceIndex;
                // DIALOG setup calls updateTagAlert twice: at once and again 1000 ms later.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        updateTagAlert(delayIndex);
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
        } catch (NullPointerException e) {
            e.printStackTrace();
            resultCode = -1;
        } catch (IOException e) {
            e.printStackTrace();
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

    private void adminSignIn(String email, String password, String code) {
        AccountBean body = new AccountBean();
        body.setEmail(email);
        body.setPassword(password);
        body.setPhoneName(MyApplication.getBluetoothName());
        body.setPhoneIdentifier(MyApplication.getPhoneId());
        body.setLang(MyApplication.getLanguageCode());
        body.setVerificationCode(code);

        // The email goes in the query string as well as the body; the password is passed on to the
        // callback factory.
        String path = "api/auth/signin?signinEmail=" + email;
        ApiClient.init();
        ApiClient.getService().signIn(path, body).enqueue(loginCallback(password));
    }

    /**
     * Runs only while the slot's connection is active and the address is found in deviceList.
     * Nothing is sent or saved unless the location chosen by alert type (0 last, 1 lost, 2 claim)
     * has a position date. Any other alert type leaves location null and skips everything.
     */
    private void updateGcmInfo(int index, String address) {
        String update = "MSG_UPDATE_GCMINFO:  updateGCMInfo2 " + address;
        int listIndex = indexOfDevice(address);
        String message = "MSG_UPDATE_GCMINFO:  updateGCMInfo2 " + listIndex;
        if (deviceManagers[index].isConnectionActive()) {

            if (deviceList != null && listIndex >= 0 && deviceList.size() > listIndex && deviceList.get(listIndex) != null) {

                DeviceInfoBean deviceInfoBean = deviceList.get(listIndex);
                LabeledCount savedInfo = loadDeviceInfo(index);
                int savedAlertType = savedInfo.getAlertType();
                boolean savedConnected = savedInfo.isConnected();
                int type = deviceManagers[index].getMarkstate();
                boolean isConnected = deviceInfoBean.isConnected();
                LocationRecord location = null;
                if (type ==0){
                    location = deviceInfoBean.getLastLocation();
                }else if (type ==1){
                    location = deviceInfoBean.getLostLocation();
                }else if (type ==2){
                    location = deviceInfoBean.getClaimLocation();
                }
                if (location!=null&&location.getPositionDate()!=null) {
                    // The resource texts contain the literal "Rtrivr", which is replaced by this
                    // slot's display name. "%@" is filled in later per message.
                    String separatedText = getResources().getString(R.string.MSG_STR_Separated).replace("Rtrivr", deviceManagers[index].getName());
                    String onceFoundText = getResources().getString(R.string.MSG_ATTENTION_ONCE_FOUND).replace("Rtrivr", deviceManagers[index].getName());
                    if (isConnected){
                        deviceManagers[index].setAlarmFlag(1);
                    }else{
                        deviceManagers[index].setAlarmFlag(0);
                    }
                    String text;
                    switch (type){
                        case 0:
                            switch (savedAlertType){
                                case 0:
                                    text = "MSG_UPDATE_GCMINFO: a  " + deviceManagers[index].getName();
                                    // broadcastFcmInfo fires only when the connected flag differs
                                    // from the one saved by the previous call. Repeated calls with
                                    // an unchanged connection send nothing.
                                    if (savedConnected != isConnected){
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 1:
                                    text = "MSG_UPDATE_GCMINFO sendGCMBroadcast: q  " + deviceManagers[index].getName();
                                    if (deviceManagers[index].getConnState()==4){
                                        text = getResources().getString(R.string.MSG_LOWBATTERY).replace("%@",deviceManagers[index].getName());
                                        broadcastFcmInfo(index, deviceInfoBean.getMac(), text);
                                    }else{
                                        // Type 0 took location from getLastLocation and passed the
                                        // null check, so this address lookup has a non-null
                                        // record. A null address becomes an empty string.
                                        text = onceFoundText.replace("%@", nullToEmpty(deviceInfoBean.getLastLocation().getAddress()));
                                        broadcastFcmInfo(index, deviceInfoBean.getMac(), text);
                                    }
                                    text = "MSG_UPDATE_GCMINFO: b  " + deviceInfoBean.getLastLocation().getAddress();
                                    break;
                                case 2:
                                    text = "MSG_UPDATE_GCMINFO: c  " + deviceManagers[index].getName();
                                    if (savedConnected != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (savedAlertType){
                                case 0:
                                    text = "MSG_UPDATE_GCMINFO sendGCMBroadcast: w  " + deviceManagers[index].getName();
                                    broadcastFcmInfo(index, deviceInfoBean.getMac(), separatedText);
                                    if (deviceManagers[index].getConnState()==4){
                                        // The low-battery text goes out one second later as
                                        // message 51, with arg1 as the slot and arg2 as the
                                        // deviceList index. This puts it after the separated
                                        // message sent just above.
                                        Message lowBatteryMsg = Message.obtain();
                                        lowBatteryMsg.what = 51;
                                        lowBatteryMsg.arg1 = index;
                                        lowBatteryMsg.arg2 = listIndex;
                                        String lowBatteryText = getResources().getString(R.string.MSG_LOWBATTERY).replace("%@",deviceManagers[index].getName());
                                        lowBatteryMsg.obj = lowBatteryText;
                                        handler.sendMessageDelayed(lowBatteryMsg, 1000L);
                                    }else{
                                        if (savedConnected != isConnected) {
                                            broadcastFcmInfo(index, deviceInfoBean.getMac());
                                        }
                                    }
                                    text = "MSG_UPDATE_GCMINFO: d  " + deviceManagers[index].getName();
                                    break;
                                case 1:
                                    text = "MSG_UPDATE_GCMINFO: e  " + deviceManagers[index].getName();
                                    if (savedConnected != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 2:
                                    text = "MSG_UPDATE_GCMINFO sendGCMBroadcast: f  " + deviceManagers[index].getName();
                                    broadcastFcmInfo(index, deviceInfoBean.getMac(), separatedText);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (savedAlertType){
                                case 0:
                                    text = "MSG_UPDATE_GCMINFO sendGCMBroadcast: g  " + deviceManagers[index].getName();
                                    if(deviceInfoBean != null && deviceInfoBean.getClaimLocation() != null && deviceInfoBean.getClaimLocation().getAddress() != null) {
                                        text = onceFoundText.replace("%@", nullToEmpty(deviceInfoBean.getClaimLocation().getAddress()));
                                        broadcastFcmInfo(index, deviceInfoBean.getMac(), text);
                                    }
                                    if (savedConnected != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 1:
                                    text = "MSG_UPDATE_GCMINFO sendGCMBroadcast: h  " + deviceManagers[index].getName();
                                    if(deviceInfoBean != null && deviceInfoBean.getClaimLocation() != null && deviceInfoBean.getClaimLocation().getAddress() != null) {
                                        text = onceFoundText.replace("%@", nullToEmpty(deviceInfoBean.getClaimLocation().getAddress()));
                                        broadcastFcmInfo(index, deviceInfoBean.getMac(), text);
                                    }
                                    if (savedConnected != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 2:
                                    text = "MSG_UPDATE_GCMINFO: i  " + deviceManagers[index].getName();
                                    if (savedConnected != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // An alert status of 4 saves type 0 instead of the current type, so the next
                    // update is handled as coming from type 0.
                    if(deviceManagers[index].getConnState()==4){
                        updateLinkStatus(index,true);
                        type = 0;
                    }
                    // The stored count becomes the previous alert type on the next call, so each
                    // case above reacts to a change from the saved type to the current one.
                    // Example: saved 0 with current type 1 sends the separated message once, then
                    // saves 1. The next call with type 1 falls into case 1/1, which only
                    // broadcasts if the connected flag changed.
                    savedInfo.setAlertType(type);
                    savedInfo.setPositionDate(location.getPositionDate());
                    savedInfo.setConnected(isConnected);
                    saveDeviceInfo(index,savedInfo);
                }
            }
        }
    }

    /**
     * True only when the brand contains the checked substring, compared in lower case, and the API
     * level is below 26.
     */
    private boolean isAsusLegacy() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String extra =  " brand:" + brand + "," + Build.VERSION.SDK_INT + "," + model + "," + Build.VERSION.RELEASE;
        return brand.toLowerCase().contains("asus") && Build.VERSION.SDK_INT < 26;
    }

    /**
     * Replaces the cached list for this address with the one stored under address + "MAC".
     */
    private void reloadMacList(final String address) {
        List<String> items = PrefsHelper.loadStringList(context, address + "MAC");
        addressTimestamps.remove(address);
        addressTimestamps.put(address, items);
    }

    /**
     * Returns -2 for a null or empty email, 0 when alwaysValid accepts it, else -3.
     */
    private int checkEmail(String email) {
        if (email == null || "".equals(email)) return -2;
        return alwaysValid(email) ? 0 : -3;
    }


    /**
     * Does nothing when no manager is registered for the slot's address. The chip type decides
     * whether notifications are toggled or the disconnect alert is written from the slot's
     * settings.
     */
    private void refreshManagerState(int index) {
        String mac = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(mac);
        if (manager == null) return;
        for (int i = 0; i < 5; i++) {
            if ("NORDIC".equals(manager.getChipType())) {
                setDisconnectNotification(index, true);
                setConnectionNotification(index, false);
            } else if ("DIALOG".equals(manager.getChipType())) {
                DeviceSettingsRecord settings = deviceManagers[index].getRecord();
                manager.cmdSettingsMCU(settings.isRtrivrNotification()&&settings.isCubeMobileDisconnection(),false);
            }

        }
    }

    /**
     * A device whose slot index is not below getDeviceCount() has no slot. Its manager is released
     * and the read is ignored, as is a read for a device whose manager was dropped (Bluetooth off).
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BleManager<BleCallback> manager = managers.get(gatt.getDevice().getAddress());
        int index = getDeviceIndex(gatt.getDevice());
        if(index >= getDeviceCount() || manager == null){
            if (manager!=null){
                manager.close("no exit device, remove");
            }
            return;
        }

        if ("DIALOG".equals(manager.getChipType())){
            if(characteristic.getUuid().equals(BleConstants.modelNumberUuid)){
                String hex = BleDeviceParser.bytesToHex(characteristic.getValue());
                String model = BleDeviceParser.hexToString(hex).toLowerCase();
                deviceManagers[index].setModelNumber(model);
            }
            // The manufacturer-name string picks the stored device type. Only a change of type
            // posts the session event, with the slot index as status, and schedules a rename 100
            // ms later. Repeated reads of the same name do nothing.
            if(characteristic.getUuid().equals(BleConstants.manufacturerNameUuid)) {
                String hex = BleDeviceParser.bytesToHex(characteristic.getValue());
                String model = BleDeviceParser.hexToString(hex).toLowerCase();
                String oldHardware = deviceManagers[index].getHardware();
                String newModelLog = "onCharacteristicRead new: " + model;
                String oldModelLog = "onCharacteristicRead old: " + deviceManagers[index].getHardware();
                if (model.equalsIgnoreCase("Dialog Semi")||model.equalsIgnoreCase("Dia_001")) {
                    if (!oldHardware.equals("Dia_001")) {
                        deviceManagers[index].setHardware("Dia_001");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE".equals(deviceManagers[index].getName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE");
                                }
                            }, 100);
                        }
                    }
                } else if (model.equalsIgnoreCase("CUBE2")){
                    if (!oldHardware.equals("Dia_002")) {
                        deviceManagers[index].setHardware("Dia_002");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Pro".equals(deviceManagers[index].getName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE Pro");
                                }
                            }, 100);
                        }
                    }
                } else if (model.equalsIgnoreCase("Shadow")) {
                    if (!oldHardware.equals("Dia_003")) {
                        deviceManagers[index].setHardware("Dia_003");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Shadow".equals(deviceManagers[index].getName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE Shadow");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("585 rtrivr2")) {
                    if (!oldHardware.equals("585 rtrivr2")) {
                        deviceManagers[index].setHardware("585 rtrivr2");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        String currentName = deviceManagers[index].getName();
                        // For this model and the next, a rename happens only when the display name
                        // is null or empty. A name the user already set is kept.
                        if (!"".equals(currentName) && currentName!= null){
                        }else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("Da580 bga")) {
                    if (!oldHardware.equals("Da580 bga")) {
                        deviceManagers[index].setHardware("Da580 bga");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        String currentName = deviceManagers[index].getName();
                        if (!"".equals(currentName) && currentName!= null){
                        }else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("R651-531")) {
                    if (!oldHardware.equals("R651-531")) {
                        deviceManagers[index].setHardware("R651-531");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"R531".equals(deviceManagers[index].getName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "R531");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("cube pro-531")) {
                    if (!oldHardware.equals("cube pro-531")) {
                        deviceManagers[index].setHardware("cube pro-531");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setCommand("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Pro".equals(deviceManagers[index].getName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE Pro");
                                }
                            }, 100);
                        }
                    }
                }
            }
            // The firmware revision is stored through setFirmwareVersion and compared with the version
            // known for this device type. -1 means no known version, so no flag is set.
            if(characteristic.getUuid().equals(BleConstants.firmwareRevisionUuid)){
                int oldVersion = parseVersion(characteristic.getValue());
                deviceManagers[index].setFirmwareVersion(oldVersion);
                int srcVersion = MyApplication.getVersionByDialog(deviceManagers[index].getHardware());
                String oldVersionLog = "DFU broadcast dfu update oldVersion: " + oldVersion;
                String srcVersionLog = "DFU broadcast dfu update srcVersion: " + srcVersion;

                AppPrefs.getDfuError(context, gatt.getDevice().getAddress());
                if(oldVersion<srcVersion&&srcVersion!=-1){
                    setDfuReady(index, true);
                }
                if (!deviceManagers[index].isAlarmDelaySent()&&("Dia_001".equals(deviceManagers[index].getHardware()) || "Dialog Semi".equals(deviceManagers[index].getHardware()))) {
                    // The alert setting is written once per slot, then isAlarmDelaySent blocks further
                    // writes from this path. The cast keeps only the low 8 bits, so values above
                    // 127 go negative (200 becomes -56).
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                } else if (!deviceManagers[index].isAlarmDelaySent() && "Dia_002".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "Dia_003".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "585 rtrivr2".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "Da580 bga".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "Da-R651-580".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "R651-531".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }else if (!deviceManagers[index].isAlarmDelaySent() && "cube pro-531".equals(deviceManagers[index].getHardware())) {
                    manager.cmdSetAlarmDelay((byte) (deviceManagers[index].getAlarmDelay()));
                    deviceManagers[index].setAlarmDelaySent(true);
                }
                // State 0 continues the add-new-device flow. The slot index travels in the event's
                // deviceIndex field and the request text in its command field.
                if(deviceManagers[index].getConnState() == 0){
                    BleSession sessionEvent = new BleSession();
                    sessionEvent.setCommand("com.shenzhen.android.rtrivr2.addnewdevice_discoveryservices");
                    EventBus.getDefault().post(sessionEvent);
                    BleDevice event = new BleDevice("");
                    event.setDeviceIndex(index);
                    event.setCommand("request new net mac");
                    EventBus.getDefault().post(event);
                }
            }
        }
    }

    /**
     * Counts active slots whose address is missing from deviceList and clears their alert flag.
     * The loop holds lock so the slot scan is not interleaved with other holders.
     */
    private int clearStaleDevices() {
        int count = 0;
        synchronized (lock) {

            for (int i = 0; i < getDeviceCount(); i++) {
                if (deviceManagers[i].isConnectionActive()) {
                    int listIndex = indexOfDevice(deviceManagers[i].getAddress());
                    if (listIndex < 0) {
                        count++;
                        deviceManagers[i].setAlarmFlag(0);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Any earlier foreground notification is removed first. When the background-run preference is
     * off, the method returns with the service out of the foreground and serviceInForeground unchanged.
     */
    public void showForegroundNotification() {
        String channelDescription = getResources().getString(R.string.channel_description);
        String text =  getResources().getString(R.string.notification_discoveryServices);
        stopForeground(true);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        final int notificationId = R.drawable.logo;
        manager.cancel(notificationId);
        if(!AppPrefs.isRunInBackground(context)){
            return;
        }
        NotificationHelper helper = new NotificationHelper(context,String.valueOf(R.drawable.logo),channelDescription);
        helper.buildSilentNotification(R.string.app_name, text, 2);
        helper.getBuilder()
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("")
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo));

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(this, StartFlashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        helper.getBuilder().setContentIntent(contentIntent);

        // R.drawable.logo serves as the notification id, matching the id cancelled above, so a
        // repeat call replaces rather than duplicates.
        startForeground(R.drawable.logo, helper.getBuilder().build());
        MyApplication.serviceInForeground = true;
    }

    /**
     * Rebuilds both lists from scratch, in the same slot order. Only slots that are active, not
     * connected and available are included. Returns true when at least one device is queued.
     */
    private boolean collectConnectableDevices() {
        disconnectQueue.clear();
        connectedAddresses.clear();

        for (int i = 0; i < getDeviceCount(); i++) {
            // After 10 or more retries the slot is unbound and its send count reset. It can still
            // be queued in the same pass if the checks below hold.
            if(deviceManagers[i].getRetryCount()>=10){
                deviceManagers[i].setBound(false);
                deviceManagers[i].resetSendCount();
            }
            if (deviceManagers[i].isConnectionActive() && !deviceManagers[i].isConnected()
                    && deviceManagers[i].isAutoConnect()) {
                connectedAddresses.add(deviceManagers[i].getAddress());
                disconnectQueue.add(deviceManagers[i].getDevice());
            }
        }

        return !disconnectQueue.isEmpty();
    }

    /**
     * The request is queued asynchronously, so the return value is always 0 and says nothing about
     * the outcome. pendingConnectCount is sent as reConnect.
     */
    public int reportAddCube(String action, String mac) {//report add new cube
        String resource = "api/AddCubeAction?" +
                "&AddCubeAction=" + action +
                "&reConnect=" + pendingConnectCount;
        resource += "&GPS=" + isLocationAvailable();
        resource += "&locationPermission=" + hasPermissions();
        resource += "&mac=" + mac;

        ApiClient.init();
        ApiClient.getService().get(resource).enqueue(createEmptyCallback());
        return 0;
    }

    private void recordEmailReport(final String key) {
        List<String> data;
        data = PrefsHelper.loadStringList(context,key+"EMAIL");
        emailKillTimestamps.remove(key);
        emailKillTimestamps.put(key,data);
        // Keeps the list at most 15 entries by dropping the oldest one before adding. Example: 15
        // stored, 1 removed, 1 added, still 15. The first element is taken as the oldest because
        // entries are only appended.
        if (data.size()>= 15){
            String oldest = data.get(0);
            PrefsHelper.removeStringItem(context, key+"EMAIL", oldest);
            data.remove(oldest);
        }
        String value = AppPrefs.currentIsoTimestamp();
        data.add(value);
        emailKillTimestamps.remove(key);
        emailKillTimestamps.put(key,data);
        PrefsHelper.saveStringList(context,key+"EMAIL",data);
        // The map and the preferences are updated before markKillAppEmail runs, so it sees the new
        // timestamp.
        markKillAppEmail(key);
    }

    /**
     * Stores a battery reading (percent) for the slot; the callers broadcast it afterwards.
     */
    private void updateBatteryLevel(int index, int level) {
        deviceManagers[index].setBatteryPercent(level);
        showLowBatteryNotification(index);
    }

    /**
     * Stores the delay as the slot's alarm delay. Only the "DIALOG" chip type also gets it
     * written to the device. An unknown address or no registered manager stops after the local
     * update.
     */
    private void updateSeparationAlarmDelay(String address, int delay) {
        int index =getDeviceIndexByMac(address);
        if(index >= 0 && index<=getDeviceCount()){
            deviceManagers[index].setAlarmDelay(delay);
            saveSeparationAlarmDelay(index, delay);
            BleManager<BleCallback> manager = managers.get(address);
            if (manager == null) {
                return;
            }
            if ("NORDIC".equals(manager.getChipType())) {

            } else if ("DIALOG".equals(manager.getChipType())) {
                manager.cmdSetAlarmDelay( (byte)(deviceManagers[index].getAlarmDelay()));
            }
        }
    }

    /**
     * Gives an empty string unless the mode is USER_ID and a user id is present. It never returns
     * null.
     */
    public String getAccountId() {
        if (!UserMode.USER_ID.equals(userMode)) return "";
        return (userInfo==null || userInfo.getUserId() == null) ? ("") : userInfo.getUserId();
    }

    /**
     * Returns true once 15 or more kill-app timestamps fall inside one day. Either outcome that
     * ends the window clears the stored entry, so the count starts over. Returns false when
     * nothing is cached for the key.
     */
    private boolean checkKillAppLimit(final String key) {
        List<String> stored = emailKillTimestamps.get(key);
        if (stored==null){
            return false;
        }
        // The window is anchored at the oldest stored timestamp, not the newest. Example: first
        // entry at 08:00 means any check after 08:00 the next day resets, whatever came later.
        long start = AppPrefs.isoToEpochMillis(stored.get(0));
        long now = AppPrefs.isoToEpochMillis(AppPrefs.currentIsoTimestamp());
        // entries older than one day reset the count
        if (now>start+86400000L){
            removeEmailEntry(key);
            return false;
        }
        int count = stored.size();
        if (count >= 15){
            String log = "saveKillAppTimeStamp: checkEmailKillAppEmailReport "+count+" max >= MAX_KILLAPP_COUNT";
            removeEmailEntry(key);
            return true;
        }else{
            String log = "saveKillAppTimeStamp: checkEmailKillAppEmailReport "+count+" max < MAX_KILLAPP_COUNT";
            return false;
        }
    }


    /**
     * An existing manager for this address is only reconnected, and the slot fields are left as
     * they are. A new manager is created only when none is registered.
     */
    private void connectDevice(int devIndex, BluetoothDevice bluetoothDevice, BleConnStateData deviceInfo) {
        BleManager<BleCallback> existing = managers.get(bluetoothDevice.getAddress());
        if (existing != null) {
            existing.reconnect();
        } else {
            BleManager<BleCallback> manager=null;
            manager = createBleManager(bluetoothDevice,false);
            manager.setGattCallbacks(this);
            // The attempt time is saved under the device address before connecting, so it is
            // recorded even when connect returns false.
            PrefsHelper.saveLong(context, bluetoothDevice.getAddress(), AppPrefs.currentSeconds());
            boolean connecting=manager.connect(bluetoothDevice);
            // Slot fields are bound and the manager is registered only after connect() accepts the
            // request. On refusal the address entry is dropped and pendingDevice is cleared.
            if(connecting){
                deviceManagers[devIndex].bindDevice(bluetoothDevice);
                deviceManagers[devIndex].setName(deviceInfo.getName());
                deviceManagers[devIndex].setHardware(deviceInfo.getHardware());
                deviceManagers[devIndex].setProductName(deviceInfo.getProductName());
                deviceManagers[devIndex].setIsNetMac(deviceInfo.getIsNetMac());
                deviceManagers[devIndex].setAutoConnect(true);
                deviceManagers[devIndex].setManualReconnectCount(0);
                deviceManagers[devIndex].setLastSeenSeconds(0L);
                deviceManagers[devIndex].setReservedFlag(false);
                deviceManagers[devIndex].recordManualReconnect();
                deviceManagers[devIndex].setCategory("Key");
                deviceManagers[devIndex].setPairState(3);

                deviceManagers[devIndex].setRetryCount(0);
                // The slot's signal-strength value starts from the separation alarm delay. Later
                // writes send this same value as the alert setting.
                deviceManagers[devIndex].setAlarmDelay(getSeparationAlarmDelay(devIndex));
                managers.remove(bluetoothDevice.getAddress());
                managers.put(bluetoothDevice.getAddress(),manager);
                // Message 11 is queued 100 ms after registration, so the handler finds the manager
                // already in the map.
                handler.sendEmptyMessageDelayed(11,100L);
                pendingConnectCount = 1;
                deviceManagers[devIndex].setConnectTime(AppPrefs.currentSeconds());
                BleSession sessionEvent = new BleSession();
                sessionEvent.setCommand("com.shenzhen.android.rtrivr2.addnewdevice_connecting");
                sessionEvent.setDeviceAddress(bluetoothDevice.getAddress());
                EventBus.getDefault().post(sessionEvent);
                BleSession queryEvent = new BleSession();
                queryEvent.setCommand("request query new device bounding");
                queryEvent.setDeviceAddress(bluetoothDevice.getAddress());
                queryEvent.setDeviceName(deviceInfo.getHardware());
                EventBus.getDefault().post(queryEvent);

            }else{
                managers.remove(bluetoothDevice.getAddress());
                pendingDevice = null;
            }
        }
    }

    private boolean startFindPhone() {
        // Returns false without sounding anything while retryCount is nonzero.
        if (this.retryCount != 0) return false;
        String selectedRingtoneUri = getConnectedAlarmSource();
        // Falls back to getRingtoneUri(1) when getConnectedAlarmSource() gives an empty string; if
        // both are empty, only the notification is shown.
        if ("".equals(selectedRingtoneUri)) {
            selectedRingtoneUri = getRingtoneUri(1);
        }
        if ("".equals(selectedRingtoneUri)) {
            showLostNotification(255);
            return false;
        }
        AudioManager audio = (AudioManager) context.getSystemService(AUDIO_SERVICE);
        // Stream 4 is AudioManager.STREAM_ALARM.
        int alarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        if (Build.VERSION.SDK_INT >= 24) {
            boolean policyAccess = notificationManager.isNotificationPolicyAccessGranted();
            // On API 24 and up, the alarm starts only if notification policy access is granted or
            // the alarm stream is not muted; otherwise the method returns false and shows nothing.
            if (policyAccess || alarmVolume != 0) {
                saveVolumeBeforeAlarm(alarmVolume, policyAccess);
                findPhoneAlarm.startAlarm(selectedRingtoneUri, true, true, policyAccess, true);
                notificationManager.cancel(2131689587);
                showAlarmNotification(2131689587);
                reportFoundPhone(MyApplication.getPhoneId(), "WebFindPhone");
                // Removing before re-sending leaves one pending message of each kind and restarts
                // its delay: 30 s for 60 and 6 s for 306.
                handler.removeMessages(60);
                handler.sendEmptyMessageDelayed(60, 30000);
                handler.removeMessages(306);
                handler.sendEmptyMessageDelayed(306, 6000);
                return true;
            }
            return false;
        }
        // Below API 24, policy access is assumed, so the alarm always starts.
        saveVolumeBeforeAlarm(alarmVolume, true);
        findPhoneAlarm.startAlarm(selectedRingtoneUri, true, true, true, true);
        notificationManager.cancel(2131689587);
        showAlarmNotification(2131689587);
        reportFoundPhone(MyApplication.getPhoneId(), "WebFindPhone");
        handler.removeMessages(60);
        handler.sendEmptyMessageDelayed(60, 30000);
        handler.removeMessages(306);
        handler.sendEmptyMessageDelayed(306, 6000);
        return true;
    }

    private void saveRingtoneVolume(int volume, boolean accessGranted) {
        // Mode 0 is MODE_PRIVATE; apply() writes asynchronously.
        SharedPreferences.Editor editor = this.context.getSharedPreferences("szeureka_bleinstall", 0).edit();
        editor.putInt("ringtonevolume", volume);
        editor.putBoolean("ringtonevolumeFlag", accessGranted);
        editor.apply();
    }

    private void postBatteryStatusUpdate(int index, int level) {
        // index is a slot in deviceManagers; deviceIndex is the matching position in deviceList,
        // and that position is what gets posted.
        int deviceIndex = indexOfDevice(deviceManagers[index].getAddress());
        if (deviceIndex < 0) return;
        // A level of 0 or -1 is treated as having no reading, and nothing is posted.
        if (level == 0 || level == -1) return;
        BleSession session = new BleSession();
        session.setCommand("request update battery status");
        session.setStatus(deviceIndex);
        session.setValue(level);
        session.setDeviceName(getFirmwareVersion(deviceManagers[index].getAddress()));
        session.setDeviceAddress(deviceManagers[index].getAddress());
        EventBus.getDefault().post(session);
    }

    private String getCountryCode() {
        // Returns an empty string for a locale that has no country.
        return Locale.getDefault().getCountry();
    }

    @Override
    public void stopWork(Intent intent, int flags, int startId) {
        stopService();
    }

    /**
     * Gives a result such as "1.2.3 build: 45", or an empty string when the package lookup fails.
     */
    private String getAppVersionInfo() {
        String packageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        String result = "";
        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            result = packageInfo.versionName;
            result += " build: " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException notFoundException) {
        }
        return result;
    }

    @Override
    public void startWork(Intent intent, int flags, int startId) {
        // Counts the kill before the delayed work is scheduled.
        countServiceKill(lastEmail);
        serviceDisposable = Observable.interval(3L, TimeUnit.SECONDS).doOnDispose(() -> {
            AbsWorkService.cancelJobAlarmSub();

        }).subscribe(tick -> {
        });
    }

    /**
     * A null address does nothing. Slot cleanup runs only for a valid slot, but the address is
     * still removed from connectedAddresses, managers, settings and reminders.
     */
    private void removeDevice(String address) {
        if (address == null)
            return;
        removeFromDeviceList(address);
        int index = getDeviceIndexByMac(address);
        if(index<getDeviceCount() && index>=0){
            cleanupDevice(index);
            resetDevice(index);
            deviceManagers[index].resetState();
            // delayed separation alarm of this device
            handler.removeMessages(index + 72);
        }
        connectedAddresses.remove(address);

        BleManager<BleCallback> manager = this.managers.get(address);
        if(manager != null) {
            // Closed before its map entry is removed, so the open connection is still reachable
            // when it is released.
            manager.close("user delete, deleteDevice");
        }

        this.managers.remove(address);
        // If the connection in progress belongs to the removed device, the connecting state is
        // cleared so another device can start connecting.
        if(address.equals(this.connectingAddress)) {
            this.connectingAddress = null;
            this.connectInProgress = false;
            MyApplication.getInstance().cancelReconnect();
        }
        this.removeDeviceSettings(address);

        ReminderStore store = new ReminderStore(context, address);
        store.removeReminders(address);
    }

    public int getAlarmStatus(int deviceIndex) {
        if(deviceIndex<getDeviceCount() && deviceIndex>=0){
            // Alarm active is checked first and wins over tag ringing. An out-of-range
            // index gives 0.
            if(this.isAlarmActive(deviceIndex)) {
                return 1;
            }

            if(this.isTagRinging(deviceIndex)) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Returns null for an out-of-range or empty slot, for an inactive connection, and for any
     * state other than 2, 4, 7, 8 or 9. Across these states, a zero latitude or longitude counts
     * as no location.
     */
    public MarkerOptions createMarkerOptions(int deviceIndex) {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount() || deviceManagers[deviceIndex] == null) {
            return null;
        }
        if (!deviceManagers[deviceIndex].isConnectionActive()) {
            return null;
        }
        String address = deviceManagers[deviceIndex].getAddress();
        MarkerOptions markerOptions = new MarkerOptions();
        String snippet = "";

        switch (getConnectState(address)) {
            case 2:
                // States 2 and 9 are hidden when the display state is 1.
                if (deviceManagers[deviceIndex].getIsPhoneNear() == 1) {
                    return null;
                }
                LocationRecord location = deviceManagers[deviceIndex].getLocationRecord();
                if (location == null || location.getLatitude() == null || location.getLongitude() == null
                        || location.getLatitude() == 0.0d || location.getLongitude() == 0.0d
                        || location.getLatitude() == 0.0d || location.getLongitude() == 0.0d) {
                    return null;
                }
                markerOptions.visible(true);
                markerOptions.title(deviceManagers[deviceIndex].getName());
                snippet = getResources().getString(2131689946).toLowerCase() + " " + deviceManagers[deviceIndex].getLocationAddress();
                markerOptions.snippet(TextUtils.isEmpty(deviceManagers[deviceIndex].getLocationAddress()) ? "" : snippet);
                markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(getIconResource(2, deviceManagers[deviceIndex].getHardware())));
                markerOptions.anchor(0.5F, 0.5F);
                String disconnectedLog = deviceManagers[deviceIndex].getName() + " localorbit disconnected:  " + deviceManagers[deviceIndex].getConnState();
                String locationLog = deviceManagers[deviceIndex].getName() + " localorbit locationInfo: " + location.toString();
                break;
            case 4:   //connected
                // Because && binds tighter than ||, the outer test is true only for a null
                // location or for both coordinates zero, and the inner test then always returns
                // null. A location with just one zero coordinate is still shown here, unlike in
                // the other states.
                if (this.lastLocation == null || this.lastLocation.getLatitude() == 0.0d && this.lastLocation.getLongitude() == 0.0d) {
                    if (this.lastLocation == null || this.lastLocation.getLatitude() == 0.0d || this.lastLocation.getLongitude() == 0.0d
                            || this.lastLocation.getLatitude() == 0.0d || this.lastLocation.getLongitude() == 0.0d) {
                        return null;
                    }
                }
                markerOptions.visible(false);
                markerOptions.title(deviceManagers[deviceIndex].getName());
                snippet = getResources().getString(2131689995).toLowerCase() + " ";
                markerOptions.snippet(this.lostRecord != null && this.lostRecord.getLostAddress() != null
                        && !"".equals(this.lostRecord.getLostAddress()) ? snippet + this.lostRecord.getLostAddress() : "");
                // State 4 places the marker at the phone's last location, not at a location stored
                // for the device.
                markerOptions.position(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(2131165654));
                markerOptions.anchor(0.5F, 0.0F);
                String connectedLog = deviceManagers[deviceIndex].getName() + " localorbit connected:  " + deviceManagers[deviceIndex].getConnState();
                break;
            case 7:
                int lostListIndex = indexOfDevice(address);
                if (lostListIndex < 0) {
                    return null;
                }
                LocationRecord lostLocation = deviceList.get(lostListIndex).getLastLocation();
                if (lostLocation == null
                        || lostLocation.getLatitude() == null
                        || lostLocation.getLongitude() == null
                        || lostLocation.getLatitude() == 0.0d
                        || lostLocation.getLongitude() == 0.0d || lostLocation.getLatitude() == 0.0d || lostLocation.getLongitude() == 0.0d) {
                    return null;
                }
                markerOptions.visible(true);
                markerOptions.title(deviceManagers[deviceIndex].getName());
                snippet = getResources().getString(2131689946).toLowerCase() + " " + deviceManagers[deviceIndex].getLocationAddress();
                markerOptions.snippet(TextUtils.isEmpty(deviceManagers[deviceIndex].getLocationAddress()) ? "" : snippet);
                markerOptions.position(new LatLng(lostLocation.getLatitude(), lostLocation.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(getIconResource(7, deviceManagers[deviceIndex].getHardware())));
                markerOptions.anchor(0.5F, 0.5F);
                break;
            case 8:
                int claimListIndex = indexOfDevice(address);
                if (claimListIndex < 0) {
                    return null;
                }
                LocationRecord claimLocation = deviceList.get(claimListIndex).getClaimLocation();
                if (claimLocation == null
                        || claimLocation.getLatitude() == null
                        || claimLocation.getLongitude() == null
                        || claimLocation.getLatitude() == 0.0d
                        || claimLocation.getLongitude() == 0.0d
                        || claimLocation.getLatitude() == 0.0d
                        || claimLocation.getLongitude() == 0.0d) {
                    return null;
                }
                markerOptions.visible(true);
                markerOptions.title(deviceManagers[deviceIndex].getName());
                snippet = getResources().getString(2131690485) + " " + claimLocation.getAddress();
                // Unlike states 2 and 7, this text is set even when the description is empty.
                markerOptions.snippet(snippet);
                markerOptions.position(new LatLng(claimLocation.getLatitude(), claimLocation.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(getIconResource(8, deviceManagers[deviceIndex].getHardware())));
                markerOptions.anchor(0.5F, 0.5F);
                break;
            case 9:
                if (deviceManagers[deviceIndex].getIsPhoneNear() == 1) {
                    return null;
                }
                int netListIndex = indexOfDevice(address);
                if (netListIndex < 0) {
                    return null;
                }
                LocationRecord netLocation = deviceList.get(netListIndex).getLastLocation();
                if (netLocation == null
                        || netLocation.getLatitude() == null
                        || netLocation.getLongitude() == null
                        || netLocation.getLatitude() == 0.0d
                        || netLocation.getLongitude() == 0.0d
                        || netLocation.getLatitude() == 0.0d
                        || netLocation.getLongitude() == 0.0d) {
                    return null;
                }
                String statusLog = deviceManagers[deviceIndex].getName() + " netorbit getConnectState 7:  " + deviceManagers[deviceIndex].getConnState();
                String netLog = deviceManagers[deviceIndex].getName() + " netorbit locationInfo: " + netLocation.toString();
                markerOptions.visible(true);
                markerOptions.title(deviceManagers[deviceIndex].getName());
                snippet = getResources().getString(2131689660) + " " + deviceList.get(netListIndex).getPhoneName();
                markerOptions.snippet(snippet);
                markerOptions.position(new LatLng(netLocation.getLatitude(), netLocation.getLongitude()));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(getIconResource(2, deviceManagers[deviceIndex].getHardware())));
                markerOptions.anchor(0.5F, 0.5F);
                break;
            default:
                return null;
        }
        return markerOptions;
    }

    // delete per-device preferences
    private void clearDevicePrefs(String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences("szeureka_bleinstall", 0).edit();
        // Each key is the address followed by a suffix. The suffixes must match the ones used when
        // the values were written, spelling included; for example, saveSeparationAlarmDelay writes
        // address + "SeparationAlarmDelay".
        editor.remove(address + "sepeartionalarm");
        editor.remove(address + "remindwifi");
        editor.remove(address + "safezonewifi");
        editor.remove(address + "sound");
        editor.remove(address + "ringtonename");
        editor.remove(address + "vibrator");
        editor.remove(address + "flashlight");
        editor.remove(address + "appversion");
        editor.remove(address + "SeparationAlarmDelay");
        editor.apply();

        AppPrefs.removeDevice(context, address);
    }

    private void setDeviceState(int index, int state) {
        deviceManagers[index].setConnState(state);
        deviceManagers[index].setLastReconnectTime(0L);
        // The previous state is kept only on a change to 4; the reconnect time is always cleared.
        if(state != 4){
            deviceManagers[index].setLastState(0);
        }
    }

    private void setAutoConnect(int index, boolean enabled) {
        deviceManagers[index].setAutoConnect(enabled);
    }

    public void setReconnecting(int index, boolean reconnecting) {
        // An out-of-range index is ignored.
        if(index<getDeviceCount() && index>=0){
            deviceManagers[index].setReconnecting(reconnecting);
        }
    }

    private void signUp(String email, String password) {
        AccountBean accountBean = new AccountBean();
        accountBean.setEmail(email);
        accountBean.setToken(password);
        accountBean.setUserName(MyApplication.getBluetoothName());
        accountBean.setUserId(getAccountId());
        accountBean.setDeviceName(MyApplication.getDeviceModel());
        // The client is initialised before every request made from this class.
        ApiClient.init();
        ApiClient.getService().signUp(accountBean).enqueue(signUpCallback(password));
    }

    public int reportDfuError(String fwVersion, String mac) {
        // For example, fwVersion "1.0" and mac "AA" give "api/dfuerror/1.0?mac=AA".
        String path = "api/dfuerror/" + fwVersion + "?mac=" + mac;
        ApiClient.init();
        ApiClient.getService().get(path).enqueue(createNoopCallback());
        // Always 0; the outcome of the request is not reflected here.
        return 0;
    }

    /**
     * The pending device always gets 10. Other devices get their retry count when it is positive,
     * else 5; for example, a count of 3 gives 3 and a count of 0 gives 5.
     */
    private int getManualReconnectLimit(int index) {
        if (pendingDevice != null && deviceManagers[index].getAddress().equals(pendingDevice.getAddress())) {
            return 10;
        } else {
            return deviceManagers[index].getRetryCount() > 0 ? deviceManagers[index].getRetryCount() : 5;
        }
    }

    /**
     * An unknown address gives 0. A live connection (4) always wins. A device absent from
     * deviceList reports its local state. Otherwise the server data decides, in this order: a
     * claim location with nonzero coordinates (8), status "lost" (7), "normal" and online (9), and
     * anything else (2).
     */
    public int getConnectState(String address) {
        int state = -1;
        int index = -1;
        int deviceCount = 0;
        index = getDeviceIndexByMac(address);
        deviceCount = getDeviceCount();
        if (index >= 0 && index < deviceCount) {
            if (deviceManagers[index].getConnState() == 4) {
                state = 4;
                String log = deviceManagers[index].getName() + "  getConnectState 1: STATE_CONNECTED";
                return state;
            }
        } else {
            return 0;
        }

        int listIndex = -1;
        listIndex = indexOfDevice(address);
        if (listIndex < 0) {
            // index is known to be in range here, because every out-of-range index returned 0 above.
            state = deviceManagers[index].getConnState();
            String log = deviceManagers[index].getName() + "  getConnectState 2: not net " + deviceManagers[index].getConnState();
            return state;
        }
        DeviceInfoBean deviceInfoBean = deviceList.get(listIndex);
        LocationRecord claimLocation = deviceInfoBean.getClaimLocation();
        if (claimLocation != null
                && claimLocation.getLatitude() != null
                && claimLocation.getLatitude() != 0.0d
                && claimLocation.getLongitude() != null
                && claimLocation.getLongitude() != 0.0d) {
            state = 8;
            String log = deviceManagers[index].getName() + " getConnectState 3: net STATE_MARKCLAIM";
        } else if ("lost".equals(deviceInfoBean.getStatus())) {
            state = 7;
            String log = deviceManagers[index].getName() + " getConnectState 4: net STATE_MARKLOST";
        } else if ("normal".equals(deviceInfoBean.getStatus()) && deviceInfoBean.isConnected()) {
            state = 9;
            String log = deviceManagers[index].getName() + " getConnectState 5: net STATE_NETCONNECTED";
        } else {
            state = 2;
            String log = deviceManagers[index].getName() + " getConnectState 6: net STATE_DISCONNECTED";
        }

        return state;
    }

    public boolean setDisconnectNotification(int index, boolean enabled) {
        if(index<getDeviceCount() && index>=0){
            String log  = "setRtrivrDisconNotification: " + enabled;

            DeviceSettingsRecord settings = deviceManagers[index].getRecord();

            BleManager<BleCallback> bleManager = null;

            // Bit 128 is set only when the caller asks for it and both the notification setting
            // and the disconnection setting are on. Otherwise 0 is sent, which clears the flags.
            boolean alertOn = enabled && settings.isRtrivrNotification() && settings.isCubeMobileDisconnection();

            int flags = alertOn ? 128 : 0;
            String address = deviceManagers[index].getAddress();

            bleManager = managers.get(address);
            if(bleManager != null) {
                return bleManager.setFlags(flags);
            }
        }

        // Also returned when no manager exists for the address.
        return false;
    }

    private void showLowBatteryNotification(int index) {
        String model = deviceManagers[index].getHardware();
        // Only model "Dia_003" gets this notification.
        if (!"Dia_003".equals(model)) {
            return;
        }
        String address = deviceManagers[index].getAddress();
        Long notifyTimestamp = 0L;
        notifyTimestamp = PrefsHelper.loadLong(context, address);

        // notify at most once every twelve hours
        long seconds = AppPrefs.currentSeconds() - notifyTimestamp;
        if (seconds < 12 * 60 * 60) {
            return;
        }
        // The timestamp is saved before the count checks below, so the twelve-hour window restarts
        // even when those checks then suppress the notification.
        PrefsHelper.saveLong(context, address, AppPrefs.currentSeconds());

        int batteryLevel;
        batteryLevel = deviceManagers[index].getBatteryPercent();

        // Shown only while the battery level is in 0..2 and no alarm has been counted.
        if (batteryLevel > 2 || batteryLevel <= -1 || deviceManagers[index].getAlarmFlag() != 0) {
            return;
        }
        deviceManagers[index].setLowBatteryNotified(true);
        String content = getResources().getString(2131690078);
        // The literal word "Rtrivr" in the resource text is replaced with the device name.
        content = content.replace("Rtrivr", deviceManagers[index].getName());
        int smallIcon = 0;
        // Only indexes 0 to 7 choose an icon; any other index leaves smallIcon at 0.
        switch (index) {
            case 0:
                smallIcon = 2131165793;
                break;
            case 1:
                smallIcon = 2131165795;
                break;
            case 2:
                smallIcon = 2131165797;
                break;
            case 3:
                smallIcon = 2131165798;
                break;
            case 4:
                smallIcon = 2131165799;
                break;
            case 5:
                smallIcon = 2131165801;
                break;
            case 6:
                smallIcon = 2131165802;
                break;
            case 7:
                smallIcon = 2131165803;
                break;
        }

        NotificationHelper helper = new NotificationHelper(context, "" + 2131690058, getResources().getString(2131690060));
        helper.buildSilentNotification(2131689548, content, 2);

        Intent intent = new Intent();
        intent.setClass(this, GoogleMapActivity.class);
        intent.putExtra("devAddress", deviceManagers[index]);
        // All notifications built here use request code 0 with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent and the extras of the latest call replace those of any earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        helper.getBuilder().setContentIntent(contentIntent)
                .setSmallIcon(2131165710).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515));

        helper.showNotification(smallIcon);
    }

    /**
     * True while a queued connection attempt is in progress (connectNext sets connectInProgress).
     */
    private boolean isBusy() {
        return connectInProgress;
    }

    private void tryConnectDevice(int index, BluetoothDevice device) {
        BleManager<BleCallback> bleManager = this.managers.get(device.getAddress());

        if (bleManager != null && !this.isBusy()) {
            String msg = "old device is not null " + device.getAddress();
            long currentSeconds = System.currentTimeMillis() / 1000L;
            long diff = currentSeconds - this.deviceManagers[index].getConnectTime();
            // drop a connection attempt that has been pending for 120 seconds or more
            if (this.deviceManagers[index].getConnectTime() != 0L && currentSeconds > this.deviceManagers[index].getConnectTime() &&
                    diff >= 120L) {
                this.closeGatt(device.getAddress());
                this.connectedAddresses.remove(device.getAddress());
                return;
            }
        }

        // A new manager is created only when none exists for the address, the device is not
        // bonded, and it was last seen more than 10 s ago.
        if (bleManager == null && !this.deviceManagers[index].isBonded() &&
                System.currentTimeMillis() / 1000L - this.deviceManagers[index].getLastSeenSeconds() > 10L) {
            bleManager = this.createBleManager(device, false);
            bleManager.setGattCallbacks(this);
            boolean connected = bleManager.connect(device);
            if (connected) {
                // The manager is kept only when connect() returns true; otherwise it is dropped
                // and the bookkeeping below is left untouched.
                this.managers.put(device.getAddress(), bleManager);
                this.deviceManagers[index].setConnectTime(AppPrefs.currentSeconds());
                this.deviceManagers[index].setLastSeenSeconds(0L);
                this.deviceManagers[index].setManualReconnectCount(0);
                this.deviceManagers[index].setAutoConnect(true);
                this.deviceManagers[index].recordManualReconnect();

                // getManualReconnectLimit() returns this retry count while it is positive.
                this.deviceManagers[index].setRetryCount(5);
            }

        }
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        String msg = "DISCONNECTED onDeviceDisconnecting: " + device.getAddress();
    }

    private void handleDeviceDisconnected(int index, int status, BluetoothDevice device) {
        int batteryLevel = 0;
        int state = 0;
        // Read before markDisconnected() so that the value posted by postBatteryStatusUpdate
        // afterwards is the one from before the disconnect.
        batteryLevel = this.deviceManagers[index].getBatteryPercent();
        this.deviceManagers[index].markDisconnected();
        state = this.getDeviceState(index);
        boolean gattError = this.isGattError(status);

        if(gattError) {
            this.deviceManagers[index].incrementReconnectCount();
        }
        this.setDeviceBonded(index, false);
        this.deviceStates[index].reset();
        this.deviceManagers[index].setDisconnectReason(-1);
        this.resetPairState(index);

        // Alarm, reconnect and battery handling run only when getDeviceState() reports 4. Any
        // other status only refreshes the device.
        if (state == 4) {
            // No separation alarm while the phone alarm is sounding, while connected to a safe
            // Wi-Fi, or while inside its safe time.
            if (!this.isAlarmActive(index) && !this.isConnectedToSafeWifi(index) && !this.isInSafeTime(index)) {
                if (this.deviceManagers[index].isAlarmDelaySent() && this.deviceManagers[index].getAlarmDelay() > 0) {
                    //alarm interval time, in seconds
                    int delayMillis = this.deviceManagers[index].getAlarmDelay() * 1000;
                    handler.sendEmptyMessageDelayed(index + 72, delayMillis);
                } else {
                    this.handleAlarmMode(index, AlarmNotifier.MODE_SEPARATION);
                }
            }

            if (this.isRateLimited()) {
                this.saveLostRecord(index);
            } else {
                this.deviceManagers[index].setAwaitingLocation(true);
                this.deviceManagers[index].setLocated(false);
            }

            this.requestLocationIfIdle();
            this.postBatteryStatusUpdate(index, batteryLevel);
        }

        this.broadcastConnectionState(index);
    }

    private void broadcastFcmInfo(int index, String address) {
        BleSession session = new BleSession();
        session.setCommand("result broadcast fcm info");
        session.setDeviceAddress(address);
        session.setConnState(this.deviceManagers[index]);
        EventBus.getDefault().post(session);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackgroundMessageEvent(LocationInfo messageEvent) {
        String msg = messageEvent.getCommand();
        if (msg == null) {
            return;
        }
        if (msg.equals("request location success")) {
            // Saved first so that the upload that follows includes the new location.
            saveLocation(messageEvent.getLocation());
            uploadLostLocations();
            BleDevice request = new BleDevice("");
            request.setCommand("request report found device");
            EventBus.getDefault().post(request);
        }
    }

    private void saveSeparationAlarmDelay(int index, int delay) {
        String address = getDeviceAddress(index);
        // Same key that clearDevicePrefs() removes.
        String key = address + "SeparationAlarmDelay";
        SharedPreferences sp = this.context.getSharedPreferences("szeureka_bleinstall", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, delay);
        editor.apply();
    }

    public void stopForegroundNotification() {
        // Removes the foreground notification, then cancels the notification with that id as well.
        this.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(2131165515);
    }

    public void handleConnStateData(BleConnStateData stateData) {
        String address = stateData.getAddress();
        int index = this.getDeviceIndexByMac(address);
        if(index==-1) return;

        index = this.getDeviceCount();

    }

    public void renameDevice(int index, String newName) {
        // Out-of-range indexes are ignored silently. The same guard protects the other per-slot
        // setters.
        if (index >= getDeviceCount() || index < 0) return;
        String address = deviceManagers[index].getAddress();
        // USER_IDLE falls through both branches, so the rename is dropped.
        if (UserMode.USER_NO_ID.equals(userMode)) {
            deviceManagers[index].setName(newName);
            com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
            session.setCommand("request save new device name");
            session.setStatus(index);
            EventBus.getDefault().post(session);
        } else if (UserMode.USER_ID.equals(userMode)) {
            int result = uploadDeviceName(index, address, newName);
            // With a user ID the name is applied locally only when the upload returns -11. Other
            // results leave the old name.
            if (result == -11) {
                deviceManagers[index].setName(newName);
                com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                session.setCommand("request save new device name");
                session.setStatus(index);
                EventBus.getDefault().post(session);
            }
        }
    }

    private void autoSignIn(String email, String password, String type) {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        account.setPhoneName(MyApplication.getBluetoothName());
        account.setPhoneIdentifier(MyApplication.getPhoneId());
        account.setLang(MyApplication.getLanguageCode());
        // The email and type are added to the query string as given, without encoding.
        String url = "api/auth/signin?autoLoginEmail=" + email + "&type=" + type;
        ApiClient.init();
        ApiClient.getService().signIn(url, account).enqueue(createAutoSignInCallback());
    }

    public int reportFoundPhone(String id, String keyValue) {
        String url = "api/log/foudPhone?&mac=" + id + "&keyValue=" + keyValue;
        url += "&GPS=" + isLocationAvailable();
        url += "&locationPermission=" + hasPermissions();
        ApiClient.init();
        ApiClient.getService().get(url).enqueue(createNoopCallback());
        // Always returns 0. The request runs asynchronously and its outcome is discarded.
        return 0;
    }

    public void setNotificationEnabled(String address, boolean enabled) {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // One flag per device address. Notification 10 is then shown or cancelled after each
        // change.
        editor.putBoolean("szeureka_notifi" + address, enabled);
        editor.commit();
        if (hasNotificationEnabled()) {
            showNotification(10);
        } else {
            cancelNotification(10);
        }
    }

    public int requestMobileInfo() {
        if (!com.valrolio.rtrivr2.util.NetworkUtil.isNetworkAvailable(context)) return -1;
        // Returns -1 without network, -200 when not logged in, and 0 once the request is queued.
        // The result of the request itself is not reported.
        if (checkLoginStatus() != 0) return -200;
        // The auto-login counter is reset on every successful precondition check, before the post
        // is sent.
        com.valrolio.rtrivr2.util.AppPrefs.setAutoLoginCount(context, 0);
        com.valrolio.rtrivr2.util.bean.PhoneInfo bean = new com.valrolio.rtrivr2.util.bean.PhoneInfo();
        boolean run = com.valrolio.rtrivr2.util.AppPrefs.isRunInBackground(context);
        bean.setBackgroundRun(run);
        ApiClient.init();
        ApiClient.getService().post("api/mobile/info", bean).enqueue(createNoopCallback());
        return 0;
    }

    private void sendFcmNotification(int index, String message) {
        int notificationId = 2131165615;
        // Indexes 1..7 each get their own notification id, and any other index shares the default
        // id.
        switch (index) {
            case 2:
                notificationId = 2131165624;
                break;
            case 7:
                notificationId = 2131165659;
                break;
            case 6:
                notificationId = 2131165644;
                break;
            case 5:
                notificationId = 2131165643;
                break;
            case 4:
                notificationId = 2131165637;
                break;
            case 3:
                notificationId = 2131165628;
                break;
            case 1:
                notificationId = 2131165621;
                break;
        }
        String log = "MSG_UPDATE_GCMINFO sendGCMBroadcast: id: " + notificationId + " msg: " + message;
        // The previous notification with this id is cancelled first, so a new message replaces it
        // rather than stacking.
        notificationManager.cancel(notificationId);
        Intent intent = new Intent(this, GoogleMapActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP, and the PendingIntent below is FLAG_ONE_SHOT, so a tap opens
        // the map activity once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelName = getResources().getString(2131690064);
        com.valrolio.rtrivr2.util.NotificationHelper helper = new NotificationHelper(context, "2131690064", channelName);
        helper.buildSilentNotification(2131689845, message, 3);
        helper.getBuilder().setContentIntent(pending).setSmallIcon(2131165710).setSound(sound).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515));
        helper.showNotification(notificationId);
    }

    public void setDeviceSettings(int index, com.valrolio.rtrivr2.database.DeviceSettingsRecord record) {
        if (index >= getDeviceCount() || index < 0) return;
        // The in-memory record is replaced before the database write, and the database is opened
        // and closed around this single update.
        deviceManagers[index].setRecord(record);
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase db = com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance();
        db.openDatabase();
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().updateRecord(record);
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().closeDatabase();
    }

    public void setDfuReady(int index, boolean enabled) {
        if (index >= getDeviceCount() || index < 0) return;
        deviceManagers[index].setDfuReady(enabled);
    }

    private void handleBatteryValue(int index, UUID characteristicUuid, int value) {
        BleManager<BleCallback> manager = managers.get(deviceManagers[index].getAddress());
        if (manager != null && manager.getGatt() != null) {
            if (characteristicUuid.equals(com.valrolio.rtrivr2.util.BleConstants.batteryLevelUuid)) {
                String log = "battary value " + value;
                // 255 is ignored entirely. Every other value is sorted by the branches below in
                // order, so an earlier match hides a later range.
                if (value != 255) {
                    if (value == 128) {
                        boolean alarmActive = isAlarmActive(index);
                        if (alarmActive) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (!deviceManagers[index].isCameraOrDfuMode()) {
                            alarmActive = isAlarmActive(index);
                            if (alarmActive) {
                                boolean canNotify = canNotifyDevice(index);
                                if (canNotify) cleanupDevice(index);
                            } else if (isSupported(index)) {
                                handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_FIND_PHONE);
                            }
                        } else {
                            sendPhotoMessage();
                        }
                    } else if (value == 64) {
                        applyRingAction(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                        sendFindButtonState(index);
                    } else if (value < 37) {
                        // Values up to 63 are shifted up by 37 before storing, e.g. 20 becomes 57;
                        // 37..63 skip this branch and are shifted the same way further down.
                        updateBatteryLevel(index, value + 37);
                        sendBatteryBroadcast(index);
                    } else if (value > 192 && value <= 228) {
                        // Here 192 is already excluded by the branches above (> 192), so it falls
                        // to the branch at 231. The 193..228 range keeps only the low six bits:
                        // 200 & 0x3f stores 8.
                        updateBatteryLevel(index, value & 0x3f);
                        sendBatteryBroadcast(index);
                    } else if (value == 192) {
                        boolean alarmActive = isAlarmActive(index);
                        if (alarmActive) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (deviceManagers[index].isCameraOrDfuMode()) {
                            sendPhotoMessage();
                        }
                    } else if (value >= 0 && value <= 63) {
                        updateBatteryLevel(index, value + 37);
                        sendBatteryBroadcast(index);
                    }
                }
            } else {
                characteristicUuid.equals(com.valrolio.rtrivr2.util.BleConstants.writeNotifyCharUuid);
            }
        } else if (characteristicUuid.equals(com.valrolio.rtrivr2.util.BleConstants.batteryLevelUuid)) {
            // Without a live GATT connection the value may carry flag bits in its upper two bits
            if (value != 255) {
                if (value == 128) {
                    boolean alarmActive = isAlarmActive(index);
                    if (alarmActive) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (!deviceManagers[index].isCameraOrDfuMode()) {
                        alarmActive = isAlarmActive(index);
                        if (alarmActive) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (isSupported(index)) {
                            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_FIND_PHONE);
                        }
                    } else {
                        sendPhotoMessage();
                    }
                } else if (value == 64) {
                    applyRingAction(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                    sendFindButtonState(index);
                } else if (value < 37 && (value & 0xc0) == 0) {
                    updateBatteryLevel(index, value + 37);
                    sendBatteryBroadcast(index);
                } else if (value >= 192 && value <= 228) {
                    updateBatteryLevel(index, value & 0x3f);
                    sendBatteryBroadcast(index);
                } else if ((value & 0x80) == 128) {
                    boolean alarmActive = isAlarmActive(index);
                    if (alarmActive) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (!deviceManagers[index].isCameraOrDfuMode()) {
                        alarmActive = isAlarmActive(index);
                        if (alarmActive) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (isSupported(index)) {
                            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_FIND_PHONE);
                        }
                    } else {
                        sendPhotoMessage();
                    }
                } else if ((value & 0x40) == 64) {
                    applyRingAction(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                    sendFindButtonState(index);
                } else {
                    // Only 37..63 get here, and they are offset again: 40 stores (40 & 0x3f) + 37
                    // = 77.
                    updateBatteryLevel(index, (value & 0x3f) + 37);
                    sendBatteryBroadcast(index);
                }
            }
        } else {
            characteristicUuid.equals(com.valrolio.rtrivr2.util.BleConstants.writeNotifyCharUuid);
        }
    }

    private void broadcastFcmInfo(int index, String address, String message) {
        int status = checkLoginStatus();
        // Nothing is shown or posted unless the login check returns 0.
        if (status != 0) return;
        sendFcmNotification(index, message);
        com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
        session.setCommand("result broadcast fcm info");
        // The session fields are reused: the message travels as the device name and the tag
        // address as the device address.
        session.setDeviceName(message);
        session.setDeviceAddress(address);
        session.setConnState(deviceManagers[index]);
        EventBus.getDefault().post(session);
    }

    /**
     * Runs on the main thread. A null command is ignored, and only the settings-info command is
     * matched case-insensitively.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(com.valrolio.rtrivr2.util.BleSession data) {
        String command = data.getCommand();
        if (command == null) return;
        if (command.equals("request connecting new device")) {
            // Connects the device stored in pendingDevice, not one carried by the event.
            connectDevice(data.getStatus(), this.pendingDevice, data.getConnState());
        } else if ("request unbound device".equals(command)) {
            unbindDevice(data.getStatus(), data.getDeviceAddress());
        } else if ("request change category".equals(command)) {
            requestCategoryUpdate(data.getDeviceAddress(), data.getDeviceName());
        } else if ("request update device settings info".equalsIgnoreCase(command)) {
            requestDeviceSettings(data.getDeviceAddress());
        } else if ("request update seperation alarm delay".equals(command)) {
            updateSeparationAlarmDelay(data.getDeviceAddress(), data.getStatus());
        }
    }

    @Override
    public Boolean shouldStopService(Intent intent, int flags, int startId) {
        // Reports the static stopRequested flag, which stopService() sets, to the AbsWorkService base.
        return stopRequested;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        BluetoothDevice device = gatt.getDevice();
        int index = getDeviceIndex(device);
    }

    public boolean setConnectionNotification(int index, boolean enabled) {
        if (index >= getDeviceCount() || index < 0) return false;
        StringBuilder sb = new StringBuilder();
        sb.append("setRtrivrConNotification: ").append(enabled);
        int opcode = 32;
        com.valrolio.rtrivr2.database.DeviceSettingsRecord record = deviceManagers[index].getRecord();
        // Opcode 33 is sent only when enabled and both record flags are set. Every other case
        // sends 32. The slot must already have a record.
        if (enabled && record.isRtrivrNotification() && record.isCubeMobileDisconnection()) {
            opcode = 33;
        }
        String address = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(address);
        if (manager != null) {
            return manager.sendOpcode(opcode);
        }
        return false;
    }

    public void updateTagAlert(int index) {
        if (index < 0 || index >= getDeviceCount()) return;
        // Order matters: a safe Wi-Fi stops ringing first, outside the safe time the manager state
        // is refreshed, and inside it ringing is stopped.
        boolean isSafeWifi = isConnectedToSafeWifi(index);
        if (isSafeWifi) {
            stopRinging(index);
            return;
        }
        boolean inSafeTime = isInSafeTime(index);
        if (!inSafeTime) {
            refreshManagerState(index);
            return;
        }
        stopRinging(index);
    }

    protected BleManager<BleCallback> createBleManager(BluetoothDevice device, boolean autoConnect) {
        return new NordicDialogBleManager(this, autoConnect, device);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device, int status) {
        String log = "DISCONNECTED onDeviceDisconnected: " + device.getAddress();
        if (device.getAddress().equals(connectingAddress)) {
            MyApplication.getInstance().cancelReconnect();
        }
        // The manager is dropped before the index check, so a device no longer in the list still
        // loses its manager.
        managers.remove(device.getAddress());
        connectInProgress = false;
        int index = getDeviceIndex(device);
        if (index < 0 || index >= getDeviceCount()) return;
        // The rest of the work is handed to the handler as message 68, with the slot in arg1 and
        // the GATT status in arg2.
        Message msg = Message.obtain();
        msg.what = 68;
        msg.arg1 = index;
        msg.arg2 = status;
        msg.obj = device;
        handler.sendMessage(msg);
    }

    private void handleDisconnect(int index, int gattStatus, BluetoothDevice device) {
        // Status and battery are read before markDisconnected and setBatteryPercent(-1) reset
        // them. The state 4 check and postBatteryStatusUpdate depend on the pre-disconnect
        // values.
        int state = getDeviceState(index);
        int battery = deviceManagers[index].getBatteryPercent();
        deviceManagers[index].markDisconnected();
        boolean isGattError = isGattError(gattStatus);
        if (isGattError) {
            deviceManagers[index].incrementReconnectCount();
        }
        setDeviceBonded(index, false);
        deviceStates[index].reset();
        deviceManagers[index].setBatteryPercent(-1);
        resetPairState(index);
        // 4 is the same connection state setRingtoneVolume requires. Only a device that was in
        // that state goes through the alarm and rescan logic.
        if (state == 4) {
            boolean alarmActive = isAlarmActive(index);
            // Active alarm, a safe Wi-Fi or a safe time suppress the alarm entirely, but the rescan
            // setup below still runs.
            if (alarmActive || isConnectedToSafeWifi(index) || isInSafeTime(index)) {
            } else if (deviceManagers[index].isAlarmDelaySent() && deviceManagers[index].getAlarmDelay() > 0) {
                int delayMs = deviceManagers[index].getAlarmDelay() * 1000;
                // The what code index + 72 gives each slot its own delayed message, 72..77 for six
                // devices. These must stay clear of 68 and 70 used elsewhere in this class. Delay
                // is alarm delay in seconds, e.g. 5 gives 5000 ms.
                handler.sendEmptyMessageDelayed(index + 72, delayMs);
            } else {
                handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_SEPARATION);
            }
            boolean rateLimited = isRateLimited();
            if (rateLimited) {
                saveLostRecord(index);
            } else {
                deviceManagers[index].setAwaitingLocation(true);
                deviceManagers[index].setLocated(false);
            }
            requestLocationIfIdle();
            postBatteryStatusUpdate(index, battery);
        }
        // After GATT status 133, if the failed device is the one waiting to connect, message 70
        // carries its address back to the handler.
        if (gattStatus == 133) {
            setAutoConnect(index, false);
            deviceManagers[index].setLastSeenSeconds(System.currentTimeMillis() / 1000L);
            BluetoothDevice pending = pendingDevice;
            if (pending != null && pending.getAddress() != null && device.getAddress().equals(pendingDevice.getAddress())) {
                Message msg = Message.obtain();
                msg.what = 70;
                msg.obj = device.getAddress();
                handler.sendMessage(msg);
            }
        }
        broadcastConnectionState(index);
    }

    private void handleNotifyData(int index, byte[] dataBytes) {
        String hex = com.valrolio.rtrivr2.domain.BleDeviceParser.bytesToHex(dataBytes);
        String log = "rx onCharacteristicChanged: " + hex;
        // Frames must start with 0x55 0xAA and be at least five bytes long. Bytes 3 and 4 select
        // the frame type, and a shorter array throws before any check fails.
        if ((dataBytes[0] & 255) != 85 || (dataBytes[1] & 255) != 170) return;
        if ((dataBytes[3] & 255) == 240 && (dataBytes[4] & 255) == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("rx settings: ").append(index);
        } else if ((dataBytes[3] & 255) == 192 && (dataBytes[4] & 255) == 2) {
            StringBuilder sb = new StringBuilder();
            sb.append("rx battery: ").append(hex);
            // Lengths and substring offsets count hex characters, two per byte, as the paired
            // offsets show. So 22 is an 11-byte frame and (10,12) is dataBytes[5].
            if (hex.length() == 22) {
                // dataBytes[5] is the charging flag. Only exactly 1 counts as charging, and any
                // other value clears it.
                int charging = Integer.valueOf(hex.substring(10, 12), 16);
                if (charging == 1) {
                    deviceManagers[index].setIsRecharge(1);
                } else {
                    deviceManagers[index].setIsRecharge(0);
                }
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                Integer.valueOf(hex.substring(16, 18), 16);
                int ringtone = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setRingtone(ringtone);
                sb = new StringBuilder();
                sb.append("rx battery: ").append(deviceManagers[index].getBatteryPercent());
                sendBatteryBroadcast(index);
            } else if (hex.length() == 24) {
                int charging = Integer.valueOf(hex.substring(10, 12), 16);
                if (charging == 1) {
                    deviceManagers[index].setIsRecharge(1);
                } else {
                    deviceManagers[index].setIsRecharge(0);
                }
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int ringtone = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setRingtone(ringtone);
                int ringtoneMax = Integer.valueOf(hex.substring(20, 22), 16);
                // The event is posted only when the value changes, so repeated battery frames do
                // not flood subscribers.
                if (ringtoneMax != deviceManagers[index].getRingtoneMax()) {
                    deviceManagers[index].setRingtoneMax(ringtoneMax);
                    BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                    session.setStatus(index);
                    session.setCommand("request change ringtone max");
                    EventBus.getDefault().post(session);
                }
                sb = new StringBuilder();
                sb.append("rx battery: ").append(deviceManagers[index].getBatteryPercent());
                sendBatteryBroadcast(index);
            } else if (hex.length() == 26) {
                int charging = Integer.valueOf(hex.substring(10, 12), 16);
                if (charging == 1) {
                    deviceManagers[index].setIsRecharge(1);
                } else {
                    deviceManagers[index].setIsRecharge(0);
                }
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int ringtone = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setRingtone(ringtone);
                int ringtoneMax = Integer.valueOf(hex.substring(20, 22), 16);
                if (ringtoneMax != deviceManagers[index].getRingtoneMax()) {
                    deviceManagers[index].setRingtoneMax(ringtoneMax);
                    BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                    session.setStatus(index);
                    session.setCommand("request change ringtone max");
                    EventBus.getDefault().post(session);
                }
                // level is reused here for the ringtone volume at byte 11. The battery level was
                // already stored above.
                level = Integer.valueOf(hex.substring(22, 24), 16);
                if (level != deviceManagers[index].getRingtoneVol()) {
                    deviceManagers[index].setRingtoneVol(level);
                    BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                    session.setStatus(index);
                    session.setCommand("request change ringtone vol");
                    EventBus.getDefault().post(session);
                }
                sendBatteryBroadcast(index);
            } else if (hex.length() == 16) {
                int charging = Integer.valueOf(hex.substring(10, 12), 16);
                if (charging == 1) {
                    deviceManagers[index].setIsRecharge(1);
                } else {
                    deviceManagers[index].setIsRecharge(0);
                }
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                sendBatteryBroadcast(index);
                deviceManagers[index].setRingtone(5);
            } else if (hex.length() == 34) {
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int ringtone = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setRingtone(ringtone);
                sb = new StringBuilder();
                sb.append("rx battery: ").append(deviceManagers[index].getBatteryPercent());
                sendBatteryBroadcast(index);
            } else if (hex.length() == 36) {
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateBatteryLevel(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int ringtone = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setRingtone(ringtone);
                // In the 18-byte layout the ringtone maximum sits at byte 16, not byte 10 as in
                // the shorter layouts.
                int ringtoneMax = Integer.valueOf(hex.substring(32, 34), 16);
                if (ringtoneMax != deviceManagers[index].getRingtoneMax()) {
                    deviceManagers[index].setRingtoneMax(ringtoneMax);
                    BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                    session.setStatus(index);
                    session.setCommand("request change ringtone max");
                    EventBus.getDefault().post(session);
                }
                sb = new StringBuilder();
                sb.append("rx battery33: ").append(deviceManagers[index].getBatteryPercent());
                sendBatteryBroadcast(index);
            }
        } else if ((dataBytes[3] & 255) == 240 && (dataBytes[4] & 255) == 3) {
            StringBuilder sb = new StringBuilder();
            sb.append("rx state: ").append(index);
            // dataBytes[6] == 1 means the alarm state is on, and dataBytes[5] carries the battery
            // level. Any other state byte turns the alarm off.
            int alarmMode = (dataBytes[6] & 255) == 1 ? 1 : 0;
            if (alarmMode > 0) {
                updateBatteryLevel(index, dataBytes[5] & 255);
                sendBatteryBroadcast(index);
                if (!deviceManagers[index].isCameraOrDfuMode()) {
                    sb = new StringBuilder();
                    sb.append("rx state: no isCameraOpen ").append(index);
                    boolean alarmActive = isAlarmActive(index);
                    if (alarmActive) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (isSupported(index) && !"R801".equals(deviceManagers[index].getProductName())) {
                        handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_FIND_PHONE);
                    }
                } else {
                    sendPhotoMessage();
                }
            } else {
                applyRingAction(index, AlarmNotifier.ACTION_OFF);
            }
            sendFindButtonState(index);
        } else if ((dataBytes[3] & 255) == 144 && (dataBytes[4] & 255) == 2) {
            updateBatteryLevel(index, dataBytes[5] & 255);
            sendBatteryBroadcast(index);
        } else if ((dataBytes[3] & 255) == 240 && (dataBytes[4] & 255) == 4) {
            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_FIND_PHONE);
            updateBatteryLevel(index, dataBytes[5] & 255);
            sendBatteryBroadcast(index);
            sendFindButtonState(index);
        }
    }

    public boolean setRingtoneVolume(String address, int volume) {
        int index = getDeviceIndexByMac(address);
        if (index >= getDeviceCount() || index < 0) return false;
        String mac = deviceManagers[index].getAddress();
        BleManager<BleCallback> manager = managers.get(mac);
        if (manager == null) return false;
        // The volume is written only while connected, and the local value and event follow only a
        // successful send.
        if (deviceManagers[index].getConnState() != 4) return false;
        boolean sent = manager.sendVolume(volume);
        if (sent) {
            StringBuilder sb = new StringBuilder();
            sb.append("setRingtoneVol: ").append(volume);
            deviceManagers[index].setRingtoneVol(volume);
            BleSession session = new com.valrolio.rtrivr2.util.BleSession();
            session.setStatus(index);
            session.setCommand("request change ringtone vol");
            EventBus.getDefault().post(session);
            return true;
        }
        return false;
    }

    private boolean isAlarmTime(int index, int hour, int minute) {
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase db = com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance();
        db.openDatabase();
        com.valrolio.rtrivr2.database.DeviceSettingsRecord record = com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().loadRecord(deviceManagers[index].getAddress());
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().closeDatabase();
        if (deviceManagers[index] == null) return false;
        if (!deviceManagers[index].isConnectionActive()) return false;
        // True only while connected with safe time enabled.
        if (deviceManagers[index].isConnected() && record.getSafetimeEnable() > 0) {
            // Compares minutes since midnight, e.g. 7:30 gives 450, against the stored safe-time
            // stop. Only an exact minute matches.
            int target = hour * 60 + minute;
            if (target == record.getSafetimeStop()) return true;
        }
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  remove tag
    // ─────────────────────────────────────────────────────────────────────────────
    private void unbindDevice(int index, String address) {
        if (index == -1) {
            List<BleConnStateData> devices = getActiveDevices();
            // With no active devices nothing is unbound or reported.
            if (devices == null || devices.size() <= 0) return;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getAddress().equals(address)) { index = i; break; }
            }
        }

        BleConnStateData connState = getDeviceByMac(address);
        if (connState == null) return;

        // Only permission level 0 or guest mode may unbind. removeDevice runs only when this
        // holds, and the three messages go out only if it returns true.
        boolean canUnbind = connState.getPermissionLevel() == 0 || AppPrefs.isGuestMode(appContext);
        if (canUnbind && removeDevice(true, address)) {
            BleSession result = new BleSession();
            result.setCommand("result unbound device");
            result.setStatus(index);
            result.setDeviceAddress(address);
            result.setResult(0);
            EventBus.getDefault().post(result);

            String logMessage = "MAC_DELETE: " + address;
            BleSession listUpdateMsg = new BleSession();
            listUpdateMsg.setCommand("request update devices list");
            EventBus.getDefault().post(listUpdateMsg);

            BleSession reportRequest = new BleSession();
            reportRequest.setCommand("request report no net count");
            reportRequest.setDeviceName("Command10_PostUnBoundDevice2Email");
            EventBus.getDefault().post(reportRequest);
        }

        BoundDevice body = new BoundDevice();
        body.setMac(address);

        String url = "api/status/unbind?DeleteCubeWithMacAddress=" + address;
        ApiClient.init();
        ApiClient.getService().unbind(url, body).enqueue(createNoopCallback());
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
        ApiClient.getService().changePassword(body).enqueue(createChangePasswordCallback(newPassword));
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Device status reporting
    // ─────────────────────────────────────────────────────────────────────────────
    private void postDeviceStatus(int deviceIndex, String address, String firmware, int battery) {
        // Nothing is sent unless the index is inside deviceList and the entry has both a device id
        // and an owner id. For example, size 3 with index 3 returns here.
        if (deviceIndex < 0 || deviceList.size() < deviceIndex + 1 || deviceList.get(deviceIndex) == null
                || deviceList.get(deviceIndex).getDeviceId() == null || deviceList.get(deviceIndex).getOwnerId() == null)
            return;

        boolean isConnected = deviceList.get(deviceIndex).isConnected();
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
        body.setLocationGranted(PermissionHelper.hasLocationPermission(appContext));

        // deviceList and deviceManagers may order devices differently, so the manager is found by
        // MAC. Settings are added only when one exists.
        int idx = getDeviceIndexByMac(deviceList.get(deviceIndex).getMac());
        if (idx >= 0 && idx < getDeviceCount()) {
            DeviceSettingsRecord settings = deviceManagers[idx].getRecord();
            body.setRingtone(settings.getMobileAlarmSrc());
            body.setSeparationAlarm(settings.isMobileDisconnection());
            body.setPhoneSound(settings.isMobileNotification());
            body.setPhoneVibration(settings.isMobileVibrator());
            body.setMobileNotification(settings.isMobileNotification());
            body.setCubeNotification(settings.isRtrivrNotification());
            body.setSafeZoneWifi(isConnectedToSafeWifi(idx));
            body.setSafeTime(isInSafeTime(idx));
            body.setProductionBatch(deviceManagers[idx].getModelNumber());
        }

        String fullUrl = url + queryParam;
        ApiClient.init();
        ApiClient.getService().updateDeviceStatus(fullUrl, body).enqueue(updateDeviceCallback(deviceIndex));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Forgot password
    // ─────────────────────────────────────────────────────────────────────────────
    public int requestEmailCode(String email) {
        if (!NetworkUtil.isNetworkAvailable(appContext)) return -1;
        int status = checkEmail(email);
        if (status != 0) {
            ToastHelper.showShortToast(appContext, 2131689794);
            return status;
        }
        AccountBean body = new AccountBean();
        body.setEmail(email);
        ApiClient.init();
        ApiClient.getService().forgotPassword(body).enqueue(forgotPasswordCallback());
        return 0;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Set user info
    // ─────────────────────────────────────────────────────────────────────────────
    public int sendUserQuery(String key, String value) {
        // key becomes a query key and value its value, e.g. "a" and "b" give
        // "api/users?&a=b&GPS=…".
        String url = "api/users?&" + key + "=" + value + "&GPS=" + isLocationAvailable();
        url += "&locationPermission=" + hasPermissions();
        ApiClient.init();
        ApiClient.getService().updateUser(url).enqueue(createNoopCallback());
        return 0;
    }

    /**
     * The index must be inside deviceStates because it is not range-checked here.
     */
    public void setAntilostLevel(int deviceIndex, int level) {
        deviceStates[deviceIndex].antilostLevel = level;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    //  Firmware version string → integer
    // ─────────────────────────────────────────────────────────────────────────────
    private int parseVersion(byte[] raw) {
        String hex = BleDeviceParser.bytesToHex(raw);
        BleDeviceParser.hexToString(hex);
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
        ApiClient.getService().reportServiceKilled(url, body).enqueue(createNoopCallback());
        return 0;
    }


    /**
     * The entry is looked up by address when the response arrives, as the list may have changed.
     */
    private Callback<ResponseBody> createCategoryCallback(final String address, final String category) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    updateDeviceCategory(address, category);
                    BleSession session = new BleSession();
                    session.setDeviceName(category);
                    session.setCommand("result change category");
                    session.setResult(0);
                    session.setDeviceAddress(address);
                    EventBus.getDefault().post(session);
                } else if (response.errorBody() != null) {
                    String msg = parseErrorMessage(response.errorBody());
                    // Both sides are lowercased, so these are case-insensitive substring matches.
                    // Either message removes the entry under lock and sends the connection-state
                    // broadcast.
                    if (msg.toLowerCase().contains("Device is invalid".toLowerCase()) || msg.toLowerCase().contains("No device with that identifier has been found".toLowerCase())) {
                        synchronized (lock) {
                            int deviceIndex = indexOfDevice(address);
                            if (deviceIndex >= 0) deviceList.remove(deviceIndex);
                        }
                        Intent broadcast = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
                    }
                    String logMessage = "changeCategoryCallBack: " + msg;
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        };
    }

    /**
     * lastLocationTime is in seconds. Address and place name are cleared before the background thread
     * starts so the previous text is not kept.
     */
    private void saveLocation(Location loc) {
        lastLocation = loc;
        lastLocationTime = System.currentTimeMillis() / 1000;
        locationRequestPending = false;
        final Double lat = loc.getLatitude();
        final Double lng = loc.getLongitude();
        final StringPair addrResult = new StringPair();
        lostRecord.setLatitude(lat);
        lostRecord.setLongitude(lng);
        lostRecord.setLostAddress("");
        lostRecord.setSubAdminArea("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to five reverse-geocoding attempts
                for (int i = 0; i < 5; i++) {
                    // Geocoding is tried only while no geocoded address is stored. A result of 0
                    // fills addrResult with the address as first and the place name as second.
                    if ("".equals(lostRecord.getLostAddress())
                            && reverseGeocode(lat, lng, addrResult) == 0) {
                        lostRecord.setSubAdminArea(addrResult.getSecond());
                        lostRecord.setLostAddress(addrResult.getFirst());
                        break;
                    }
                }
                // Runs whether or not geocoding succeeded, and only for connected devices that
                // track location.
                for (int j = 0; j < getDeviceCount(); j++) {
                    if (deviceManagers[j].isConnected() && deviceManagers[j].isAwaitingLocation()) {
                        deviceManagers[j].setLocationAddress(lostRecord.getLostAddress());
                    }
                }
                BleSession event = new BleSession();
                event.setCommand("broad connect device current address");
                EventBus.getDefault().post(event);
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
        // The first write to the product-type characteristic ends connection setup for that device
        // (for the tag being added, its own first write).
        if (manager != null && (getDeviceState(deviceIndex) != 4 || pendingDevice != null && gatt.getDevice().getAddress().equals(pendingDevice.getAddress()))
                && characteristic.getUuid().equals(manager.getProductTypeCharacteristic().getUuid())) {
            String logMessage = "Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID:  " + deviceIndex;
            setDeviceState(deviceIndex, 4);
            handleConnected(deviceIndex);
            String openLogMessage = "openGatt Constant.PRODUCT_TYPE_CHARACTERISTIC_UUID: " + deviceIndex;
            // The add-device flags are cleared and the add messages are sent only for the device
            // being added. The settings request follows 200 ms later.
            if (pendingDevice != null && gatt.getDevice().getAddress().equals(pendingDevice.getAddress())) {
                pendingDevice = null;
                addingDevice = false;
                productType = "";
                BleSession connMsg = new BleSession();
                connMsg.setCommand("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTED_STATE");
                connMsg.setConnState(deviceManagers[deviceIndex]);
                EventBus.getDefault().post(connMsg);
                BleSession saveMsg = new BleSession();
                saveMsg.setCommand("request save new device");
                saveMsg.setStatus(deviceIndex);
                EventBus.getDefault().post(saveMsg);
                BleSession emailMsg = new BleSession();
                emailMsg.setCommand("request report no net count");
                emailMsg.setDeviceName("connected");
                EventBus.getDefault().post(emailMsg);
                final String address = gatt.getDevice().getAddress();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BleSession ringtoneMsg = new BleSession();
                        ringtoneMsg.setStatus(5);
                        ringtoneMsg.setDeviceAddress(address);
                        ringtoneMsg.setCommand("rtrivr2 request settings rington");
                        EventBus.getDefault().post(ringtoneMsg);
                    }
                }, 200L);
            }
            // This path connects devices one at a time. The address is released and the next
            // device is started 500 ms later.
            if (isAsusLegacy()) {
                connectingAddress = null;
                connectedAddresses.remove(gatt.getDevice().getAddress());
                connectInProgress = false;
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "Connected nextdevice";
                handler.sendMessageDelayed(msg, 500L);
            }
        }
        // Checked on every write, not just the product-type one.
        if (manager != null && "NORDIC".equals(manager.getChipType())) deviceManagers[deviceIndex].setHardware("Nor_001");
    }

    /**
     * Always returns START_STICKY. The foreground notification is shown from API 26 before any
     * other work. A null intent only releases resources.
     */
    @Override
    protected int onStart(Intent intent, int flags, int startId) {
        super.onStart(intent, flags, startId);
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
                if (rssiPollTimer == null) {
                    rssiPollTimer = new Timer();
                    rssiPollTimer.schedule(new RssiPollTask(), 0, 3000);
                }
                releaseResources();
            }
            if (mode == 3) {
                stopAll();
            }
            if (mode == 4) {
                for (int i = 0; i < getDeviceCount(); i++) {
                    if (!isInSafeTime(i)) refreshManagerState(i);
                    else stopRinging(i);
                }
            }
            // Unlike mode 4, mode 5 also counts the safe Wi-Fi. Either safe condition stops
            // ringing, and only a device outside both is refreshed.
            if (mode == 5) {
                for (int i = 0; i < deviceManagers.length; i++) {
                    if (isConnectedToSafeWifi(i)) stopRinging(i);
                    else if (!isInSafeTime(i)) refreshManagerState(i);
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
    public void onServiceKilled(Intent rootIntent) {
        onStateChanged(false);
        stopAll();
    }

    /**
     * Keeps one timestamp per call for each address, capped at 1000. Prefs mirror the list under
     * the address plus "MAC".
     */
    private void recordLinkLoss(BleDeviceManager manager, String firmware) {
        List<String> addressList = addressTimestamps.get(manager.getAddress());
        if (addressList == null) addressList = new ArrayList<>();
        // At the cap the oldest entry is removed from prefs and from the list before the new one
        // is added, so the size never passes 1000.
        if (addressList.size() >= 1000) {
            String oldest = addressList.get(0);
            PrefsHelper.removeStringItem(appContext, manager.getAddress() + "MAC", oldest);
            addressList.remove(oldest);
        }
        addressList.add(AppPrefs.currentIsoTimestamp());
        addressTimestamps.remove(manager.getAddress());
        addressTimestamps.put(manager.getAddress(), addressList);
        PrefsHelper.saveStringList(appContext, manager.getAddress() + "MAC", addressList);
        sendAdminEmail(manager, firmware);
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
     * Out-of-range indexes are ignored. A device in its safe time or on the safe Wi-Fi stops
     * ringing, and any other device is refreshed.
     */
    public void refreshDeviceAt(int deviceIndex) {
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        if (isInSafeTime(deviceIndex)) {
            stopRinging(deviceIndex);
        } else {
            if (!isConnectedToSafeWifi(deviceIndex)) refreshManagerState(deviceIndex);
            else stopRinging(deviceIndex);
        }
    }

    /**
     * Integer mean of the first count values; count must be at least 1.
     */
    private int averageOf(int[] values, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return sum / count;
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

    private void showLostAlert(int notificationId, int mode, BleConnStateData data) {
        // HH with aaa gives 24-hour time followed by an AM/PM marker, then month-day.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ssaaa MM-dd");
        Date date = new Date(System.currentTimeMillis());
        // Cancelled first so an alert with the same id is replaced rather than stacked.
        notificationManager.cancel(notificationId);
        String displayMessage = "";
        if (mode == AlarmNotifier.MODE_FIND_PHONE) {
            displayMessage = getResources().getString(2131689684).replace("Rtrivr", data.getName());
        } else {
            displayMessage = data.getName() + " lost at " + sdf.format(date) + "!Shake phone to dismiss the alert. Tap the App to turn off disconnecting notification.";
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
        // The id is the request code, so each alert's dismissal reports its own id.
        PendingIntent cancelPending = PendingIntent.getBroadcast(appContext, notificationId, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
        helper.getBuilder().setDeleteIntent(cancelPending);
        helper.getBuilder().setSmallIcon(2131165710).setContentTitle(getResources().getString(2131689548)).setContentText(displayMessage).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515)).setAutoCancel(true);
        helper.showNotification(notificationId);
    }

    /**
     * A slot that is not set to auto-connect (service shutting down, DFU, too many retries) is
     * neither alarmed nor reconnected after its link goes down.
     */
    private boolean isSkipped(int index) {
        return !deviceManagers[index].isAutoConnect();
    }

    /**
     * A skipped device only has its state cleared. Otherwise status 4 may raise an alarm, update
     * the record and schedule a reconnect. Every path ends in broadcastConnectionState.
     */
    private void handleLinkState(int deviceIndex, int oldStatus, BluetoothDevice disconnected) {
        if (!isSkipped(deviceIndex)) {
            int battery = deviceManagers[deviceIndex].getBatteryPercent();
            int firmwareVersion = deviceManagers[deviceIndex].getFirmwareVersion();
            if (getDeviceState(deviceIndex) == 4) {
                // No alarm is raised while the phone alarm is on, the phone is on the safe
                // Wi-Fi, or the device is in its safe time.
                if (!isAlarmActive(deviceIndex) && !isConnectedToSafeWifi(deviceIndex) && !isInSafeTime(deviceIndex)) {
                    if (deviceManagers[deviceIndex].isAlarmDelaySent() && deviceManagers[deviceIndex].getAlarmDelay() > 0) {
                        // Alarm is deferred by alarm delay in seconds, e.g. 3 gives 3000 ms.
                        // The message code is deviceIndex + 72, so device 0 uses 72 and device 2
                        // uses 74.
                        int delay = deviceManagers[deviceIndex].getAlarmDelay() * 1000;
                        handler.sendEmptyMessageDelayed(deviceIndex + 72, delay);
                    } else {
                        handleAlarmMode(deviceIndex, AlarmNotifier.MODE_SEPARATION);
                    }
                }
                if (isRateLimited()) saveLostRecord(deviceIndex);
                else {
                    deviceManagers[deviceIndex].setAwaitingLocation(true);
                    deviceManagers[deviceIndex].setLocated(false);
                }
                requestLocationIfIdle();
                postBatteryStatusUpdate(deviceIndex, battery);
                deviceManagers[deviceIndex].setRetryCount(5);
                recordLinkLoss(deviceManagers[deviceIndex], firmwareVersion + "");
            }
            broadcastConnectionState(deviceIndex);
            if (isAsusLegacy()) {
                Message msg = Message.obtain();
                msg.what = 18;
                msg.obj = "m";
                handler.sendMessageDelayed(msg, 500L);
            } else {
                deviceManagers[deviceIndex].setConnectTime(0L);
                // Once manual reconnects reach the reconnect limit, the counter resets and a timestamp
                // is stored instead of another retry being queued.
                if (deviceManagers[deviceIndex].getManualReconnectCount() >= getManualReconnectLimit(deviceIndex)) {
                    setAutoConnect(deviceIndex, false);
                    deviceManagers[deviceIndex].setManualReconnectCount(0);
                    deviceManagers[deviceIndex].setAutoConnectOffTime(AppPrefs.currentSeconds());
                } else {
                    deviceManagers[deviceIndex].setAutoConnectOffTime(0L);
                    // Retry delay is deviceIndex * 200 + 300 ms, e.g. 300 ms for index 0 and 700
                    // ms for index 2.
                    Message msg = Message.obtain();
                    msg.what = 14;
                    msg.obj = deviceIndex;
                    // Staggered per device
                    handler.sendMessageDelayed(msg, (deviceIndex * 200) + 300 );
                }
            }
        } else {
            broadcastConnectionState(deviceIndex);
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device, int status) {
        String logMessage = "DISCONNECTED onLinklossOccur: " + device.getAddress();
        int deviceIndex = getDeviceIndex(device);
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        Message msg = Message.obtain();
        msg.what = 67;
        msg.arg1 = deviceIndex;
        msg.arg2 = status;
        msg.obj = device;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
        String logMessage = "DISCONNECTED onError: " + device.getAddress();
        int deviceIndex = getDeviceIndex(device);
        if (deviceIndex < 0 || deviceIndex >= getDeviceCount()) return;
        Message msg = Message.obtain();
        msg.what = 69;
        msg.arg1 = deviceIndex;
        msg.arg2 = errorCode;
        msg.obj = device;
        handler.sendMessage(msg);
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
        String currentHardware = deviceManagers[idx].getHardware().toLowerCase();
        if (!newName.toLowerCase().equalsIgnoreCase(currentHardware)
                && !"Dia_002".equalsIgnoreCase(currentHardware) && !"Dia_003".equalsIgnoreCase(currentHardware)
                && !"585 rtrivr2".equalsIgnoreCase(currentHardware) && !"Da580 bga".equalsIgnoreCase(currentHardware)
                && !"R651-531".equalsIgnoreCase(currentHardware) && !"R8011-531".equalsIgnoreCase(currentHardware)
                && !"cube pro-531".equalsIgnoreCase(currentHardware)) {
            deviceManagers[idx].setHardware(newName);
        }
    }


    /**
     * Only a Dialog-profile device whose manager accepts the ringtone can take it, and only while its
     * slot is in state 4 with a BleManager registered for its address. Every other case, Nordic
     * included, returns false and changes nothing.
     */
    public boolean setRingtone(String deviceAddress, int ringtone) {
        int deviceIndex = getDeviceIndexByMac(deviceAddress);
        // Indexes at or above getDeviceCount() are devices not yet set up, so they are rejected
        // along with -1.
        if (deviceIndex >= getDeviceCount() || deviceIndex < 0) return false;
        String mac = deviceManagers[deviceIndex].getAddress();
        BleManager<BleCallback> manager = managers.get(mac);
        if (manager != null && deviceManagers[deviceIndex].getConnState() == 4) {
            if ("NORDIC".equals(manager.getChipType())) {
                return false;
            } else if (!"DIALOG".equals(manager.getChipType()) || !manager.cmdPlaySound(ringtone)) {
                return false;
            }
            deviceManagers[deviceIndex].setRingtone(ringtone);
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

        // While inDfuMode is set, every scan result is dropped.
        if (inDfuMode) {
            return;
        }

        if (addingDevice) {
            if (deviceIndex >= 0 && deviceIndex < getDeviceCount()) {
                return;
            }


            BleConnStateData connState = BleDeviceParser.identify(this.context, device, deviceName, scanRecord,productType);

            // Once pendingDevice is set, later candidates are ignored until it is cleared. Only
            // results that BleDeviceParser.identify accepts count.
            if (pendingDevice == null && connState != null) {
                String newDeviceLog = "new device " + device.getAddress();

                pendingDevice = device;

                if (isAsusLegacy()) {
                    pendingConnectCount = 1;
                    BleSession session = new BleSession();
                    session.setCommand("com.shenzhen.android.rtrivr2.BROADCAST_ADDASUSNEWDEVICE_CONNECTING");
                    session.setConnState(connState);
                    EventBus.getDefault().post(session);
                } else {
                    pendingConnectCount = 1;
                    BleSession session = new BleSession();
                    session.setCommand("request connecting new device");
                    // The status holds the slot the new device would take.
                    session.setStatus(deviceIndex - getDeviceCount());
                    session.setConnState(connState);
                    EventBus.getDefault().post(session);
                }
            }

        } else {
            String scanLog = "executeScanDevice new device " + device.getAddress();
            if (deviceIndex >= 0 && deviceIndex < getDeviceCount() && !isDeviceBonded(deviceIndex)) {
                String knownDeviceLog = "executeScanDevice old device " + device.getAddress();

                if (isAsusLegacy()) {
                    if (!deviceManagers[deviceIndex].isReconnecting()) {
                        BleDevice request = new BleDevice("");
                        request.setDeviceIndex(deviceIndex);
                        request.setCommand("request asus reconnect");
                        EventBus.getDefault().post(request);
                    }
                } else {
                    String reconnectLog = "old device " + device.getAddress();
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
            int slot = deviceIndex - getDeviceCount();
            String address = device.getAddress();
            // getRemoteDevice accepts only upper-case hex addresses and throws on lower case.
            BluetoothDevice bluetoothDevice = MyApplication.getBluetoothAdapter().getRemoteDevice(address.toUpperCase());
            deviceManagers[slot].bindDevice(bluetoothDevice);
            deviceManagers[slot].setIsNetMac(device.getIsNetMac());
            deviceManagers[slot].setHardware(device.getHardware());
            deviceManagers[slot].setName(device.getName());
            deviceManagers[slot].setCategory(category);
            deviceManagers[slot].setCategory("Key");
            deviceManagers[slot].setPairState(3);
            deviceManagers[slot].setBatteryPercent(0);
            deviceManagers[slot].setAlarmDelay(getSeparationAlarmDelay(slot));
            deviceIndex = slot;
        }

        // A new slot is filled even when the app is not ready; only the connection step is
        // skipped.
        if (!isAppReady()) {
            return;
        }
        BluetoothDevice slotDevice = deviceManagers[deviceIndex].getDevice();
        if (slotDevice == null) {
            return;
        }
        final int finalDeviceIdx = deviceIndex;
        // The connect queue is emptied before queuePendingDevice runs. Both steps run on the
        // handler, not on the caller's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setAutoConnect(finalDeviceIdx, true);
                connectQueue.clear();
                queuePendingDevice();
            }
        });
        PrefsHelper.saveLong(this.context, slotDevice.getAddress(), AppPrefs.currentSeconds());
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
    private String parseErrorMessage(ResponseBody response) {
        Gson gson = new Gson();
        String message = "";
        try {
            ErrorResponse errorResponse = gson.fromJson(response.string(), ErrorResponse.class);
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
            updateAccount(oldPassword, newPassword, confirmPassword);
            return 0;
        }
    }


    /**
     * Returns -1 when offline, and -11 for link state 0 or a missing server entry or id. Names
     * change locally only in the success callback.
     */
    private int uploadDeviceName(int deviceIndex, String deviceMac, String newName) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return -1;
        } else if (deviceManagers[deviceIndex].getLinkStatus() == 0) {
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
            ApiClient.getService().updateDeviceName(path, boundDevice).enqueue(createRenameCallback(deviceIndex, listIndex, newName));
            return 0;
        }
    }

    /**
     * Uses the indexes captured when the request was sent. Failures are ignored.
     */
    private Callback<ResponseBody> createRenameCallback(final int deviceIndex, final int listIndex, final String newName) {
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    deviceList.get(listIndex).setName(newName);
                    deviceManagers[deviceIndex].setName(newName);
                    BleSession session = new BleSession();
                    session.setCommand("request save new device name");
                    session.setStatus(deviceIndex);
                    EventBus.getDefault().post(session);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        };
    }

    /**
     * Here deviceIndex indexes deviceList, not deviceManagers. The matching manager slot is looked
     * up by MAC below. Returns -1 when offline, -8 for an index outside the list or an entry
     * without status, -11 when the entry has no id, and 0 once the request is posted.
     */
    private int uploadDeviceStatus(int deviceIndex, String address, String firmwareVersion, int batteryLevel) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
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
            deviceInfoBean.setLocationGranted(PermissionHelper.hasLocationPermission(context));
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
                deviceInfoBean.setSafeTime(this.isInSafeTime(idx));
                deviceInfoBean.setProductionBatch(deviceManagers[idx].getModelNumber());
            }

            ApiClient.init();
            ApiClient.getService().updateDeviceStatus(path, deviceInfoBean).enqueue(updateDeviceCallback(deviceIndex));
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
    public int addCube(String action) {
        String path = "api/AddCubeAction?&AddCubeAction=" + action + "&reConnect=" + this.pendingConnectCount;
        path += "&GPS=" + isLocationAvailable();
        path += "&locationPermission=" + this.hasPermissions();

        ApiClient.init();
        ApiClient.getService().get(path).enqueue(createNoopCallback());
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
            PrefsHelper.removeStringList(context, address + "SafeZoneWifi");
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
                productType = "";
                closeGatt(address);
                connectedAddresses.remove(address);
                return true;
            }

            return false;
        }
    }

    /**
     * locationRequestPending stays true until the background thread has finished geocoding.
     */
    public void updateLocation(Location location) {
        locationRequestPending = true;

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

                String log = "setCurrLocation " + location.getLatitude() + " " + location.getLongitude();
                locationRequestPending = false;
                locationAttempts = 0;
                // In seconds, taken when the thread started.
                lastLocationTime = now;

                BleSession session = new BleSession();
                session.setCommand("request update all devices location address");
                EventBus.getDefault().post(session);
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
        editor.putInt(prefix + "id", info.getAlertType());
        editor.putString(prefix + "pos", info.getPositionDate());
        editor.putBoolean(prefix + "isConnected", info.isConnected());
        editor.apply();
    }

    @Override
    protected void onEnd(final Intent intent) {
        onStateChanged(false);
        super.onEnd(intent);
    }

    @Override
    public Boolean isWorkRunning(Intent intent, int flags, int startId) {
        // True only while serviceDisposable is set and not yet disposed.
        return serviceDisposable != null && !serviceDisposable.isDisposed();
    }

    @Override
    public IBinder onBind(final Intent intent, Void input) {
        return binder;
    }


    /**
     * Expects a non-empty log list for the address. If the oldest entry is at least 2 days old
     * (2*24*60*60*1000 = 172,800,000 ms), the log is dropped and false is returned. Otherwise,
     * reaching 1000 entries drops it and returns true.
     */
    private boolean needsLogCleanup(BleDeviceManager deviceManager) {
        List<String> logList = addressTimestamps.get(deviceManager.getAddress());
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

    private void sendAdminEmail(BleDeviceManager deviceManager, String firmware) {
        if (userInfo != null && userInfo.getAdminEmail() != null) {
            // The email goes out only when the log reached 1000 entries inside the 2-day window;
            // that is the number put in for MAX below.
            if(!needsLogCleanup(deviceManager)) {
                return;
            }

            String emailTemplate = getString(2131689680);
            String titleTemplate = getString(2131689682);


            String header = emailTemplate.replace("EMAIL", userInfo.getAdminEmail()).replace("MAX", "<b>1000</b>") + "<br>";

            String withType = header + "type:<b>" + deviceManager.getHardware() + "</b><br>";


            String withMac = withType + "mac:<b>" + deviceManager.getAddress() + "</b><br>";


            String withHardware = withMac + "hardware:<b>" + deviceManager.getHardware() + "</b><br>";

            String withFirmware = withHardware + "firmware:<b>" + firmware + "</b><br>";

            String withPhoneModel = withFirmware + "phoneModel:<b>" + this.getPhoneModel() + "</b><br>";
            String withAndroid = withPhoneModel + "Android:<b>" + Build.VERSION.RELEASE + "</b><br>";
            String withVersion = withAndroid + "version:<b>" + this.getAppVersionInfo() + "</b><br>";
            String withLang = withVersion + "lang:<b>" + this.getCountryCode() + "</b><br>";
            String content = withLang + "phoneName:<b>" + MyApplication.getBluetoothName() + "</b><br>";



            String emailTitle = titleTemplate.replace("EMAIL", userInfo.getAdminEmail());
            EmailRequest request = new EmailRequest();
            request.setContent(content);
            request.setTitle(emailTitle);
            String path = "/api/sendEmailToAdmin?mac=" + deviceManager.getAddress();
            ApiClient.init();
            ApiClient.getService().sendEmailToAdmin(path, request).enqueue(createNoopCallback());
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
        if (bean.getIsEnable() == 0) {
            return;
        }
        proximityAlertIds.add(Integer.valueOf(bean.getIdTimeStamp()));
        Bundle bundle = new Bundle();
        bundle.putString("mac", bean.getDeviceMac());
        bundle.putString("locationName", bean.getLocationName());
        bundle.putInt("id", Integer.valueOf(bean.getIdTimeStamp()));
        Intent intent = new Intent("com.valrolio.rtrivr2.service.ProximityAlert");
        intent.putExtra("com.valrolio.rtrivr2.service.ProximityAlert", bundle);
        intent.setPackage(getPackageName());
        // The reminder id is the request code, so each reminder gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same id. It is mutable because
        // LocationManager fills in the "entering" extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), Integer.valueOf(bean.getIdTimeStamp()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Expiration -1 keeps the alert until it is removed. The radius is in meters.
            locationManager.addProximityAlert(bean.getLat(), bean.getLon(), bean.getRadius(), -1, pendingIntent);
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
        helper.showNotification(id + 2131690066);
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

    public void releaseResources() {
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

    @Override
    public void onDeviceError(BluetoothDevice device, int status) {

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device) {

    }

    @Override
    public void onRssiRead(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public void onDeviceTimeout(BluetoothDevice device) {

    }

    @Override
    public void onGattConnectionState(BluetoothGatt gatt, int state) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onMessage(String tag, String message) {

    }

    @Override
    public void onDeviceMessage(BluetoothDevice device, String message, int messageType) {

    }

    @Override
    public void onDeviceReadyChanged(BluetoothDevice device, boolean ready) {

    }

    private void logEvent(String tag, String message) {
        android.util.Log.i(tag, message);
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
     * The slot setSelectedIndex last accepted (-2 until one is chosen); camera presses act for it.
     */
    public int getSelectedIndex() {
        return selectedDeviceIndex;
    }

    /**
     * A screen showing the devices is bound (true) or has gone (false). Alarms raised while no
     * screen shows them stay pending until a screen clears them.
     */
    public void setUiActive(boolean active) {
        uiActive = active;
    }

    public void attachClient() {
        setUiActive(true);
    }

    public void detachClient() {
        setUiActive(false);
    }

    /**
     * Sets the active device index that checkActiveDevice reads; -2 means none.
     */
    public void setActiveDeviceIndex(int index) {
        activeDeviceIndex = index;
    }

    public boolean isAlertPending(int index) {
        return index >= 0 && index < alertPending.length && alertPending[index];
    }

    public void setAlertPending(int index, boolean pending) {
        if (index >= 0 && index < alertPending.length) {
            alertPending[index] = pending;
        }
    }

    /**
     * The tag's own ringtone (5..9, the value setRingtone writes); 5 for an unknown address.
     */
    public int getRingtone(String address) {
        int index = getDeviceIndexByMac(address);
        if (index < 0 || index >= getDeviceCount()) {
            return 5;
        }
        return deviceManagers[index].getRingtone();
    }

    /**
     * The highest ringtone volume the tag reported; 3 for an unknown address.
     */
    public int getRingtoneMax(String address) {
        int index = getDeviceIndexByMac(address);
        if (index < 0 || index >= getDeviceCount()) {
            return 3;
        }
        return deviceManagers[index].getRingtoneMax();
    }

    public String getCategory(String address) {
        int index = getDeviceIndexByMac(address);
        if (index < 0 || index >= getDeviceCount()) {
            return "";
        }
        return deviceManagers[index].getCategory();
    }

    /**
     * Reliability level 1..3 of the tag's link, read back by getReliabilityLevel.
     */
    public void setReliabilityLevel(String address, int level) {
        int index = getDeviceIndexByMac(address);
        if (index >= 0 && index < getDeviceCount()) {
            deviceManagers[index].setReliabilityLevel(level);
        }
    }

    /**
     * The account the app is signed in with (its e-mail), "" when none.
     */
    public String getAccount() {
        return AppPrefs.getEmail(context);
    }

    /**
     * True while the tag's firmware is older than the image for its model (the flag setDfuReady
     * sets, on which RssiPollTask offers the update).
     */
    public boolean isDfuReady(int index) {
        return index >= 0 && index < getDeviceCount() && deviceManagers[index].isDfuReady();
    }

    /**
     * The update has ended: the slot leaves DFU mode and is reconnected by the next scan.
     */
    public void cancelDfuMode(int index) {
        if (index < 0 || index >= getDeviceCount()) {
            return;
        }
        setCameraOrDfuMode(index, false);
        setAutoConnect(index, true);
    }

    private class ServiceHandler extends Handler {

        public ServiceHandler(BleProfileService service) {
            new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    tryConnectDevice(msg.arg1, (BluetoothDevice) msg.obj);
                    break;
                // Manual reconnect for one slot. The slot index arrives in obj, not arg1. Time and
                // manager are recorded only when connect() succeeds, and the new manager replaces
                // any entry already under that address. pendingConnectCount rises even when connect()
                // fails.
                case 14: {
                    if (!isAppReady()) break;
                    final int idx = (Integer) msg.obj;
                    if (idx < 0 || idx >= getDeviceCount() || !deviceManagers[idx].isAutoConnect()) {
                        break;
                    }
                    BleManager<BleCallback> manager = createBleManager(deviceManagers[idx].getDevice(), false);
                    manager.setGattCallbacks(BleProfileService.this);
                    boolean result = manager.connect(deviceManagers[idx].getDevice());
                    if (result) {
                        deviceManagers[idx].setConnectTime(AppPrefs.currentSeconds());
                        managers.put(deviceManagers[idx].getAddress(), manager);
                        deviceManagers[idx].recordManualReconnect();
                    }
                    if (pendingDevice != null && deviceManagers[idx].getAddress().equals(pendingDevice.getAddress())) {
                        pendingConnectCount++;
                    }
                    break;
                }
                case 17:
                    MyApplication.getBluetoothAdapter().enable();
                    break;
                case 18:
                    connectNext((String) msg.obj);
                    break;
                // The slot is marked bound before it is queued, so connectNext sees it as bound.
                case 19: {
                    int deviceIdx = msg.arg1;
                    deviceManagers[deviceIdx].setBound(true);
                    enqueueConnect(deviceManagers[deviceIdx].getDevice());
                    connectNext("ff");
                    break;
                }
                // Walks every slot up to maxConnections, not just the devices present. Both checks
                // run for each slot. A due reminder stops ringing only on the slot's safe Wi-Fi
                // and otherwise refreshes the manager.
                case MSG_CALENDAR_CHECK: {
                    Calendar calendar = Calendar.getInstance();
                    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int currentMinute = calendar.get(Calendar.MINUTE);
                    for (int i = 0; i < maxConnections; i++) {
                        if (isAlarmTime(i, currentHour, currentMinute)) {
                            stopRinging(i);
                        }
                        if (isReminderDue(i, currentHour, currentMinute)) {
                            if (isConnectedToSafeWifi(i)) {
                                stopRinging(i);
                            } else {
                                refreshManagerState(i);
                            }
                        }
                    }
                    break;
                }
                case 68:
                    handleDeviceDisconnected(msg.arg1, msg.arg2, (BluetoothDevice) msg.obj);
                    break;
                case 67:
                    handleLinkState(msg.arg1, msg.arg2, (BluetoothDevice) msg.obj);
                    break;
                case 69:
                    handleDisconnect(msg.arg1, msg.arg2, (BluetoothDevice) msg.obj);
                    break;
                case 90: {
                    // Poll RSSI of every connected device while the app is ready
                    for (int i = 0; i < getDeviceCount() && isAppReady(); i++) {
                        String address = deviceManagers[i].getAddress();
                        if (address == null) continue;
                        BleManager<BleCallback> manager = managers.get(address);
                        if (manager != null && manager.isConnected()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "readRssi flag : " + manager.getReadRssiFlag();
                                }
                            }, i * 50 + 100);
                            if (deviceManagers[i].getPairState() != 1) {
                                if (manager.getChipType().equals("NORDIC")) {
                                    manager.requestRssi(true);
                                } else {
                                    manager.readRemoteRssi();
                                }
                            }
                        }
                    }
                    // When this check holds, every RSSI poll also advances the connect queue.
                    if (isAsusLegacy()) {
                        connectNext("MSG_READ_RSSI");
                    }
                    break;
                }
                // Scan cycle. Clearing both pending codes first leaves at most one cycle timer
                // queued. A scan that started is stopped after 30 s. A start that failed is
                // retried after 15 s.
                case MSG_START_SCAN:
                    handler.removeMessages(MSG_START_SCAN);
                    handler.removeMessages(11);
                    startScanCompat("MSG_AUTOSTART_BLESCAN");
                    if (scanning) {
                        handler.sendEmptyMessageDelayed(11, 30000L);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_START_SCAN, 15000L);
                    }
                    break;
                // Disconnects but leaves the manager in the map under its address.
                case 105: {
                    String address = (String) msg.obj;
                    BleManager<BleCallback> manager = managers.get(address);
                    if (manager != null) {
                        manager.disconnect();
                    }
                    break;
                }
                // The server response is ignored. ApiClient is initialised again before every
                // request.
                case 100: {
                    String nothingAddress = (String) msg.obj;
                    ApiClient.init();
                    ApiClient.getService().get("api/mobileFindCubeOff?mac=" + nothingAddress).enqueue(createNoopCallback());
                    break;
                }
                case 101: {
                    String singleAddress = (String) msg.obj;
                    ApiClient.init();
                    ApiClient.getService().get("api/mobileFindCubeOn?mac=" + singleAddress).enqueue(createNoopCallback());
                    break;
                }
                case 92: {
                    String cleanupAddress = (String) msg.obj;
                    reportAddCube("Connecting", cleanupAddress);
                    break;
                }
                // Stop the scan, then restart it after 15 s, which gives a 30 s on, 15 s off
                // rhythm.
                case 11:
                    handler.removeMessages(MSG_START_SCAN);
                    handler.removeMessages(11);
                    stopScanCompat("MSG_AUTOSTOP_BLESCAN");
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN, 15000L);
                    break;
                case 60:
                    clearNotifications();
                    break;
                // Acts only while the slot's connection is active and itemIdx lies inside
                // deviceList. A null entry ends silently. After broadcasting, the stored count for
                // the slot is reset to 0.
                case 51: {
                    int deviceIdx = msg.arg1;
                    int itemIdx = msg.arg2;
                    boolean isConnected = deviceManagers[deviceIdx].isConnectionActive();
                    if (isConnected && deviceList != null && itemIdx >= 0 && deviceList.size() > itemIdx) {
                        DeviceInfoBean device = deviceList.get(itemIdx);
                        if (device == null) {
                            break;
                        }
                        broadcastFcmInfo(deviceIdx, device.getMac(), (String) msg.obj);
                        LabeledCount savedInfo = loadDeviceInfo(deviceIdx);
                        savedInfo.setAlertType(0);
                        saveDeviceInfo(deviceIdx, savedInfo);
                    }
                    break;
                }
                case 52:
                    cleanupDevice(0);
                    break;
                case 53:
                    cleanupDevice(1);
                    break;
                case 54:
                    cleanupDevice(2);
                    break;
                case 55:
                    cleanupDevice(3);
                    break;
                case 56:
                    cleanupDevice(4);
                    break;
                case 57:
                    cleanupDevice(5);
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                    // Message codes 72..77 map to device indexes 0..5
                    handleAlarmMode(msg.what - 72, AlarmNotifier.MODE_SEPARATION);
                    break;
                // The database is opened and closed around each single update.
                case 20: {
                    BleDeviceManager deviceData = (BleDeviceManager) msg.obj;
                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().updateHardwareFromData(deviceData);
                    ConnectedRecordDao.getInstance().closeDatabase();
                    break;
                }
                // Light poll loop. A message with obj false starts it only if the light
                // is on, and it then reposts itself every 6 s with obj true. From then on it
                // repeats even after the light is off. With the light on, obj is
                // never unboxed, so it may be null.
                case 300: {
                    if (!isMobileLightEnabled(0) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 300;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 301: {
                    if (!isMobileLightEnabled(1) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 301;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 302: {
                    if (!isMobileLightEnabled(2) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 302;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 303: {
                    if (!isMobileLightEnabled(3) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 303;
                    // Unlike its siblings, this copies obj. A loop started with false therefore
                    // keeps checking the light on every pass and stops once it is gone.
                    readMsg.obj = msg.obj;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 304: {
                    if (!isMobileLightEnabled(4) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 304;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 305: {
                    if (!isMobileLightEnabled(5) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 305;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                // No permission check: once posted, this repeats every 6 s for as long as the
                // handler lives.
                case 306: {
                    Message readMsg = Message.obtain();
                    readMsg.what = 306;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private class RssiPollTask extends TimerTask {
        @Override
        public void run() {
            // Every tick queues an RSSI poll 100 ms later on the handler thread.
            handler.sendEmptyMessageDelayed(90, 100L);
            if (started) {
                long currentTime = AppPrefs.currentSeconds();
                for (int i = 0; i < getDeviceCount() && started; i++) {
                    if (deviceManagers[i].isConnected()) {
                        if (deviceManagers[i].getFirmwareVersion() != 0) {
                            // Sets lastSeenTime 3 s back, so the next trigger comes 2 s later
                            // rather than 5. For example, lastSeen 995 at now 1000 is set to 997,
                            // and the next broadcast can fire at 1002. Only the first matching
                            // slot is announced per tick.
                            if (deviceManagers[i].isDfuReady() && currentTime - deviceManagers[i].getLastSeenTime() >= 5L) {
                                deviceManagers[i].setLastSeenTime(currentTime - 3L);
                                Intent broadcastIntent = new Intent("com.shenzhen.android.rtrivr2.ready_dfu");
                                broadcastIntent.putExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", i);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                                break;
                            }
                        } else {
                            BleManager<BleCallback> manager = managers.get(deviceManagers[i].getAddress());
                            if (manager != null) {
                                manager.readDeviceInfo();
                            }
                        }
                    }
                }

                // Checks at most one stalled device per tick, because every branch that acts ends
                // with break. A slot whose connect began at t=1000 and is still not connected is
                // torn down at t=1240 and stamped with autoConnectOffTime 1240. A reconnect is then
                // queued from t=1360 onward.
                if (isRateLimited()) {
                    for (int i = 0; i < getDeviceCount(); i++) {
                        if (deviceManagers[i].isConnectionActive() && !deviceManagers[i].isConnected()) {
                            BleManager<BleCallback> manager = managers.get(deviceManagers[i].getAddress());
                            String debugMsg = "read rssi autoconnect: " + isAutoConnect(i)
                                    + "  getDisconnectGattTimeStamp: " + deviceManagers[i].getAutoConnectOffTime()
                                    + "  getManualReconnectCount: " + deviceManagers[i].getManualReconnectCount()
                                    + " manager: " + (manager != null);
                            if (manager != null) {
                                long timeInterval = currentTime - deviceManagers[i].getConnectTime();
                                String intervalMsg = "old device is not null mac " + deviceManagers[i].getAddress()
                                        + " " + deviceManagers[i].getConnectTime() + " timeInterval: " + timeInterval;
                                if (deviceManagers[i].getConnectTime() > 0L) {
                                    if (timeInterval >= 240L) {
                                        closeGatt(deviceManagers[i].getAddress());
                                        connectedAddresses.remove(deviceManagers[i].getAddress());
                                        setAutoConnect(i, false);
                                        deviceManagers[i].setAutoConnectOffTime(AppPrefs.currentSeconds());
                                        deviceManagers[i].setRetryCount(3);
                                        managers.remove(deviceManagers[i].getAddress());
                                        break;
                                    }
                                } else if (deviceManagers[i].getConnectTime() == 0L) {
                                    deviceManagers[i].setConnectTime(AppPrefs.currentSeconds());
                                    break;
                                }
                            }

                            // A autoConnectOffTime of 0 means no reconnect is pending. It is reset
                            // here so the reconnect is queued only once.
                            if (!isAutoConnect(i) && deviceManagers[i].getAutoConnectOffTime() > 0L
                                    && currentTime - deviceManagers[i].getAutoConnectOffTime() >= 120L) {
                                logEvent("readRSSI", "MyReadRssiTask");
                                setAutoConnect(i, true);
                                deviceManagers[i].setAutoConnectOffTime(0L);
                                deviceManagers[i].setRetryCount(3);
                                Message startMsg = Message.obtain();
                                startMsg.what = 14;
                                startMsg.obj = i;
                                handler.sendMessageDelayed(startMsg, i * 200 + 300);
                                break;
                            }
                        }
                    }
                }
            }
            // idleScanTicks counts consecutive ticks without an active scan and drops to 0 whenever
            // a scan runs.
            if (scanning) {
                idleScanTicks = 0;
            } else {
                idleScanTicks++;
            }
        }
    }

    /**
     * Runs on the Timer thread. The check is requested through EventBus, so subscribers run on
     * their own configured threads.
     * The request travels as a BleDevice whose command holds a marker text. Subscribers must match
     * on that exact text.
     */
    private class CheckVerifiedTask extends TimerTask {
        @Override
        public void run() {
            BleDevice device = new BleDevice("");
            device.setCommand("request checked verified");
            EventBus.getDefault().post(device);
        }
    }

    private class ShakeSensorListener implements SensorEventListener {
        private float lastX = 0.0f;
        private float lastY = 0.0f;
        private float lastZ = 0.0f;

        public ShakeSensorListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;
            // Type 1 is the accelerometer. Other sensors leave the last values unchanged.
            if (sensorType != Sensor.TYPE_ACCELEROMETER) {
                return;
            }
            // The deltas are taken against the previous event. The first event compares against
            // zeros, so gravity alone, about 9.8 on one axis, stays under 15. Deltas of 16, 17 and
            // 2 count as a shake.
            float deltaX = lastX - values[0];
            float deltaY = lastY - values[1];
            float deltaZ = lastZ - values[2];
            lastX = values[0];
            lastY = values[1];
            lastZ = values[2];

            // A strong change on two axes counts as a shake
            if ((Math.abs(deltaX) > 15.0f && Math.abs(deltaY) > 15.0f)
                    || (Math.abs(deltaX) > 15.0f && Math.abs(deltaZ) > 15.0f)
                    || (Math.abs(deltaY) > 15.0f && Math.abs(deltaZ) > 15.0f)) {
                // Notification id i is cancelled for every slot. Cleanup runs only where the
                // phone alarm is on.
                for (int i = 0; i < getDeviceCount(); i++) {
                    if (isAlarmActive(i)) {
                        cleanupDevice(i);
                    }
                    notificationManager.cancel(i);
                }
                clearNotifications();
                clearNotifications();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
