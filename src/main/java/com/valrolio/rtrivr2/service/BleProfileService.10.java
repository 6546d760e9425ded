package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.LocationInfo;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.ReminderStore;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.LocationRecord;
import com.xdandroid.hellodaemon.AbsWorkService;
import io.reactivex.disposables.Disposable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background service that runs the BLE connections and their alarms. Per-device arrays such as
 * deviceManagers and deviceStates are indexed by getDeviceIndexByMac(), while deviceList is
 * indexed by indexOfDevice(). The two indexes for one address can differ, so never use one to read
 * the other.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {
    public static Disposable serviceDisposable = null;

    public static int maxConnections = 6;

    private boolean initialized = false;
    private boolean started2 = false;

    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> cachedListMap;

    private String connectingAddress;

    private List<String> connectedAddresses;

    private int connectState = 0;

    private Timer scanTimer;
    private Timer reconnectTimer;

    private List<Integer> pendingIndexes;

    private BleDeviceManager[] deviceManagers;

    private Queue<BluetoothDevice> connectQueue;

    private boolean activeFlag;

    private BluetoothDevice pendingDevice;

    private Timer alarmTimer;

    private LostRecordData lostRecord;

    private AlarmNotifier allDeviceVolume;
    private AlarmNotifier[] alarmNotifiers;

    private boolean scanning;

    private Location lastLocation;
    private LocationManager locationManager;

    private BluetoothLeScanner leScanner;
    private Context context;
    private NotificationManager notificationManager;
    private LocationState[] deviceStates;
    private List<DeviceInfoBean> deviceList;

    private String lastAddress;
    private String lastStatus = "";
    private int alarmState;

    private final Handler handler = new ServiceHandler(this);

    private final IBinder binder = new LocalBinder();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            handleScanResult(device, rssi, bytes);
        }
    };

    private HashMap<String, BleManager<BleCallback>> managers;

    private long lastScanTime = 0L;


    private int retryCount;
    private int retryCount2;
    private int retryCount3;
    private boolean isRetrying = false;

    private boolean startFindPhone() {
        // Returns false without sounding anything while retryCount is nonzero.
        if (this.retryCount != 0) return false;
        String selectedRingtoneUri = getConnectedAccount();
        // Falls back to getRingtoneUri(1) when getConnectedAccount() gives an empty string; if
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
        int disableVolume = audio.getStreamVolume(4);
        if (Build.VERSION.SDK_INT >= 24) {
            boolean volumeChange = notificationManager.isNotificationPolicyAccessGranted();
            // On API 24 and up, the alarm starts only if notification policy access is granted or
            // the alarm stream is not muted; otherwise the method returns false and shows nothing.
            if (volumeChange || disableVolume != 0) {
                tryAcquireSlot(disableVolume, volumeChange);
                allDeviceVolume.startAlarm(selectedRingtoneUri, true, true, volumeChange, true);
                notificationManager.cancel(2131689587);
                showAlarmNotification(2131689587);
                reportFoundPhone(MyApplication.getUserId(), "WebFindPhone");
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
        tryAcquireSlot(disableVolume, true);
        allDeviceVolume.startAlarm(selectedRingtoneUri, true, true, true, true);
        notificationManager.cancel(2131689587);
        showAlarmNotification(2131689587);
        reportFoundPhone(MyApplication.getUserId(), "WebFindPhone");
        handler.removeMessages(60);
        handler.sendEmptyMessageDelayed(60, 30000);
        handler.removeMessages(306);
        handler.sendEmptyMessageDelayed(306, 6000);
        return true;
    }

    private void saveRingtoneVolume(int volumeString, boolean value) {
        // Mode 0 is MODE_PRIVATE; apply() writes asynchronously.
        SharedPreferences.Editor editor = this.context.getSharedPreferences("szeureka_bleinstall", 0).edit();
        editor.putInt("ringtonevolume", volumeString);
        editor.putBoolean("ringtonevolumeFlag", value);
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
        session.setFirmwareVersion("request update battery status");
        session.setStatus(deviceIndex);
        session.setErrorCode(level);
        session.setToken(getFirmwareVersion(deviceManagers[index].getAddress()));
        session.setDeviceAddress(deviceManagers[index].getAddress());
        EventBus.c().a(session);
    }

    private String getCountryCode() {
        // Returns an empty string for a locale that has no country.
        return Locale.getDefault().getCountry();
    }

    @Override
    public void g(Intent intent, int flags, int startId) {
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
    public void e(Intent intent, int flags, int startId) {
        // Counts the kill before the delayed work is scheduled.
        countServiceKill(lastAddress);
        serviceDisposable = c.a.a_2.a(3L, TimeUnit.SECONDS).a((c.a.d.a_2) () -> {
            AbsWorkService.a();

        }).a((c.a.d.d_2<Long>) tick -> {
        });
    }

    /**
     * A null address does nothing. Slot cleanup runs only for a valid slot, but the address is
     * still removed from connectedAddresses, managers, settings and reminders.
     */
    private void removeDevice(String temp) {
        if (temp == null)
            return;
        removeDevice2(temp);
        int index = getDeviceIndexByMac(temp);
        if(index<getDeviceCount() && index>=0){
            cleanupDevice(index);
            resetDevice(index);
            deviceManagers[index].resetState();
            // delayed separation alarm of this device
            handler.removeMessages(index + 72);
        }
        connectedAddresses.remove(temp);

        BleManager<BleCallback> manager = this.managers.get(temp);
        if(manager != null) {
            // Closed before its map entry is removed, so the open connection is still reachable
            // when it is released.
            manager.close("user delete, deleteDevice");
        }

        this.managers.remove(temp);
        // If the connection in progress belongs to the removed device, the connecting state is
        // cleared so another device can start connecting.
        if(temp.equals(this.connectingAddress)) {
            this.connectingAddress = null;
            this.activeFlag = false;
            MyApplication.getInstance().reset();
        }
        this.removeDeviceSettings(temp);

        ReminderStore store = new ReminderStore(context, temp);
        store.delete(temp);
    }

    public int getDeviceStatus2(int deviceIndex) {
        if(deviceIndex<getDeviceCount() && deviceIndex>=0){
            // Secondary enabled is checked first and wins over secondary active. An out-of-range
            // index gives 0.
            if(this.isSecondaryEnabled(deviceIndex)) {
                return 1;
            }

            if(this.isSecondaryActive(deviceIndex)) {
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
        MarkerOptions marker_options = new MarkerOptions();
        String local_info = "";

        switch (getConnectState(address)) {
            case 2:
                // States 2 and 9 are hidden when the display state is 1.
                if (deviceManagers[deviceIndex].getDisplayState() == 1) {
                    return null;
                }
                LocationRecord locationRecord2 = deviceManagers[deviceIndex].getLocation();
                if (locationRecord2 == null || locationRecord2.getLatitude() == null || locationRecord2.getLongitude() == null
                        || locationRecord2.getLatitude() == 0.0d || locationRecord2.getLongitude() == 0.0d
                        || locationRecord2.getLatitude() == 0.0d || locationRecord2.getLongitude() == 0.0d) {
                    return null;
                }
                marker_options.a(true);
                marker_options.c(deviceManagers[deviceIndex].getName());
                local_info = getResources().getString(2131689946).toLowerCase() + " " + deviceManagers[deviceIndex].getLocationText();
                marker_options.b(TextUtils.isEmpty(deviceManagers[deviceIndex].getLocationText()) ? "" : local_info);
                marker_options.position(new LatLng(locationRecord2.getLatitude(), locationRecord2.getLongitude()));
                marker_options.icon(BitmapDescriptorFactory.fromResource(getIconResource(2, deviceManagers[deviceIndex].getModel())));
                marker_options.a(0.5F, 0.5F);
                String pos_disc = deviceManagers[deviceIndex].getName() + " localorbit disconnected:  " + deviceManagers[deviceIndex].getConnState();
                String loc_info = deviceManagers[deviceIndex].getName() + " localorbit locationInfo: " + locationRecord2.toString();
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
                marker_options.a(false);
                marker_options.c(deviceManagers[deviceIndex].getName());
                local_info = getResources().getString(2131689995).toLowerCase() + " ";
                marker_options.b(this.lostRecord != null && this.lostRecord.getLocationName() != null
                        && !"".equals(this.lostRecord.getLocationName()) ? local_info + this.lostRecord.getLocationName() : "");
                // State 4 places the marker at the phone's last location, not at a location stored
                // for the device.
                marker_options.position(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()));
                marker_options.icon(BitmapDescriptorFactory.fromResource(2131165654));
                marker_options.a(0.5F, 0.0F);
                String pos_conn = deviceManagers[deviceIndex].getName() + " localorbit connected:  " + deviceManagers[deviceIndex].getConnState();
                break;
            case 7:
                int j_7 = indexOfDevice(address);
                if (j_7 < 0) {
                    return null;
                }
                LocationRecord marklost_loc = deviceList.get(j_7).getLastLocation();
                if (marklost_loc == null
                        || marklost_loc.getLatitude() == null
                        || marklost_loc.getLongitude() == null
                        || marklost_loc.getLatitude() == 0.0d
                        || marklost_loc.getLongitude() == 0.0d || marklost_loc.getLatitude() == 0.0d || marklost_loc.getLongitude() == 0.0d) {
                    return null;
                }
                marker_options.a(true);
                marker_options.c(deviceManagers[deviceIndex].getName());
                local_info = getResources().getString(2131689946).toLowerCase() + " " + deviceManagers[deviceIndex].getLocationText();
                marker_options.b(TextUtils.isEmpty(deviceManagers[deviceIndex].getLocationText()) ? "" : local_info);
                marker_options.position(new LatLng(marklost_loc.getLatitude(), marklost_loc.getLongitude()));
                marker_options.icon(BitmapDescriptorFactory.fromResource(getIconResource(7, deviceManagers[deviceIndex].getModel())));
                marker_options.a(0.5F, 0.5F);
                break;
            case 8:
                int j_8 = indexOfDevice(address);
                if (j_8 < 0) {
                    return null;
                }
                LocationRecord claim_loc = deviceList.get(j_8).getClaimLocation();
                if (claim_loc == null
                        || claim_loc.getLatitude() == null
                        || claim_loc.getLongitude() == null
                        || claim_loc.getLatitude() == 0.0d
                        || claim_loc.getLongitude() == 0.0d
                        || claim_loc.getLatitude() == 0.0d
                        || claim_loc.getLongitude() == 0.0d) {
                    return null;
                }
                marker_options.a(true);
                marker_options.c(deviceManagers[deviceIndex].getName());
                local_info = getResources().getString(2131690485) + " " + claim_loc.getDescription();
                // Unlike states 2 and 7, this text is set even when the description is empty.
                marker_options.b(local_info);
                marker_options.position(new LatLng(claim_loc.getLatitude(), claim_loc.getLongitude()));
                marker_options.icon(BitmapDescriptorFactory.fromResource(getIconResource(8, deviceManagers[deviceIndex].getModel())));
                marker_options.a(0.5F, 0.5F);
                break;
            case 9:
                if (deviceManagers[deviceIndex].getDisplayState() == 1) {
                    return null;
                }
                int j_9 = indexOfDevice(address);
                if (j_9 < 0) {
                    return null;
                }
                LocationRecord net_loc = deviceList.get(j_9).getNetLocation();
                if (net_loc == null
                        || net_loc.getLatitude() == null
                        || net_loc.getLongitude() == null
                        || net_loc.getLatitude() == 0.0d
                        || net_loc.getLongitude() == 0.0d
                        || net_loc.getLatitude() == 0.0d
                        || net_loc.getLongitude() == 0.0d) {
                    return null;
                }
                String pos_status = deviceManagers[deviceIndex].getName() + " netorbit getConnectState 7:  " + deviceManagers[deviceIndex].getConnState();
                String net_info = deviceManagers[deviceIndex].getName() + " netorbit locationInfo: " + net_loc.toString();
                marker_options.a(true);
                marker_options.c(deviceManagers[deviceIndex].getName());
                local_info = getResources().getString(2131689660) + " " + deviceList.get(j_9).getPhoneName();
                marker_options.b(local_info);
                marker_options.position(new LatLng(net_loc.getLatitude(), net_loc.getLongitude()));
                marker_options.icon(BitmapDescriptorFactory.fromResource(getIconResource(2, deviceManagers[deviceIndex].getModel())));
                marker_options.a(0.5F, 0.5F);
                break;
            default:
                return null;
        }
        return marker_options;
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

        AppPrefs.clearDevice(context, address);
    }

    private void resetDeviceState(int index, int state) {
        deviceManagers[index].setState(state);
        deviceManagers[index].setReconnectTime(0L);
        // The previous state is kept only on a change to 4; the reconnect time is always cleared.
        if(state != 4){
            deviceManagers[index].setLastState(0);
        }
    }

    private void setDeviceFlag2(int deviceIndex, boolean option) {
        deviceManagers[deviceIndex].setAutoConnect(option);
    }

    public void setDeviceOption(int deviceIndex, boolean option) {
        // An out-of-range index is ignored.
        if(deviceIndex<getDeviceCount() && deviceIndex>=0){
            deviceManagers[deviceIndex].setReconnecting(option);
        }
    }

    private void uploadDeviceReport(String deviceState, String deviceToken) {
        AccountBean accountBean = new AccountBean();
        accountBean.setState(deviceState);
        accountBean.setToken(deviceToken);
        accountBean.setUserName(MyApplication.getUserName());
        accountBean.setUserId(MyApplication.getUserId());
        accountBean.setDeviceName(MyApplication.getDeviceName());
        // The client is initialised before every request made from this class.
        ApiClient.init();
        ApiClient.getService().uploadReport(accountBean).a(closeGattCallback(deviceToken));
    }

    public int reportDfuError(String fwVersion, String chipType) {
        // For example, fwVersion "1.0" and chipType "AA" give "api/dfuerror/1.0?mac=AA".
        String path = "api/dfuerror/" + fwVersion + "?mac=" + chipType;
        ApiClient.init();
        ApiClient.getService().get(path).a(createNoopCallback());
        // Always 0; the outcome of the request is not reflected here.
        return 0;
    }

    /**
     * The pending device always gets 10. Other devices get their retry count when it is positive,
     * else 5; for example, a count of 3 gives 3 and a count of 0 gives 5.
     */
    private int getAlarmDelay(int index) {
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
        int ret_state = -1;
        int j = -1;
        int deviceCount = 0;
        j = getDeviceIndexByMac(address);
        deviceCount = getDeviceCount();
        if (j >= 0 && j < deviceCount) {
            if (deviceManagers[j].getConnState() == 4) {
                ret_state = 4;
                String msg_getconnect_state = deviceManagers[j].getName() + "  getConnectState 1: STATE_CONNECTED";
                return ret_state;
            }
        } else {
            return 0;
        }

        int pos_index = -1;
        pos_index = indexOfDevice(address);
        if (pos_index < 0) {
            // j is known to be in range here, because every out-of-range j returned 0 above.
            ret_state = deviceManagers[j].getConnState();
            String msg_getconnect_state = deviceManagers[j].getName() + "  getConnectState 2: not net " + deviceManagers[j].getConnState();
            return ret_state;
        }
        DeviceInfoBean deviceInfoBean = deviceList.get(pos_index);
        LocationRecord claim_loc = deviceInfoBean.getClaimLocation();
        if (claim_loc != null
                && claim_loc.getLatitude() != null
                && claim_loc.getLatitude() != 0.0d
                && claim_loc.getLongitude() != null
                && claim_loc.getLongitude() != 0.0d) {
            ret_state = 8;
            String msg_getconnect_state = deviceManagers[j].getName() + " getConnectState 3: net STATE_MARKCLAIM";
        } else if ("lost".equals(deviceInfoBean.getStatus())) {
            ret_state = 7;
            String msg_getconnect_state = deviceManagers[j].getName() + " getConnectState 4: net STATE_MARKLOST";
        } else if ("normal".equals(deviceInfoBean.getStatus()) && deviceInfoBean.isOnline()) {
            ret_state = 9;
            String msg_getconnect_state = deviceManagers[j].getName() + " getConnectState 5: net STATE_NETCONNECTED";
        } else {
            ret_state = 2;
            String msg_getconnect_state = deviceManagers[j].getName() + " getConnectState 6: net STATE_DISCONNECTED";
        }

        return ret_state;
    }

    public boolean setDisconnectNotification(int index, boolean flag) {
        if(index<getDeviceCount() && index>=0){
            String msg3  = "setRtrivrDisconNotification: " + flag;

            DeviceSettingsRecord settings = deviceManagers[index].getRecord();

            BleManager<BleCallback> bleManager = null;

            // Bit 128 is set only when the caller asks for it and both the notification setting
            // and the disconnection setting are on. Otherwise 0 is sent, which clears the flags.
            boolean sFlag = flag && settings.isRtrivrNotification() && settings.isCubeMobileDisconnection();

            int flag2 = sFlag ? 128 : 0;
            String address = deviceManagers[index].getAddress();

            bleManager = managers.get(address);
            if(bleManager != null) {
                return bleManager.setFlags(flag2);
            }
        }

        // Also returned when no manager exists for the address.
        return false;
    }

    private void showLowBatteryNotification(int index) {
        String model = deviceManagers[index].getModel();
        // Only model "Dia_003" gets this notification.
        if (!"Dia_003".equals(model)) {
            return;
        }
        String address = deviceManagers[index].getAddress();
        Long notifyTimestamp = 0L;
        notifyTimestamp = PrefsHelper.getNotifyTime(context, address);

        // notify at most once every twelve hours
        long seconds = AppPrefs.currentSeconds() - notifyTimestamp;
        if (seconds < 12 * 60 * 60) {
            return;
        }
        // The timestamp is saved before the count checks below, so the twelve-hour window restarts
        // even when those checks then suppress the notification.
        PrefsHelper.saveNotifyTime(context, address, AppPrefs.currentSeconds());

        int shouldNotify;
        shouldNotify = deviceManagers[index].getNotifyCount();

        // Shown only while the notify count is in 0..2 and no alarm has been counted.
        if (shouldNotify > 2 || shouldNotify <= -1 || deviceManagers[index].getAlarmCount() != 0) {
            return;
        }
        deviceManagers[index].noopFlagSetter2(true);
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

        NotificationHelper mNotificationHelper = new NotificationHelper(context, "" + 2131690058, getResources().getString(2131690060));
        mNotificationHelper.setContent(2131689548, content, 2);

        Intent i = new Intent();
        i.setClass(this, GoogleMapActivity.class);
        i.putExtra("devAddress", deviceManagers[index]);
        // All notifications built here use request code 0 with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent and the extras of the latest call replace those of any earlier one.
        PendingIntent contents = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationHelper.getBuilder().setContentIntent(contents)
                .setSmallIcon(2131165710).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515));

        mNotificationHelper.show(smallIcon);
    }

    private void tryConnectDevice(int index, BluetoothDevice cachedBluetoothDevice) {
        BleManager<BleCallback> bleManager = this.managers.get(cachedBluetoothDevice.getAddress());

        if (bleManager != null && !this.isBusy()) {
            String msg = "old device is not null " + cachedBluetoothDevice.getAddress();
            long currentSeconds = System.currentTimeMillis() / 1000L;
            long diff = currentSeconds - this.deviceManagers[index].getConnectTime();
            // drop a connection attempt that has been pending for 120 seconds or more
            if (this.deviceManagers[index].getConnectTime() != 0L && currentSeconds > this.deviceManagers[index].getConnectTime() &&
                    diff >= 120L) {
                this.closeGatt(cachedBluetoothDevice.getAddress());
                this.connectedAddresses.remove(cachedBluetoothDevice.getAddress());
                return;
            }
        }

        // A new manager is created only when none exists for the address, the device is not
        // bonded, and it was last seen more than 10 s ago.
        if (bleManager == null && !this.deviceManagers[index].isBonded() &&
                System.currentTimeMillis() / 1000L - this.deviceManagers[index].getLastSeenSeconds() > 10L) {
            bleManager = this.createBleManager(cachedBluetoothDevice, false);
            bleManager.setGattCallbacks(this);
            boolean connected = bleManager.connect(cachedBluetoothDevice);
            if (connected) {
                // The manager is kept only when connect() returns true; otherwise it is dropped
                // and the bookkeeping below is left untouched.
                this.managers.put(cachedBluetoothDevice.getAddress(), bleManager);
                this.deviceManagers[index].setConnectTime(AppPrefs.currentSeconds());
                this.deviceManagers[index].setLastSeenSeconds(0L);
                this.deviceManagers[index].setManualReconnectCount(0);
                this.deviceManagers[index].setAutoConnect(true);
                this.deviceManagers[index].recordManualReconnect();

                // getAlarmDelay() returns this retry count while it is positive.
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
        int getConnectState = 0;
        // Read before onDisconnected() so that the value posted by postBatteryStatusUpdate
        // afterwards is the one from before the disconnect.
        batteryLevel = this.deviceManagers[index].getNotifyCount();
        this.deviceManagers[index].onDisconnected();
        getConnectState = this.getDeviceStatus(index);
        boolean sFlag = this.isGattError(status);

        if(sFlag) {
            this.deviceManagers[index].increaseErrorCount();
        }
        this.setDeviceLocked(index, false);
        this.deviceStates[index].reset();
        this.deviceManagers[index].setStateCode(-1);
        this.resetConnection(index);

        // Alarm, reconnect and battery handling run only when getDeviceStatus() reports 4. Any
        // other status only refreshes the device.
        if (getConnectState == 4) {
            // No separation alarm while the secondary mode is enabled, while connected to a safe
            // Wi-Fi, or while inside a safe zone.
            if (!this.isSecondaryEnabled(index) && !this.isConnectedToSafeWifi(index) && !this.isInSafeZone(index)) {
                if (this.deviceManagers[index].isAlarmEnabled() && this.deviceManagers[index].getSignalStrength() > 0) {
                    //alarm interval time, in seconds
                    int i = this.deviceManagers[index].getSignalStrength() * 1000;
                    handler.sendEmptyMessageDelayed(index + 72, i);
                } else {
                    this.handleAlarmMode(index, AlarmNotifier.MODE_SINGLE);
                }
            }

            if (this.canReconnect()) {
                this.setupDevice(index);
            } else {
                this.deviceManagers[index].setScanning(true);
                this.deviceManagers[index].setPaired(false);
            }

            this.startProbeIfNeeded();
            this.postBatteryStatusUpdate(index, batteryLevel);
        }

        this.notifyDeviceChanged(index);
    }

    private void broadcastFcmInfo(int index, String addr) {
        BleSession session = new BleSession();
        session.setFirmwareVersion("result broadcast fcm info");
        session.setDeviceAddress(addr);
        session.setConnState(this.deviceManagers[index]);
        EventBus.c().a(session);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackgroundMessageEvent(LocationInfo messageEvent) {
        String msg = messageEvent.getMessage();
        if (msg == null) {
            return;
        }
        if (msg.equals("request location success")) {
            // Saved first so that the upload that follows includes the new location.
            saveLocation(messageEvent.getData());
            uploadLostLocations();
            BleDevice mEvent = new BleDevice("");
            mEvent.setMessage("request report found device");
            EventBus.c().a(mEvent);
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

}
