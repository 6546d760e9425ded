package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.StartFlashActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.BleDeviceParser;
import com.valrolio.rtrivr2.domain.DeviceProfile;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.LabeledCount;
import com.valrolio.rtrivr2.util.bean.LocationRecord;
import com.valrolio.rtrivr2.util.bean.UserInfo;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

public class BleProfileService extends AbsWorkService implements BleCallback {

    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }

    private final Handler handler = new ServiceHandler(this);
    private boolean initialized = false;
    private BluetoothDevice pendingDevice;
    private final IBinder binder = new LocalBinder();
    private UserMode userMode = UserMode.USER_IDLE;
    private LocationManager locationManager;
    private String connectingAddress;
    private int pendingCount;
    private final Object lock = new Object();
    private long lastTimestamp = 0L;

    private final Queue<String> messageQueue = new LinkedList<String>();
    private long lastReportTime = 0L;

    private BluetoothLeScanner bluetoothLeScanner;
    private LeScanCallback leScanCallback;
    private Map<String, String> addressToName;
    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> cachedListMap;
    private String lastAddress;
    private UserInfo userInfo;
    private List<DeviceInfoBean> deviceList;
    private Context context;
    private Timer timer;

    private int lastConnectionState;
    private int scanCounter;
    private BleDeviceManager[] deviceManagers;
    private DeviceProfile currentProfile;
    private DeviceProfile[] deviceProfiles;
    /**
     * Filled together with disconnectQueue, in the same order, by collectConnectableDevices.
     */
    private List<String> connectedAddresses;
    private Queue<BluetoothDevice> disconnectQueue;
    /**
     * Keyed by device address. deviceManagers is indexed by slot, so most callbacks map an address
     * to a slot before using both.
     */
    private HashMap<String, BleManager<BleCallback>> managers;

    /**
     * Runs only while the slot's connection is active and the identifier is found in deviceList.
     * Nothing is sent or saved unless the location chosen by alert type (0 last, 1 lost, 2 claim)
     * has a position date. Any other alert type leaves location null and skips everything.
     */
    private void updateGcmInfo(int index, String identifier) {
        String update = "MSG_UPDATE_GCMINFO:  updateGCMInfo2 " + identifier;
        int count = indexOfDevice(identifier);
        String message = "MSG_UPDATE_GCMINFO:  updateGCMInfo2 " + count;
        if (deviceManagers[index].isConnectionActive()) {

            if (deviceList != null && count >= 0 && deviceList.size() > count && deviceList.get(count) != null) {

                DeviceInfoBean deviceInfoBean = deviceList.get(count);
                LabeledCount saveddeviceinfoBean = loadDeviceInfo(index);
                int savedAlertStatus = saveddeviceinfoBean.getCount();
                boolean savedAlertConnect = saveddeviceinfoBean.isEnabled();
                int type = deviceManagers[index].getAlertType();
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
                    String MSG_STR_Separated = getResources().getString(R.string.MSG_STR_Separated).replace("Rtrivr", deviceManagers[index].getDisplayName());
                    String MSG_ATTENTION_ONCE_FOUND = getResources().getString(R.string.MSG_ATTENTION_ONCE_FOUND).replace("Rtrivr", deviceManagers[index].getDisplayName());
                    if (isConnected){
                        deviceManagers[index].setAlertFlag(1);
                    }else{
                        deviceManagers[index].setAlertFlag(0);
                    }
                    String tempString;
                    switch (type){
                        case 0:
                            switch (savedAlertStatus){
                                case 0:
                                    tempString = "MSG_UPDATE_GCMINFO: a  " + deviceManagers[index].getDisplayName();
                                    // broadcastFcmInfo fires only when the connected flag differs
                                    // from the one saved by the previous call. Repeated calls with
                                    // an unchanged connection send nothing.
                                    if (savedAlertConnect != isConnected){
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 1:
                                    tempString = "MSG_UPDATE_GCMINFO sendGCMBroadcast: q  " + deviceManagers[index].getDisplayName();
                                    if (deviceManagers[index].getAlertStatus()==4){
                                        tempString = getResources().getString(R.string.MSG_LOWBATTERY).replace("%@",deviceManagers[index].getDisplayName());
                                        sendGcmBroadcast(index, deviceInfoBean.getMac(), tempString);
                                    }else{
                                        // Type 0 took location from getLastLocation and passed the
                                        // null check, so this address lookup has a non-null
                                        // record. A null address becomes an empty string.
                                        tempString = MSG_ATTENTION_ONCE_FOUND.replace("%@", nullToEmpty(deviceInfoBean.getLastLocation().getAddress()));
                                        sendGcmBroadcast(index, deviceInfoBean.getMac(), tempString);
                                    }
                                    tempString = "MSG_UPDATE_GCMINFO: b  " + deviceInfoBean.getLastLocation().getAddress();
                                    break;
                                case 2:
                                    tempString = "MSG_UPDATE_GCMINFO: c  " + deviceManagers[index].getDisplayName();
                                    if (savedAlertConnect != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (savedAlertStatus){
                                case 0:
                                    tempString = "MSG_UPDATE_GCMINFO sendGCMBroadcast: w  " + deviceManagers[index].getDisplayName();
                                    sendGcmBroadcast(index, deviceInfoBean.getMac(), MSG_STR_Separated);
                                    if (deviceManagers[index].getAlertStatus()==4){
                                        // The low-battery text goes out one second later as
                                        // message 51, with arg1 as the slot and arg2 as the
                                        // deviceList index. This puts it after the separated
                                        // message sent just above.
                                        Message message22 = Message.obtain();
                                        message22.what = 51;
                                        message22.arg1 = index;
                                        message22.arg2 = count;
                                        String tempName = getResources().getString(R.string.MSG_LOWBATTERY).replace("%@",deviceManagers[index].getDisplayName());
                                        message22.obj = tempName;
                                        handler.sendMessageDelayed(message22, 1000L);
                                    }else{
                                        if (savedAlertConnect != isConnected) {
                                            broadcastFcmInfo(index, deviceInfoBean.getMac());
                                        }
                                    }
                                    tempString = "MSG_UPDATE_GCMINFO: d  " + deviceManagers[index].getDisplayName();
                                    break;
                                case 1:
                                    tempString = "MSG_UPDATE_GCMINFO: e  " + deviceManagers[index].getDisplayName();
                                    if (savedAlertConnect != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 2:
                                    tempString = "MSG_UPDATE_GCMINFO sendGCMBroadcast: f  " + deviceManagers[index].getDisplayName();
                                    sendGcmBroadcast(index, deviceInfoBean.getMac(), MSG_STR_Separated);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (savedAlertStatus){
                                case 0:
                                    tempString = "MSG_UPDATE_GCMINFO sendGCMBroadcast: g  " + deviceManagers[index].getDisplayName();
                                    if(deviceInfoBean != null && deviceInfoBean.getClaimLocation() != null && deviceInfoBean.getClaimLocation().getAddress() != null) {
                                        tempString = MSG_ATTENTION_ONCE_FOUND.replace("%@", nullToEmpty(deviceInfoBean.getClaimLocation().getAddress()));
                                        sendGcmBroadcast(index, deviceInfoBean.getMac(), tempString);
                                    }
                                    if (savedAlertConnect != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 1:
                                    tempString = "MSG_UPDATE_GCMINFO sendGCMBroadcast: h  " + deviceManagers[index].getDisplayName();
                                    if(deviceInfoBean != null && deviceInfoBean.getClaimLocation() != null && deviceInfoBean.getClaimLocation().getAddress() != null) {
                                        tempString = MSG_ATTENTION_ONCE_FOUND.replace("%@", nullToEmpty(deviceInfoBean.getClaimLocation().getAddress()));
                                        sendGcmBroadcast(index, deviceInfoBean.getMac(), tempString);
                                    }
                                    if (savedAlertConnect != isConnected) {
                                        broadcastFcmInfo(index, deviceInfoBean.getMac());
                                    }
                                    break;
                                case 2:
                                    tempString = "MSG_UPDATE_GCMINFO: i  " + deviceManagers[index].getDisplayName();
                                    if (savedAlertConnect != isConnected) {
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
                    if(deviceManagers[index].getAlertStatus()==4){
                        updateLinkStatus(index,true);
                        type = 0;
                    }
                    // The stored count becomes the previous alert type on the next call, so each
                    // case above reacts to a change from the saved type to the current one.
                    // Example: saved 0 with current type 1 sends the separated message once, then
                    // saves 1. The next call with type 1 falls into case 1/1, which only
                    // broadcasts if the connected flag changed.
                    saveddeviceinfoBean.setCount(type);
                    saveddeviceinfoBean.setLabel(location.getPositionDate());
                    saveddeviceinfoBean.setEnabled(isConnected);
                    saveDeviceInfo(index,saveddeviceinfoBean);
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
     * Replaces the cached list for this label with the one stored under label + "MAC".
     */
    private void reloadMacList(final String label) {
        List<String> items = PrefsHelper.loadStringList(context, label + "MAC");
        addressToGroups.remove(label);
        addressToGroups.put(label, items);
    }

    /**
     * Returns -2 for a null or empty address, 0 when alwaysValid accepts it, else -3.
     */
    private int checkAddress(String address) {
        if (address == null || "".equals(address)) return -2;
        return alwaysValid(address) ? 0 : -3;
    }


    /**
     * Does nothing when no manager is registered for the slot's address. The chip type decides
     * whether notifications are toggled or the disconnect alert is written from the slot's
     * settings.
     */
    private void refreshManagerState(int index) {
        String mac = deviceManagers[index].getAddress();
        BleManager<BleCallback> managerByMac = managers.get(mac);
        if (managerByMac == null) return;
        for (int i = 0; i < 5; i++) {
            if ("NORDIC".equals(managerByMac.getChipType())) {
                setDisconnectNotification(index, true);
                setConnectionNotification(index, false);
            } else if ("DIALOG".equals(managerByMac.getChipType())) {
                DeviceSettingsRecord info = deviceManagers[index].getRecord();
                managerByMac.setDisconnectAlert(info.isRtrivrNotification()&&info.isCubeMobileDisconnection(),false);
            }

        }
    }

    /**
     * A device whose slot index is not below getDeviceCount() has no slot. Its manager is released
     * and the read is ignored.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BleManager<BleCallback> managerByMac = managers.get(gatt.getDevice().getAddress());
        int index = getDeviceIndex(gatt.getDevice());
        if(index >= getDeviceCount()){
            if (managerByMac!=null){
                managerByMac.release("no exit device, remove");
            }
            return;
        }

        if ("DIALOG".equals(managerByMac.getChipType())){
            if(characteristic.getUuid().equals(BleConstants.modelNumberUuid)){
                String hex = BleDeviceParser.bytesToHex(characteristic.getValue());
                String model = BleDeviceParser.hexToBytes(hex).toLowerCase();
                deviceManagers[index].setStatusText(model);
            }
            // The manufacturer-name string picks the stored device type. Only a change of type
            // posts the session event, with the slot index as status, and schedules a rename 100
            // ms later. Repeated reads of the same name do nothing.
            if(characteristic.getUuid().equals(BleConstants.manufacturerNameUuid)) {
                String hex = BleDeviceParser.bytesToHex(characteristic.getValue());
                String model = BleDeviceParser.hexToBytes(hex).toLowerCase();
                String temp = deviceManagers[index].getDeviceType();
                String message2 = "onCharacteristicRead new: " + model;
                String message3 = "onCharacteristicRead old: " + deviceManagers[index].getDeviceType();
                if (model.equalsIgnoreCase("Dialog Semi")||model.equalsIgnoreCase("Dia_001")) {
                    if (!temp.equals("Dia_001")) {
                        deviceManagers[index].setDeviceType("Dia_001");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE".equals(deviceManagers[index].getDisplayName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE");
                                }
                            }, 100);
                        }
                    }
                } else if (model.equalsIgnoreCase("CUBE2")){
                    if (!temp.equals("Dia_002")) {
                        deviceManagers[index].setDeviceType("Dia_002");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Pro".equals(deviceManagers[index].getDisplayName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE Pro");
                                }
                            }, 100);
                        }
                    }
                } else if (model.equalsIgnoreCase("Shadow")) {
                    if (!temp.equals("Dia_003")) {
                        deviceManagers[index].setDeviceType("Dia_003");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Shadow".equals(deviceManagers[index].getDisplayName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "CUBE Shadow");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("585 rtrivr2")) {
                    if (!temp.equals("585 rtrivr2")) {
                        deviceManagers[index].setDeviceType("585 rtrivr2");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        String tempName = deviceManagers[index].getDisplayName();
                        // For this model and the next, a rename happens only when the display name
                        // is null or empty. A name the user already set is kept.
                        if (!"".equals(tempName) && tempName!= null){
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
                    if (!temp.equals("Da580 bga")) {
                        deviceManagers[index].setDeviceType("Da580 bga");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        String tempName = deviceManagers[index].getDisplayName();
                        if (!"".equals(tempName) && tempName!= null){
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
                    if (!temp.equals("R651-531")) {
                        deviceManagers[index].setDeviceType("R651-531");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"R531".equals(deviceManagers[index].getDisplayName())) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    renameDevice(index, "R531");
                                }
                            }, 100);
                        }
                    }
                }else if (model.equalsIgnoreCase("cube pro-531")) {
                    if (!temp.equals("cube pro-531")) {
                        deviceManagers[index].setDeviceType("cube pro-531");
                        BleSession sessionEvent = new BleSession();
                        sessionEvent.setFirmwareVersion("request change net device type");
                        sessionEvent.setStatus(index);
                        EventBus.getDefault().post(sessionEvent);
                        if (!"CUBE Pro".equals(deviceManagers[index].getDisplayName())) {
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
            // The firmware revision is stored through setScanState and compared with the version
            // known for this device type. -1 means no known version, so no flag is set.
            if(characteristic.getUuid().equals(BleConstants.firmwareRevisionUuid)){
                int oldVersion = parseFirmwareVersion(characteristic.getValue());
                deviceManagers[index].setScanState(oldVersion);
                int srcVersion = MyApplication.getVersionByDialog(deviceManagers[index].getDeviceType());
                String temp = "DFU broadcast dfu update oldVersion: " + oldVersion;
                String temp1 = "DFU broadcast dfu update srcVersion: " + srcVersion;

                AppPrefs.getDfuError(context, gatt.getDevice().getAddress());
                if(oldVersion<srcVersion&&srcVersion!=-1){
                    setDeviceFlag(index, true);
                }
                if (!deviceManagers[index].isInRange()&&("Dia_001".equals(deviceManagers[index].getDeviceType()) || "Dialog Semi".equals(deviceManagers[index].getDeviceType()))) {
                    // The alert setting is written once per slot, then isInRange blocks further
                    // writes from this path. The cast keeps only the low 8 bits, so values above
                    // 127 go negative (200 becomes -56).
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                } else if (!deviceManagers[index].isInRange() && "Dia_002".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "Dia_003".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "585 rtrivr2".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "Da580 bga".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "Da-R651-580".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "R651-531".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }else if (!deviceManagers[index].isInRange() && "cube pro-531".equals(deviceManagers[index].getDeviceType())) {
                    managerByMac.writeAlertSetting((byte) (deviceManagers[index].getSignalStrength()));
                    deviceManagers[index].setInRange(true);
                }
                // State 0 continues the add-new-device flow. The slot index travels in the event's
                // mtu field and the request text in its address field.
                if(deviceManagers[index].getState() == 0){
                    BleSession sessionEvent = new BleSession();
                    sessionEvent.setFirmwareVersion("com.shenzhen.android.rtrivr2.addnewdevice_discoveryservices");
                    EventBus.getDefault().post(sessionEvent);
                    BleDevice event = new BleDevice("");
                    event.setMtu(index);
                    event.setAddress("request new net mac");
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
        int cnt = 0;
        synchronized (lock) {

            for (int i = 0; i < getDeviceCount(); i++) {
                if (deviceManagers[i].isConnectionActive()) {
                    int v = indexOfDevice(deviceManagers[i].getAddress());
                    if (v < 0) {
                        cnt++;
                        deviceManagers[i].setAlertFlag(0);
                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Any earlier foreground notification is removed first. When the background-run preference is
     * off, the method returns with the service out of the foreground and inForeground unchanged.
     */
    public void showForegroundNotification() {
        String channel_description = getResources().getString(R.string.channel_description);
        String txtTitle =  getResources().getString(R.string.notification_discoveryServices);
        stopForeground(true);
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        final int nid = R.drawable.logo;
        mNotificationManager.cancel(nid);
        if(!AppPrefs.isRunInBackground(context)){
            return;
        }
        NotificationHelper mNotificationHelper = new NotificationHelper(context,String.valueOf(R.drawable.logo),channel_description);
        mNotificationHelper.buildSilentNotification(R.string.app_name, txtTitle, 2);
        mNotificationHelper.getBuilder()
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("")
                .setContentText(txtTitle)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo));

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(this, StartFlashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotificationHelper.getBuilder().setContentIntent(contentIntent);

        // R.drawable.logo serves as the notification id, matching the id cancelled above, so a
        // repeat call replaces rather than duplicates.
        startForeground(R.drawable.logo, mNotificationHelper.getBuilder().build());
        MyApplication.inForeground = true;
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
                    && deviceManagers[i].isAvailable()) {
                connectedAddresses.add(deviceManagers[i].getAddress());
                disconnectQueue.add(deviceManagers[i].getDevice());
            }
        }

        return !disconnectQueue.isEmpty();
    }

    /**
     * The request is queued asynchronously, so the return value is always 0 and says nothing about
     * the outcome. pendingCount is sent as reConnect.
     */
    public int reportAddCube(String action, String mac) {//report add new cube
        String resource = "api/AddCubeAction?" +
                "&AddCubeAction=" + action +
                "&reConnect=" + pendingCount;
        resource += "&GPS=" + isLocationAvailable();
        resource += "&locationPermission=" + hasPermissions();
        resource += "&mac=" + mac;

        ApiClient.init();
        ApiClient.getInstance().request(resource).enqueue(addCubeCallback());
        return 0;
    }

    private void recordEmailReport(final String key) {
        List<String> data;
        data = PrefsHelper.loadStringList(context,key+"EMAIL");
        cachedListMap.remove(key);
        cachedListMap.put(key,data);
        // Keeps the list at most 15 entries by dropping the oldest one before adding. Example: 15
        // stored, 1 removed, 1 added, still 15. The first element is taken as the oldest because
        // entries are only appended.
        if (data.size()>= 15){
            String tem = data.get(0);
            PrefsHelper.removeStringItem(context, key+"EMAIL", tem);
            data.remove(tem);
        }
        String value = AppPrefs.currentIsoTimestamp();
        data.add(value);
        cachedListMap.remove(key);
        cachedListMap.put(key,data);
        PrefsHelper.saveStringList(context,key+"EMAIL",data);
        // The map and the preferences are updated before markKillAppEmail runs, so it sees the new
        // timestamp.
        markKillAppEmail(key);
    }

    /**
     * Stores the state as the slot's signal strength. Only the "DIALOG" chip type also gets it
     * written to the device. An unknown address or no registered manager stops after the local
     * update.
     */
    private void updateDeviceState(String address, int state) {
        int index =getDeviceIndexByMac(address);
        if(index >= 0 && index<=getDeviceCount()){
            deviceManagers[index].setSignalStrength(state);
            applyDeviceState(index, state);
            BleManager<BleCallback> managerByMac = managers.get(address);
            if (managerByMac == null) {
                return;
            }
            if ("NORDIC".equals(managerByMac.getChipType())) {

            } else if ("DIALOG".equals(managerByMac.getChipType())) {
                managerByMac.writeAlertSetting( (byte)(deviceManagers[index].getSignalStrength()));
            }
        }
    }

    /**
     * Gives an empty string unless the mode is USER_ID and a user id is present. It never returns
     * null.
     */
    public String getUserId() {
        if (!UserMode.USER_ID.equals(userMode)) return "";
        return (userInfo==null || userInfo.getUserId() == null) ? ("") : userInfo.getUserId();
    }

    /**
     * Returns true once 15 or more kill-app timestamps fall inside one day. Either outcome that
     * ends the window clears the stored entry, so the count starts over. Returns false when
     * nothing is cached for the key.
     */
    private boolean checkKillAppLimit(final String key) {
        List<String> stored = cachedListMap.get(key);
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
        int maxCount = stored.size();
        if (maxCount >= 15){
            String temp = "saveKillAppTimeStamp: checkEmailKillAppEmailReport "+maxCount+" max >= MAX_KILLAPP_COUNT";
            removeEmailEntry(key);
            return true;
        }else{
            String temp = "saveKillAppTimeStamp: checkEmailKillAppEmailReport "+maxCount+" max < MAX_KILLAPP_COUNT";
            return false;
        }
    }


    /**
     * An existing manager for this address is only reconnected, and the slot fields are left as
     * they are. A new manager is created only when none is registered.
     */
    private void connectDevice(int devIndex, BluetoothDevice bluetoothDevice, BleConnStateData deviceInfo) {
        BleManager<BleCallback> m = managers.get(bluetoothDevice.getAddress());
        if (m != null) {
            m.reconnect();
        } else {
            BleManager<BleCallback> bkManager=null;
            bkManager = createBleManager(bluetoothDevice,false);
            bkManager.setGattCallbacks(this);
            // The attempt time is saved under the device address before connecting, so it is
            // recorded even when connect returns false.
            PrefsHelper.saveLong(context, bluetoothDevice.getAddress(), AppPrefs.getUnixTimeSeconds());
            boolean setkey=bkManager.connect(bluetoothDevice);
            // Slot fields are bound and the manager is registered only after connect() accepts the
            // request. On refusal the address entry is dropped and pendingDevice is cleared.
            if(setkey){
                deviceManagers[devIndex].bindDevice(bluetoothDevice);
                deviceManagers[devIndex].setDeviceName(deviceInfo.getName());
                deviceManagers[devIndex].setDeviceType(deviceInfo.getHardware());
                deviceManagers[devIndex].setProductName(deviceInfo.getProductName());
                deviceManagers[devIndex].setReconnectTriggered(deviceInfo.getIsNetMac());
                deviceManagers[devIndex].setAutoConnect(true);
                deviceManagers[devIndex].setManualReconnectCount(0);
                deviceManagers[devIndex].setLastSeenSeconds(0L);
                deviceManagers[devIndex].noopFlagSetter(false);
                deviceManagers[devIndex].recordManualReconnect();
                deviceManagers[devIndex].setPairKey("Key");
                deviceManagers[devIndex].setPairStep(3);

                deviceManagers[devIndex].setConnectRetry(0);
                // The slot's signal-strength value starts from the separation alarm delay. Later
                // writes send this same value as the alert setting.
                deviceManagers[devIndex].setSignalStrength(getSeparationAlarmDelay(devIndex));
                managers.remove(bluetoothDevice.getAddress());
                managers.put(bluetoothDevice.getAddress(),bkManager);
                // Message 11 is queued 100 ms after registration, so the handler finds the manager
                // already in the map.
                handler.sendEmptyMessageDelayed(11,100L);
                pendingCount = 1;
                deviceManagers[devIndex].setConnectTime(AppPrefs.getUnixTimeSeconds());
                BleSession sessionEvent = new BleSession();
                sessionEvent.setFirmwareVersion("com.shenzhen.android.rtrivr2.addnewdevice_connecting");
                sessionEvent.setDeviceAddress(bluetoothDevice.getAddress());
                EventBus.getDefault().post(sessionEvent);

            }else{
                managers.remove(bluetoothDevice.getAddress());
                pendingDevice = null;
            }
        }
    }

}
