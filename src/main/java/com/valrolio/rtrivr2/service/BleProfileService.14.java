package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.LabeledCount;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import org.greenrobot.eventbus.EventBus;

/**
 * Foreground worker that owns up to maxConnections device slots and runs all scan, connect, alarm
 * and polling work as messages on one handler. The message codes 52 to 57 and 72 to 77 cover slots
 * 0 to 5 only, whatever maxConnections is set to.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {
    public static int maxConnections = 6;
    private BluetoothLeScanner bluetoothLeScanner;
    private boolean scanRequested;
    private BluetoothDevice pendingDevice;
    private int pendingCount;
    private Map<String, List<String>> addressListMap;
    private Map<String, List<String>> pendingListMap;
    private String connectingAddress;
    private LocationManager locationManager;
    private List<Integer> pendingIndexes;
    private DeviceConfig deviceConfig;
    private List<DeviceInfoBean> deviceList;
    private LostRecordData lostRecordData;
    private Context context;
    private Timer timer;
    private int connectIndex;
    private int reconnectIndex;
    private BleDeviceManager[] deviceManagers;
    private DeviceState[] deviceStates;
    private AlarmNotifier alarmNotifier;
    private SensorManager sensorManager;
    private NotificationManager notificationManager;
    private List<String> connectedAddresses;
    private String lastAddress;
    private boolean initialized;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> reconnectQueue;
    private HashMap<String, BleManager<BleCallback>> managers;
    private boolean scanning;
    private int retryCount3;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new ServiceHandler(this);
    private boolean started = false;
    private final IBinder binder = new LocalBinder();
    /**
     * Both the legacy callback and ScanResultCallback feed onDeviceScanned, so either scan API
     * takes the same path.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleProfileService.this.onDeviceScanned(device, rssi, scanRecord);
        }
    };
    private UserMode userMode = UserMode.USER_IDLE;
    private long lastActionTime = 0L;
    private long lastCheckTime = 0L;

    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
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
                // any entry already under that address. pendingCount rises even when connect()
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
                        deviceManagers[idx].setConnectTime(AppPrefs.getUnixTimeSeconds());
                        managers.put(deviceManagers[idx].getAddress(), manager);
                        deviceManagers[idx].recordManualReconnect();
                    }
                    if (pendingDevice != null && deviceManagers[idx].getAddress().equals(pendingDevice.getAddress())) {
                        pendingCount++;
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
                case 12: {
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
                case 67:
                    handleDeviceDisconnected(msg.arg1, msg.arg2, (BluetoothDevice) msg.obj);
                    break;
                case 68:
                    handleDeviceConnected(msg.arg1, msg.arg2, (BluetoothDevice) msg.obj);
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
                                if (manager.getChipVendor().equals("NORDIC")) {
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
                case 10:
                    handler.removeMessages(10);
                    handler.removeMessages(11);
                    startScanCompat("MSG_AUTOSTART_BLESCAN");
                    if (scanning) {
                        handler.sendEmptyMessageDelayed(11, 30000L);
                    } else {
                        handler.sendEmptyMessageDelayed(10, 15000L);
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
                    ApiClient.getApi().request("api/mobileFindCubeOff?mac=" + nothingAddress).enqueue(createNoopCallback());
                    break;
                }
                case 101: {
                    String singleAddress = (String) msg.obj;
                    ApiClient.init();
                    ApiClient.getApi().request("api/mobileFindCubeOn?mac=" + singleAddress).enqueue(createNoopCallback());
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
                    handler.removeMessages(10);
                    handler.removeMessages(11);
                    stopScanCompat("MSG_AUTOSTOP_BLESCAN");
                    handler.sendEmptyMessageDelayed(10, 15000L);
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
                        LabeledCount labeledCount = loadDeviceInfo(deviceIdx);
                        labeledCount.setCount(0);
                        saveDeviceInfo(deviceIdx, labeledCount);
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
                    setAlarmMode(msg.what - 72, AlarmNotifier.DEFAULT_MODE);
                    break;
                // The database is opened and closed around each single update.
                case 20: {
                    BleDeviceManager deviceData = (BleDeviceManager) msg.obj;
                    ConnectedRecordDao.getInstance().openDatabase();
                    ConnectedRecordDao.getInstance().updateHardwareFromData(deviceData);
                    ConnectedRecordDao.getInstance().closeDatabase();
                    break;
                }
                // Permission poll loop. A message with obj false starts it only if the permission
                // is held, and it then reposts itself every 6 s with obj true. From then on it
                // repeats even after the permission is lost. With the permission held, obj is
                // never unboxed, so it may be null.
                case 300: {
                    if (!hasRuntimePermission(0) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 300;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 301: {
                    if (!hasRuntimePermission(1) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 301;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 302: {
                    if (!hasRuntimePermission(2) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 302;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 303: {
                    if (!hasRuntimePermission(3) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 303;
                    // Unlike its siblings, this copies obj. A loop started with false therefore
                    // keeps checking the permission on every pass and stops once it is gone.
                    readMsg.obj = msg.obj;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 304: {
                    if (!hasRuntimePermission(4) && !(Boolean) msg.obj) {
                        break;
                    }
                    Message readMsg = Message.obtain();
                    readMsg.what = 304;
                    readMsg.obj = true;
                    handler.sendMessageDelayed(readMsg, 6000L);
                    break;
                }
                case 305: {
                    if (!hasRuntimePermission(5) && !(Boolean) msg.obj) {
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
            if (!started) {
                long currentTime = AppPrefs.getUnixTimeSeconds();
                for (int i = 0; i < getDeviceCount() && !started; i++) {
                    if (deviceManagers[i].isConnected()) {
                        if (deviceManagers[i].getScanState() != 0) {
                            // Sets lastSeenTime 3 s back, so the next trigger comes 2 s later
                            // rather than 5. For example, lastSeen 995 at now 1000 is set to 997,
                            // and the next broadcast can fire at 1002. Only the first matching
                            // slot is announced per tick.
                            if (deviceManagers[i].isNotifyEnabled() && currentTime - deviceManagers[i].getLastSeenTime() >= 5L) {
                                deviceManagers[i].setLastSeenTime(currentTime - 3L);
                                Intent broadcastIntent = new Intent("com.shenzhen.android.rtrivr2.ready_dfu");
                                broadcastIntent.putExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", i);
                                a.e.a.a_2.a(context).a(broadcastIntent);
                                break;
                            }
                        } else {
                            BleManager<BleCallback> manager = managers.get(deviceManagers[i].getAddress());
                            if (manager != null) {
                                manager.refresh();
                            }
                        }
                    }
                }

                // Checks at most one stalled device per tick, because every branch that acts ends
                // with break. A slot whose connect began at t=1000 and is still not connected is
                // torn down at t=1240 and stamped with lastUpdateTime 1240. A reconnect is then
                // queued from t=1360 onward.
                if (isRateLimited()) {
                    for (int i = 0; i < getDeviceCount(); i++) {
                        if (deviceManagers[i].isConnectionActive() && !deviceManagers[i].isConnected()) {
                            BleManager<BleCallback> manager = managers.get(deviceManagers[i].getAddress());
                            String debugMsg = "read rssi autoconnect: " + isDeviceReady(i)
                                    + "  getDisconnectGattTimeStamp: " + deviceManagers[i].getLastUpdateTime()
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
                                        setDeviceFlag2(i, false);
                                        deviceManagers[i].setLastUpdateTime(AppPrefs.getUnixTimeSeconds());
                                        deviceManagers[i].setRetryCount(3);
                                        managers.remove(deviceManagers[i].getAddress());
                                        break;
                                    }
                                } else if (deviceManagers[i].getConnectTime() == 0L) {
                                    deviceManagers[i].setConnectTime(AppPrefs.getUnixTimeSeconds());
                                    break;
                                }
                            }

                            // A lastUpdateTime of 0 means no reconnect is pending. It is reset
                            // here so the reconnect is queued only once.
                            if (!isDeviceReady(i) && deviceManagers[i].getLastUpdateTime() > 0L
                                    && currentTime - deviceManagers[i].getLastUpdateTime() >= 120L) {
                                logEvent("readRSSI", "MyReadRssiTask");
                                setDeviceFlag2(i, true);
                                deviceManagers[i].setLastUpdateTime(0L);
                                deviceManagers[i].setRetryCount(3);
                                Message startMsg = Message.obtain();
                                startMsg.what = 14;
                                startMsg.obj = i;
                                handler.sendMessageAtTime(startMsg, i * 200 + 300);
                                break;
                            }
                        }
                    }
                }
            }
            // retryCount3 counts consecutive ticks without an active scan and drops to 0 whenever
            // a scan runs.
            if (scanning) {
                retryCount3 = 0;
            } else {
                retryCount3++;
            }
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
     * Posts code 12 so the calendar checks run on the handler thread rather than the timer thread.
     */
    private class CalendarCheckTask extends TimerTask {
        @Override
        public void run() {
            Message msg = Message.obtain();
            msg.what = 12;
            handler.sendMessage(msg);
        }
    }

    /**
     * The request travels as a BleDevice whose address holds a marker text. Subscribers must match
     * on that exact text.
     */
    private class CheckVerifiedTask extends TimerTask {
        @Override
        public void run() {
            BleDevice device = new BleDevice("");
            device.setAddress("request checked verified");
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
            if (sensorType != 1) {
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
                // secondary setting is on.
                for (int i = 0; i < getDeviceCount(); i++) {
                    if (isSecondaryEnabled(i)) {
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

    @TargetApi(21)
    private class ScanResultCallback extends ScanCallback {
        /**
         * Batch results and failures are passed to super only. Just single results reach
         * onDeviceScanned.
         */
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
            BleProfileService.this.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }
}
