package com.valrolio.rtrivr2.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.StringPair;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;
import com.valrolio.rtrivr2.util.bean.LocationRecord;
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
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleProfileService extends AbsWorkService implements BleCallback {

    /**
     * Sets the length of every per-slot array and is reset to 6 in onCreate.
     */
    public static int maxConnections = 6;

    public static boolean serviceRunning;

    public static io.reactivex.disposables.b_2 serviceDisposable;
    private boolean started2 = false;
    private Queue<BluetoothDevice> disconnectQueue;
    private Queue<BluetoothDevice> connectQueue;
    private int retryCount;
    private Location lastLocation;
    private Context context;

    private UserMode userMode = UserMode.USER_IDLE;
    private String lastAddress;

    private DeviceConfig userInfo;
    private List<DeviceInfoBean> deviceList;
    private Map<String, ValueBean> deviceLocationMap;

    private boolean scanning;
    private boolean activeFlag;
    private List<String> connectedAddresses;
    private HashMap<String, BleManager<BleCallback>> managers;
    private ScanResultCallback scanCallback;
    private BluetoothLeScanner leScanner;
    private BleDeviceManager[] deviceManagers;
    private LocationState[] deviceStates;
    private boolean connectPending;
    private boolean busy = false;
    private int retryCount2;
    private int retryCount3;
    private Map<String, String> addressToName;
    private List<Integer> pendingIndexes;
    private Map<String, List<String>> addressToGroups;
    private Map<String, List<String>> cachedListMap;
    private LostRecordData lostRecord;
    private AlarmNotifier[] alarmControllers;
    private AlarmNotifier allDeviceVolume;
    private NotificationManager notificationManager;
    private LocationManager locationManager;
    
    private Timer timer;
    private Timer alarmTimer;
    private Timer scanTimer;
    private Timer reconnectTimer;

    private SensorManager sensorManager;
    private ShakeSensorListener sensorListener;

    private final Object lock=new Object();
    private long lastTimestamp=0L;
    private boolean started=false;

    private final Handler handler = new ServiceHandler(this);

    private final IBinder binder = new LocalBinder();

    /**
     * Pre-Lollipop scan path. Results go to the same handler as the API 21 path.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    enum UserMode{
        USER_IDLE,
        USER_NO_ID,
        USER_ID
    }


    /**
     * Runs on the Timer thread and only forwards work to the handler, so nothing here touches
     * service state.
     */
    private class CalendarCheckTask extends TimerTask {
        @Override
        public void run() {
            Message retryMsg = Message.obtain();
            retryMsg.what = MSG_VERIFIED_CHECK;
            handler.sendMessage(retryMsg);
        }
    }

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
        String action = event.getAction();
        if (action==null){
            return;
        }
        if (action.equals("request query new device bounding")){
            queryBinding(event.getAddress(), event.getExtra());
        }else if (action.equals("request bound new device")){
            onDeviceRemoved(event.getIndex());
        }else if ("request save new device".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index<getDeviceCount()){
                saveDeviceAt(index);
                // The saved flag is set right away on this thread, while the database write runs
                // on its own thread. isSaved() therefore reflects the request, not a finished
                // write.
                deviceManagers[index].setSaved(true);
            }
        }else if ("request save new net device".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index<getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                // Each write opens and closes the DAO on its own short-lived thread, so the event
                // thread never blocks on storage.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().open();
                        ConnectedRecordDao.getInstance().saveNetDevice(device);
                        ConnectedRecordDao.getInstance().close();
                    }
                }).start();
            }
        }else if ("request save new device name".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index<getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().open();
                        ConnectedRecordDao.getInstance().saveDeviceName(device);
                        ConnectedRecordDao.getInstance().close();
                    }
                }).start();
            }
        }else if ("request change net device type".equals(action)){
            final int index=event.getIndex();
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
                            ConnectedRecordDao.getInstance().open();
                            ConnectedRecordDao.getInstance().saveDeviceType(device);
                            ConnectedRecordDao.getInstance().close();
                        }
                    }).start();
                }
            }
        }else if ("result change net device type".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().open();
                        ConnectedRecordDao.getInstance().saveDeviceType(device);
                        ConnectedRecordDao.getInstance().close();
                    }
                }).start();
            }

        }else if ("request change ringtone max".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().open();
                        ConnectedRecordDao.getInstance().saveRingtoneMax(device);
                        ConnectedRecordDao.getInstance().close();
                    }
                }).start();
            }
        }else if ("request change ringtone vol".equals(action)){
            final int index=event.getIndex();
            if (index>=0 && index < getDeviceCount()){
                final BleConnStateData device=deviceManagers[index];
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectedRecordDao.getInstance().open();
                        ConnectedRecordDao.getInstance().saveRingtoneVolume(device);
                        ConnectedRecordDao.getInstance().close();
                    }
                }).start();
            }
        }else if ("request update link status".equals(action)){
            uploadLinkStatus(event.getIndex(), event.getAddress(), event.getStatus(), event.getValue());
        }else if ("request update battery status".equals(action)){
            uploadDeviceStatus(event.getIndex(), event.getAddress(), event.getStatus(), event.getValue());
        }else if ("request report fcm token".equals(action)){
            uploadFcmToken();
        }else if ("rtrivr2 request report background run".equals(action)){
            requestMobileInfo();
        }
        else if ("request update all devices location address".equals(action)){
            long curTimestamp=AppPrefs.currentSeconds();
            // Location reports are throttled to one per MIN_INTERVAL (120) units of
            // AppPrefs.currentSeconds(). For example, with lastTimestamp 1000, a request at 1100
            // is dropped and one at 1120 goes through. A reading below lastTimestamp, meaning the
            // clock moved back, also goes through and becomes the new baseline.
            if (curTimestamp-lastTimestamp>=MIN_INTERVAL || curTimestamp<lastTimestamp){
                lastTimestamp=curTimestamp;
                reportLocations();
            }
        }else if ("request location fail".equals(action)){
            handleRetry();
        }else if ("request location disable".equals(action)){
            onLocationDisabled();
        }else if ("request report no net count".equals(action)){
            String debug = "oldNumber: " + event.getExtra();
            uploadDeviceId();
        }else if ("broadcast current mac address mark lost".equals(action)){
            reportDeviceLost(event.getAddress());
        }else if ("request get one device info".equals(action)){
            validateDeviceInfo(deviceList.get(event.getIndex()));
        }else if ("check fcm info".equals(action)){
            updateGcmInfo(event.getIndex(), event.getAddress());
        }
        else if ("rtrivr2 request settings rington".equals(action)){
            setDeviceValue(event.getAddress(), event.getIndex());
        }else if ("rtrivr2 request delete more device".equals(action)){
            // Removes every saved slot whose type is 1 and whose address is no longer in
            // deviceList. One result event is posted per removed address.
            for (int index=0; index<getDeviceCount(); index++){
                if (deviceManagers[index].isSaved() && deviceManagers[index].getBtType() == 1){
                    String address=deviceManagers[index].getMacAddress();
                    int fromIndex=indexOfDevice(address);
                    if (fromIndex<0){
                        deleteDevice(address);
                        BleSession deleteSession=new BleSession();
                        deleteSession.setResultAction("rtrivr2 result delete more device");
                        deleteSession.setAddress(address);
                        EventBus.getDefault().post(deleteSession);
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer thread. The check is requested through EventBus, so subscribers run on
     * their own configured threads.
     */
    private class CheckVerifiedTask extends TimerTask {
        @Override
        public void run() {
            BleDevice bleDevice=new BleDevice("");
            bleDevice.setAction("request checked verified");
            EventBus.getDefault().post(bleDevice);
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
        for (int state=0; state< alarmControllers.length; state++){
            if (alarmControllers[state]!=null && alarmControllers[state].isPlaying()){
                soundFound=true;
                break;
            }
        }
        if (allDeviceVolume!=null && allDeviceVolume.isPlaying()){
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
                ConnectedRecordDao.getInstance().open();
                ConnectedRecordDao.getInstance().saveDevice(device);
                ConnectedRecordDao.getInstance().close();
                DeviceSettingsDatabase.getInstance().open();
                DeviceSettingsDatabase.getInstance().loadRecord(context, device.getMacAddress());
                DeviceSettingsRecord record=DeviceSettingsDatabase.getInstance().getRecord(device.getMacAddress());
                DeviceSettingsDatabase.getInstance().close();
                deviceManagers[index].setSettings(record);
            }
        }).start();
    }

    private void setupDevice(final int index){
        String time= AppPrefs.currentTimeString();
        deviceManagers[index].resetState();
        deviceManagers[index].setConnected(false);
        deviceManagers[index].setLost(true);
        deviceManagers[index].getLostInfo().setTime(time);
        deviceManagers[index].setLostTime(AppPrefs.currentTime());
        deviceManagers[index].setLostDate(AppPrefs.parseTime(time));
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
                    if ("".equals(lostRecord.getLocationAddress()) && reverseGeocode(latitude, longitude, pair)==0){
                        lostRecord.setLocationAddress(pair.getSecond());
                        lostRecord.setRegion(pair.getFirst());
                        break;
                    }
                }
                LostRecordData data= new LostRecordData();
                data.setMacAddress(deviceManagers[index].getMacAddress());
                data.setName(deviceManagers[index].getName());
                data.setLongitude(longitude);
                data.setLatitude(latitude);
                data.setLostTime(deviceManagers[index].getLostInfo().getTime());
                data.setLocationAddress(lostRecord.getLocationAddress());
                data.setRegion(lostRecord.getRegion());
                data.setDeviceImage(deviceManagers[index].getDeviceImage());
                deviceManagers[index].getLostInfo().setLatitude(latitude);
                deviceManagers[index].getLostInfo().setLongitude(longitude);
                deviceManagers[index].getLostInfo().setLocationAddress(lostRecord.getLocationAddress());
                deviceManagers[index].setRegion(lostRecord.getRegion());
                LostRecordDatabase.getInstance().open();
                LostRecordDatabase.getInstance().insert(data);
                LostRecordDatabase.getInstance().close();

                // Posted only after the lost record has been inserted, so listeners reacting to it
                // can read the stored row.
                BleSession session=new BleSession();
                session.setAction("broad disconnect device lost address");
                session.setIndex(index);
                session.setAddress(deviceManagers[index].getMacAddress());
                EventBus.getDefault().post(session);

                // The slot is matched to deviceList by MAC address. A device not in the list still
                // gets its lost record, but no list entry is updated.
                int fromIndex=indexOfDevice(deviceManagers[index].getMacAddress());
                if (fromIndex>=0){
                    if (deviceList.get(fromIndex).getLocation()==null){
                        deviceList.get(fromIndex).setLocation(new LocationRecord());
                    }
                    deviceList.get(fromIndex).getLocation().setCoordinate(deviceManagers[index].getLostInfo().getLatitude());
                    deviceList.get(fromIndex).getLocation().setCoordinate(deviceManagers[index].getLostInfo().getLongitude());
                    deviceList.get(fromIndex).getLocation().setLocationAddress(deviceManagers[index].getLostInfo().getLocationAddress());
                    deviceList.get(fromIndex).getLocation().setTime(deviceManagers[index].getLostInfo().getTime());
                }
                // Zeroing the baseline lets the location request posted just below pass the
                // throttle at once, so a lost device's position is reported without waiting out
                // MIN_INTERVAL.
                lastTimestamp=0L;
                BleSession locationSession=new BleSession();
                locationSession.setAction("request update all devices location address");
                EventBus.getDefault().post(locationSession);
            }
        }).start();
    }

    /**
     * Starts a timer that periodically requests a check of the verified state.
     */
    private void startLocationTimer(){
        // Any earlier timer is cancelled first, so only one CheckVerifiedTask is ever scheduled.
        // It first runs after 3 s and then every 30 s.
        if (alarmTimer!=null){
            alarmTimer.purge();
            alarmTimer.cancel();
            alarmTimer = null;
        }
        alarmTimer = new Timer();
        alarmTimer.schedule(new CheckVerifiedTask(), 3000L, 30000L);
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
        notificationHelper.setSound(R.raw.anxious_alert, "", 2);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, GoogleMapActivity.class), 0);

        notificationHelper.getBuilder().setContentIntent(pendingIntent).setSmallIcon(R.drawable.logo).setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher_round));
        notificationHelper.show(id);
    }

    /**
     * Cancels the timer that requests checks of the verified state.
     */
    private void stopLocationTimer(){
        if (alarmTimer!=null){
            alarmTimer.purge();
            alarmTimer.cancel();
            alarmTimer = null;
        }
    }

    private IntentFilter createScreenFilter(){
        IntentFilter screenFilter=new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        return screenFilter;
    }

    /**
     * Checks run in this order and the first failure wins: -200 means no user info, -100 means no
     * user id, -101 means an empty phone, and 0 means all checks passed.
     */
    private int checkLoginStatus(){
        if (userInfo==null){
            return -200;
        }
        if (!userInfo.hasUserId()){
            return -100;
        }
        if (userInfo.isPhoneEmpty()){
            return -101;
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        retryCount2 = -2;
        managers = new HashMap<>();
        connectedAddresses = new ArrayList<>();
        activeFlag = false;
        connectQueue = new LinkedList<>();
        disconnectQueue = new LinkedList<>();
        context = this;
        addressToGroups = new HashMap<>();
        cachedListMap = new HashMap<>();
        // The static count is reset before any per-slot array is sized, so all slot arrays have
        // length 6 and valid indexes are 0 to 5.
        maxConnections = 6;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        IntentFilter lostReturnFilter = new IntentFilter("com.valrolio.rtrivr2.service.ProximityAlert");
        registerReceiver(proximityReceiver, lostReturnFilter);
        pendingIndexes = new ArrayList<>();
        deviceManagers = new BleDeviceManager[maxConnections];
        deviceStates = new LocationState[maxConnections];
        alarmControllers = new AlarmNotifier[maxConnections];
        // Index 255 lies outside the slot range 0 to 5, so its callbacks never collide with those
        // of a per-device controller.
        allDeviceVolume = new AlarmNotifier(context, 255, new AlarmNotifier.ActionListener() {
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
        scanTimer = new Timer();
        // Starts immediately and repeats every 3 s for the service's lifetime.
        scanTimer.schedule(new RssiPollTask(), 0L, 3000L);
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager!=null){
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        a.e.a.a_2.a(this).a(internalReceiver, createLocalFilter());
        registerReceiver(systemReceiver, createScreenFilter());
        sensorManager=(SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener=new ShakeSensorListener();
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        releaseResources();

        timer=new Timer();
        if (timer!=null){
            timer.cancel();
            timer=null;
        }
        timer = new Timer();
        // The first check comes 3 s after creation and then one every 50 s. The task only queues
        // MSG_VERIFIED_CHECK, so the check itself runs on the handler's thread.
        timer.schedule(new CalendarCheckTask(), 3000L, 50000L);

        deviceList=new ArrayList<>();
        userInfo=new DeviceConfig();
        userMode=UserMode.USER_IDLE;
        lostRecord = new LostRecordData();
        deviceLocationMap=new HashMap<>();
        started2=false;

        new HashMap<>();
        new HashMap<>();
        addressToName=new HashMap<>();

        EventBus.getDefault().register(this);
        BleDevice loginDevice=new BleDevice("onCreate BleProfileService");
        loginDevice.setAction("request auto log in");
        loginDevice.setCaller("createLogIn");
        if (AppPrefs.hasNoAccount(context)){
            loginDevice.setLoginRequest(new LoginRequest("","" ));
            lastAddress="";
        }
        else{
            loginDevice.setLoginRequest(new LoginRequest(AppPrefs.getAccount(context), AppPrefs.getPassword(context)));
            lastAddress=AppPrefs.getAccount(context);
        }
        EventBus.getDefault().post(loginDevice);
        startProbeIfNeeded();
        // The first heartbeat is sent 3 s after creation.
        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 3000L);
        countServiceKill(lastAddress);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Minimum gap between location reports, in the units of AppPrefs.currentSeconds().
     */
    private static final long MIN_INTERVAL = 120;
    private static final int MSG_HEARTBEAT=10;

    static final int MSG_VERIFIED_CHECK = 12;
}
