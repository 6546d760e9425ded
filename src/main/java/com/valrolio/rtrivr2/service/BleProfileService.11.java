package com.valrolio.rtrivr2.service;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.valrolio.rtrivr2.multiconnectprofile.BleManagerImpl;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background service that keeps BLE connections to a set of tag devices. Per-device state lives in
 * parallel arrays indexed by slot, with one BleManager per address kept in managers.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {
    private Timer alarmTimer;
    private Timer reconnectTimer;
    private Timer scanTimer;
    private BleDeviceManager[] deviceManagers;
    private com.valrolio.rtrivr2.domain.AlarmNotifier[] alarmControllers;
    private com.valrolio.rtrivr2.domain.AlarmNotifier allDeviceVolume;
    private LocationState[] deviceStates;
    private GattSession scanCallback;
    private Context context;
    private NotificationManager notificationManager;
    private List<com.valrolio.rtrivr2.util.bean.DeviceInfoBean> deviceList;
    private Map<String, List<String>> addressToGroups;
    private Map<String, String> addressToName;
    private DeviceConfig userInfo;
    private boolean addingDevice;
    private int pendingCount;
    private List<Integer> pendingIndexes;
    private boolean activeFlag;
    private String lastAddress;
    private String connectingAddress;
    private BluetoothDevice pendingDevice;
    private Queue<BluetoothDevice> connectQueue;
    private int retryCount;
    private int retryCount2;
    private boolean started2 = false;
    private UserMode userMode = UserMode.USER_IDLE;
    private long lastScanTime = 0L;
    /**
     * Upper bound on simultaneously managed devices. It is public and static, so it is shared by
     * every instance.
     */
    public static int maxConnections = 6;
    private boolean isRetrying = false;
    public static boolean serviceRunning;
    private boolean initialized = false;
    /**
     * Connection callbacks post messages here so their handling runs on the handler's thread.
     */
    private final Handler handler = new ServiceHandler(this);
    private HashMap<String, BleManager<BleCallback>> managers;

    /**
     * Decides how a rename is applied: USER_NO_ID renames locally, and USER_ID goes through the
     * server first.
     */
    enum UserMode {
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }

    public void renameDevice(int index, String newName) {
        // Out-of-range indexes are ignored silently. The same guard protects the other per-slot
        // setters.
        if (index >= getDeviceCount() || index < 0) return;
        String oldAddress = deviceManagers[index].getAddress();
        // USER_IDLE falls through both branches, so the rename is dropped.
        if (UserMode.USER_NO_ID.equals(userMode)) {
            deviceManagers[index].setName(newName);
            com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
            session.setFirmwareVersion("request save new device name");
            session.setStatus(index);
            EventBus.getDefault().post(session);
        } else if (UserMode.USER_ID.equals(userMode)) {
            int result = uploadDeviceName(index, oldAddress, newName);
            // With a user ID the name is applied locally only when the upload returns -11. Other
            // results leave the old name.
            if (result == -11) {
                deviceManagers[index].setName(newName);
                com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
                session.setFirmwareVersion("request save new device name");
                session.setStatus(index);
                EventBus.getDefault().post(session);
            }
        }
    }

    private void signIn(String email, String password, String checked) {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        account.setPhoneName(MyApplication.getBluetoothName());
        account.setPhoneIdentifier(MyApplication.getDeviceId());
        account.setLang(MyApplication.getLanguageCode());
        // The email and type are added to the query string as given, without encoding.
        String url = "api/auth/signin?autoLoginEmail=" + email + "&type=" + checked;
        ApiClient.initialize();
        ApiClient.getService().signIn(url, account).a(createLoginCallback());
    }

    public int reportFoundPhone(String tagId, String signal) {
        String url = "api/log/foudPhone?&mac=" + tagId + "&keyValue=" + signal;
        url += "&GPS=" + isGPSEnabled();
        url += "&locationPermission=" + hasPermissions();
        ApiClient.initialize();
        ApiClient.getService().get(url).a(createNoopCallback());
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
        Context ctx = context;
        if (!com.valrolio.rtrivr2.util.NetworkUtil.isNetworkAvailable(ctx)) return -1;
        // Returns -1 without network, -200 when not logged in, and 0 once the request is queued.
        // The result of the request itself is not reported.
        if (checkLoginStatus() != 0) return -200;
        Context ctx2 = context;
        // The auto-login counter is reset on every successful precondition check, before the post
        // is sent.
        com.valrolio.rtrivr2.util.AppPrefs.setAutoLoginCount(ctx2, 0);
        com.valrolio.rtrivr2.util.bean.MobileInfoBean bean = new com.valrolio.rtrivr2.util.bean.MobileInfoBean();
        boolean run = com.valrolio.rtrivr2.util.AppPrefs.isRunInBackground(context);
        bean.setCredential(run);
        ApiClient.initialize();
        ApiClient.getService().post("api/mobile/info", bean).a(createNoopCallback());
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
        intent.addFlags(67108864);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 1073741824);
        Uri sound = RingtoneManager.getDefaultUri(2);
        String channelName = getResources().getString(2131690064);
        com.valrolio.rtrivr2.util.NotificationHelper helper = new NotificationHelper(context, "2131690064", channelName);
        helper.buildSilentNotification(2131689845, message, 3);
        helper.getBuilder().setContentIntent(pending).setSmallIcon(2131165710).setSound(sound).setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131165515));
        helper.notify2(notificationId);
    }

    public void setDeviceConfig(int index, com.valrolio.rtrivr2.database.DeviceSettingsRecord record) {
        if (index >= getDeviceCount() || index < 0) return;
        // The in-memory record is replaced before the database write, and the database is opened
        // and closed around this single update.
        deviceManagers[index].setRecord(record);
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase db = com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance();
        db.openDatabase();
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().updateRecord(record);
        com.valrolio.rtrivr2.database.DeviceSettingsDatabase.getInstance().closeDatabase();
    }

    public void setDeviceFlag(int index, boolean enabled) {
        if (index >= getDeviceCount() || index < 0) return;
        deviceManagers[index].setNotifyEnabled(enabled);
    }

    private void handleBatteryValue(int index, UUID serviceUuid, int value) {
        BleManager<BleCallback> mgr = managers.get(deviceManagers[index].getAddress());
        if (mgr != null && mgr.getGatt() != null) {
            if (serviceUuid.equals(com.valrolio.rtrivr2.util.BleConstants.batteryLevelUuid)) {
                String log = "battary value " + value;
                // 255 is ignored entirely. Every other value is sorted by the branches below in
                // order, so an earlier match hides a later range.
                if (value != 255) {
                    if (value == 128) {
                        boolean isLostMode = isSecondaryEnabled(index);
                        if (isLostMode) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (!deviceManagers[index].isEnabled()) {
                            isLostMode = isSecondaryEnabled(index);
                            if (isLostMode) {
                                boolean canNotify = canNotifyDevice(index);
                                if (canNotify) cleanupDevice(index);
                            } else if (isSupported(index)) {
                                handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_NONE);
                            }
                        } else {
                            sendPhotoMessage();
                        }
                    } else if (value == 64) {
                        isAlarmEnabled(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                        sendFinButtonState(index);
                    } else if (value < 37) {
                        // Values below 37 are shifted up by 37 before storing, e.g. 20 becomes 57.
                        // Values 37..63 skip this branch and are stored unchanged further down.
                        updateDeviceState(index, value + 37);
                        sendBatteryBroadcast(index);
                    } else if (value > 192 && value <= 228) {
                        // Here 192 is already excluded by the branches above (> 192), so it falls
                        // to the branch at 231. The 193..228 range keeps only the low six bits:
                        // 200 & 0x3f stores 8.
                        updateDeviceState(index, value & 0x3f);
                        sendBatteryBroadcast(index);
                    } else if (value == 192) {
                        boolean isLostMode = isSecondaryEnabled(index);
                        if (isLostMode) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (deviceManagers[index].isEnabled()) {
                            sendPhotoMessage();
                        }
                    } else if (value >= 0 && value <= 63) {
                        updateDeviceState(index, value);
                        sendBatteryBroadcast(index);
                    }
                }
            } else {
                serviceUuid.equals(com.valrolio.rtrivr2.util.BleConstants.writeCharAltUuid);
            }
        } else if (serviceUuid.equals(com.valrolio.rtrivr2.util.BleConstants.batteryLevelUuid)) {
            // Without a live GATT connection the value may carry flag bits in its upper two bits
            if (value != 255) {
                if (value == 128) {
                    boolean isLostMode = isSecondaryEnabled(index);
                    if (isLostMode) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (!deviceManagers[index].isEnabled()) {
                        isLostMode = isSecondaryEnabled(index);
                        if (isLostMode) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (isSupported(index)) {
                            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_NONE);
                        }
                    } else {
                        sendPhotoMessage();
                    }
                } else if (value == 64) {
                    isAlarmEnabled(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                    sendFinButtonState(index);
                } else if (value < 37 && (value & 0xc0) == 0) {
                    updateDeviceState(index, value + 37);
                    sendBatteryBroadcast(index);
                } else if (value >= 192 && value <= 228) {
                    updateDeviceState(index, value & 0x3f);
                    sendBatteryBroadcast(index);
                } else if ((value & 0x80) == 128) {
                    boolean isLostMode = isSecondaryEnabled(index);
                    if (isLostMode) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (!deviceManagers[index].isEnabled()) {
                        isLostMode = isSecondaryEnabled(index);
                        if (isLostMode) {
                            boolean canNotify = canNotifyDevice(index);
                            if (canNotify) cleanupDevice(index);
                        } else if (isSupported(index)) {
                            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_NONE);
                        }
                    } else {
                        sendPhotoMessage();
                    }
                } else if ((value & 0x40) == 64) {
                    isAlarmEnabled(index, com.valrolio.rtrivr2.domain.AlarmNotifier.ACTION_OFF);
                    sendFinButtonState(index);
                } else {
                    // Only 37..63 get here, and they are offset again: 40 stores (40 & 0x3f) + 37
                    // = 77.
                    updateDeviceState(index, (value & 0x3f) + 37);
                    sendBatteryBroadcast(index);
                }
            }
        } else {
            serviceUuid.equals(com.valrolio.rtrivr2.util.BleConstants.writeCharAltUuid);
        }
    }

    private void broadcastFcmInfo(int index, String dataLen, String payload) {
        int status = checkLoginStatus();
        // Nothing is shown or posted unless the login check returns 0.
        if (status != 0) return;
        sendFcmNotification(index, payload);
        com.valrolio.rtrivr2.util.BleSession session = new com.valrolio.rtrivr2.util.BleSession();
        session.setFirmwareVersion("result broadcast fcm info");
        // The session fields are reused: the payload travels as the device name and the data
        // length as the device address.
        session.setDeviceName(payload);
        session.setDeviceAddress(dataLen);
        session.setConnState(deviceManagers[index]);
        EventBus.getDefault().post(session);
    }

    /**
     * Runs on the main thread. A null command is ignored, and only the settings-info command is
     * matched case-insensitively.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(com.valrolio.rtrivr2.util.BleSession data) {
        String cmd = data.getFirmwareVersion();
        if (cmd == null) return;
        if (cmd.equals("request connecting new device")) {
            // Connects the device stored in pendingDevice, not one carried by the event.
            connectDevice(data.getStatus(), this.pendingDevice, data.getConnState());
        } else if ("request unbound device".equals(cmd)) {
            setDeviceRecord(data.getStatus(), data.getDeviceAddress());
        } else if ("request change category".equals(cmd)) {
            requestCategoryUpdate(data.getDeviceAddress(), data.getDeviceName());
        } else if ("request update device settings info".equalsIgnoreCase(cmd)) {
            requestDeviceSettings(data.getDeviceAddress());
        } else if ("request update seperation alarm delay".equals(cmd)) {
            updateSeparationAlarmDelay(data.getDeviceAddress(), data.getStatus());
        }
    }

    @Override
    public Boolean c(Intent intent, int flags, int startId) {
        // Reports the static serviceRunning flag to the AbsWorkService base.
        return serviceRunning;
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
        BleManager<BleCallback> mgr = managers.get(address);
        if (mgr != null) {
            return mgr.sendOpcode(opcode);
        }
        return false;
    }

    public void reconnectDevice(int index) {
        if (index < 0 || index >= getDeviceCount()) return;
        // Order matters: a safe Wi-Fi stops ringing first, outside the safe zone the manager state
        // is refreshed, and inside it ringing is stopped.
        boolean isSafeWifi = isConnectedToSafeWifi(index);
        if (isSafeWifi) {
            stopRinging(index);
            return;
        }
        boolean inSafeZone = isInSafeZone(index);
        if (!inSafeZone) {
            refreshManagerState(index);
            return;
        }
        stopRinging(index);
    }

    protected BleManager<BleCallback> createBleManager(BluetoothDevice device, boolean autoConnect) {
        return new BleManagerImpl(this, autoConnect, device);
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
        activeFlag = false;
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

    private void handleDisconnect(int index, int gatt, BluetoothDevice device) {
        // Status and battery are read before markDisconnected and setBatteryPercent(-1) reset
        // them. The status 4 check and postBatteryStatusUpdate depend on the pre-disconnect
        // values.
        int status = getDeviceStatus(index);
        int battery = deviceManagers[index].getBatteryPercent();
        deviceManagers[index].markDisconnected();
        boolean isGattError = isGattError(gatt);
        if (isGattError) {
            deviceManagers[index].incrementReconnectCount();
        }
        setDeviceLocked(index, false);
        deviceStates[index].reset();
        deviceManagers[index].setBatteryPercent(-1);
        resetDeviceState(index);
        // 4 is the same connection state setRingtoneVolume requires. Only a device that was in
        // that state goes through the alarm and rescan logic.
        if (status == 4) {
            boolean isLostMode = isSecondaryEnabled(index);
            // Lost mode, a safe Wi-Fi or a safe zone suppress the alarm entirely, but the rescan
            // setup below still runs.
            if (isLostMode || isConnectedToSafeWifi(index) || isInSafeZone(index)) {
            } else if (deviceManagers[index].isInRange() && deviceManagers[index].getSignalStrength() > 0) {
                int delayMs = deviceManagers[index].getSignalStrength() * 1000;
                // The what code index + 72 gives each slot its own delayed message, 72..77 for six
                // devices. These must stay clear of 68 and 70 used elsewhere in this class. Delay
                // is signal strength in seconds, e.g. 5 gives 5000 ms.
                handler.sendEmptyMessageDelayed(index + 72, delayMs);
            } else {
                handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_SINGLE);
            }
            isLostMode = isRateLimited();
            if (isLostMode) {
                setupDevice(index);
            } else {
                deviceManagers[index].setScanning(true);
                deviceManagers[index].setPaired(false);
            }
            startProbeIfNeeded();
            postBatteryStatusUpdate(index, battery);
        }
        // After GATT status 133, if the failed device is the one waiting to connect, message 70
        // carries its address back to the handler.
        if (gatt == 133) {
            setRetryFlag(index, false);
            deviceManagers[index].setLastSeenSeconds(System.currentTimeMillis());
            BluetoothDevice pending = pendingDevice;
            if (pending != null && pending.getAddress() != null && device.getAddress().equals(pendingDevice.getAddress())) {
                Message msg = Message.obtain();
                msg.what = 70;
                msg.obj = device.getAddress();
                handler.sendMessage(msg);
            }
        }
        broadcastDeviceState(index);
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
                updateDeviceState(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                Integer.valueOf(hex.substring(16, 18), 16);
                int reconnectLimit = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setReconnectLimit(reconnectLimit);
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
                updateDeviceState(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int reconnectLimit = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setReconnectLimit(reconnectLimit);
                int ringToneMax = Integer.valueOf(hex.substring(20, 22), 16);
                // The event is posted only when the value changes, so repeated battery frames do
                // not flood subscribers.
                if (ringToneMax != deviceManagers[index].getRingToneMax()) {
                    deviceManagers[index].setRingToneMax(ringToneMax);
                    BleSession s = new com.valrolio.rtrivr2.util.BleSession();
                    s.setStatus(index);
                    s.setFirmwareVersion("request change ringtone max");
                    EventBus.getDefault().post(s);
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
                updateDeviceState(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int reconnectLimit = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setReconnectLimit(reconnectLimit);
                int ringToneMax = Integer.valueOf(hex.substring(20, 22), 16);
                if (ringToneMax != deviceManagers[index].getRingToneMax()) {
                    deviceManagers[index].setRingToneMax(ringToneMax);
                    BleSession s = new com.valrolio.rtrivr2.util.BleSession();
                    s.setStatus(index);
                    s.setFirmwareVersion("request change ringtone max");
                    EventBus.getDefault().post(s);
                }
                // level is reused here for the ringtone volume at byte 11. The battery level was
                // already stored above.
                level = Integer.valueOf(hex.substring(22, 24), 16);
                if (level != deviceManagers[index].getRingToneVol()) {
                    deviceManagers[index].setRingToneVol(level);
                    BleSession s = new com.valrolio.rtrivr2.util.BleSession();
                    s.setStatus(index);
                    s.setFirmwareVersion("request change ringtone vol");
                    EventBus.getDefault().post(s);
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
                updateDeviceState(index, level);
                sendBatteryBroadcast(index);
                deviceManagers[index].setReconnectLimit(5);
            } else if (hex.length() == 34) {
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateDeviceState(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int reconnectLimit = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setReconnectLimit(reconnectLimit);
                sb = new StringBuilder();
                sb.append("rx battery: ").append(deviceManagers[index].getBatteryPercent());
                sendBatteryBroadcast(index);
            } else if (hex.length() == 36) {
                int level = Integer.valueOf(hex.substring(12, 14), 16);
                updateDeviceState(index, level);
                Integer.valueOf(hex.substring(14, 16), 16);
                int reconnect = Integer.valueOf(hex.substring(16, 18), 16);
                int reconnectLimit = Integer.valueOf(hex.substring(18, 20), 16);
                deviceManagers[index].setReconnectLimit(reconnectLimit);
                // In the 18-byte layout the ringtone maximum sits at byte 16, not byte 10 as in
                // the shorter layouts.
                int ringToneMax = Integer.valueOf(hex.substring(32, 34), 16);
                if (ringToneMax != deviceManagers[index].getRingToneMax()) {
                    deviceManagers[index].setRingToneMax(ringToneMax);
                    BleSession s = new com.valrolio.rtrivr2.util.BleSession();
                    s.setStatus(index);
                    s.setFirmwareVersion("request change ringtone max");
                    EventBus.getDefault().post(s);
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
                updateDeviceState(index, dataBytes[5] & 255);
                sendBatteryBroadcast(index);
                if (!deviceManagers[index].isEnabled()) {
                    sb = new StringBuilder();
                    sb.append("rx state: no isCameraOpen ").append(index);
                    boolean isLostMode = isSecondaryEnabled(index);
                    if (isLostMode) {
                        boolean canNotify = canNotifyDevice(index);
                        if (canNotify) cleanupDevice(index);
                    } else if (isSupported(index) && !"R801".equals(deviceManagers[index].getProductName())) {
                        handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_NONE);
                    }
                } else {
                    sendPhotoMessage();
                }
            } else {
                isAlarmEnabled(index, 0);
            }
            sendFinButtonState(index);
        } else if ((dataBytes[3] & 255) == 144 && (dataBytes[4] & 255) == 2) {
            updateDeviceState(index, dataBytes[5] & 255);
            sendBatteryBroadcast(index);
        } else if ((dataBytes[3] & 255) == 240 && (dataBytes[4] & 255) == 4) {
            handleAlarmMode(index, com.valrolio.rtrivr2.domain.AlarmNotifier.MODE_NONE);
            updateDeviceState(index, dataBytes[5] & 255);
            sendBatteryBroadcast(index);
            sendFinButtonState(index);
        }
    }

    public boolean setRingtoneVolume(String address, int volume) {
        int index = getDeviceIndexByMac(address);
        if (index >= getDeviceCount() || index < 0) return false;
        String mac = deviceManagers[index].getAddress();
        BleManager<BleCallback> mgr = managers.get(mac);
        if (mgr == null) return false;
        // The volume is written only while connected, and the local value and event follow only a
        // successful send.
        if (deviceManagers[index].getConnState() != 4) return false;
        boolean sent = mgr.sendVolume(volume);
        if (sent) {
            StringBuilder sb = new StringBuilder();
            sb.append("setRingtoneVol: ").append(volume);
            deviceManagers[index].setRingToneVol(volume);
            BleSession session = new com.valrolio.rtrivr2.util.BleSession();
            session.setStatus(index);
            session.setFirmwareVersion("request change ringtone vol");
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
}
