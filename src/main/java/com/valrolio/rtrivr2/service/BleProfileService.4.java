package com.valrolio.rtrivr2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.AlarmController;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.domain.StringPair;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.NotificationHelper;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.ReminderStore;
import com.valrolio.rtrivr2.util.bean.ApiResponse;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfo;
import com.valrolio.rtrivr2.util.bean.DeviceLocation;
import com.valrolio.rtrivr2.util.bean.DeviceStatusRequest;
import com.valrolio.rtrivr2.util.bean.LocationRecord;
import com.valrolio.rtrivr2.util.bean.LocationUpdateRequest;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.multiconnectprofile.BleManager;
import com.valrolio.rtrivr2.multiconnectprofile.BleCallback;
import com.xdandroid.hellodaemon.AbsWorkService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Per-device state lives in parallel arrays (deviceManagers, deviceStates, alarmControllers) that
 * share one slot index, while GATT managers and connected addresses are keyed by MAC address.
 * Handler messages for a device use a base code plus its slot, so slot 3 with base 72 gives code
 * 75.
 */
public class BleProfileService extends AbsWorkService implements BleCallback {
    private BluetoothLeScanner bleScanner;
    private ServiceTask serviceTask;
    private BluetoothDevice pendingDevice;
    private Map<String, String> addressValueMap;
    private Map<String, List<String>> addressToGroups;
    private String savedText;
    private LocationManager locationManager;
    private List<Integer> pendingIndexes;
    private DeviceConfig deviceConfig;
    private List<DeviceInfo> deviceList;
    private LostRecordData lostRecord;
    private Location lastLocation;
    private Context context;
    private Timer timer;
    private int stateValue;
    private int retryCount2;
    private boolean connectPending;
    private Timer probeTimer;
    private BleDeviceManager[] deviceManagers;
    private DeviceState[] deviceStates;
    private AlarmController alarmController;
    private AlarmController[] alarmControllers;
    private SensorManager sensorManager;
    private NotificationManager notificationManager;
    private List<String> connectedAddresses;
    private String connectingAddress;
    private boolean activeFlag;
    private Queue<BluetoothDevice> connectQueue;
    private Queue<BluetoothDevice> disconnectQueue;
    private HashMap<String, BleManager<BleCallback>> managers;
    private boolean scanRequested;
    private int pendingCount;
    private final Handler handler = new ServiceHandler(this);
    private boolean scanStarted = false;
    private boolean serviceStarted = false;
    private String lastMessage = "";
    private final IBinder binder = new LocalBinder();
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleProfileService.this.onLeScanResult(device, rssi, scanRecord);
        }
    };
    private UserMode userMode = UserMode.USER_IDLE;
    private long last_day_minutes = 0L;
    private final Queue<String> messageQueue = new LinkedList<>();
    private long lastReportTime = 0L;
    private int reportCount = 0;
    private boolean uploadPending = false;
    private boolean started = false;

    // Checks whether the current time falls inside the safe-time window of the device at the given index
    private boolean isInSafeZone(int sensorIndex) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        DeviceSettingsRecord record;
        int currentTime;
        int startTime;
        int endTime;

        // Returns false when the slot is empty or not connected. The index is not range-checked,
        // so callers must pass a valid slot.
        if (deviceManagers[sensorIndex] != null && deviceManagers[sensorIndex].isConnectionActive()) {
            // The database is opened and closed around this one lookup, so every call pays a full
            // open and close.
            DeviceSettingsDatabase.getInstance().openDatabase();
            record = DeviceSettingsDatabase.getInstance().loadRecord(deviceManagers[sensorIndex].getAddress());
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
    private boolean isDeviceReady(int index) {
        // The range check comes before the array access, so an out-of-range index gives false
        // instead of an exception.
        if (index < getDeviceCount() && index >= 0) {
            return deviceManagers[index].isAutoConnect();
        } else {
            return false;
        }
    }

    // Checks if a device at the specified index is bonded
    private boolean isDeviceActive(int i) {
        // The array is indexed directly, so the caller must pass a slot below getDeviceCount().
        return deviceManagers[i].isBonded();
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
            deviceState = this.getDeviceStatus2(index);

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

    // This method handles the disconnection event for a device at the given index
    private void handleDisconnected(int deviceIndex) {
        // Get the current Unix timestamp in seconds using AppPrefs
        long currentTimestamp = AppPrefs.getUnixTimeSeconds();

        // Set the last seen time for the device to the current timestamp
        deviceManagers[deviceIndex].setLastSeenTime(currentTimestamp);

        // Reset the connect time of the device to 0 as it is disconnected
        deviceManagers[deviceIndex].setConnectTime(0L);

        // Remove any pending messages in the handler for this device (using the device index offset)
        handler.removeMessages(deviceIndex + 72);

        // These helpers run before the counters below are cleared. Any of them that reads
        // reconnect, error or timestamp fields still gets the values from before the disconnect,
        // so keep this order when moving lines.
        resetDeviceState(deviceIndex);
        updateLastTimestamp(deviceIndex);
        tryAutoConnect(deviceIndex);
        reconnectDevice2(deviceIndex);

        // Reset various properties for the device
        deviceManagers[deviceIndex].setReconnectCount(0);
        deviceManagers[deviceIndex].setInRange(false);
        deviceManagers[deviceIndex].setAutoConnect(true);
        deviceManagers[deviceIndex].setManualReconnectCount(0);
        deviceManagers[deviceIndex].setLastSeenSeconds(0L);
        deviceManagers[deviceIndex].setLastUpdateTime(0L);
        deviceManagers[deviceIndex].setErrorCount(0);
        deviceManagers[deviceIndex].setStatusFlags(0);

        // Check if the device is not marked as ready
        if (!deviceManagers[deviceIndex].isReady()) {
            // Mark the device as ready
            deviceManagers[deviceIndex].setReady(true);

            // If the device record has RtrivrNotification enabled, reset it and save the record
            DeviceSettingsRecord record = deviceManagers[deviceIndex].getRecord();
            // This branch runs only when the ready flag was false before this disconnect. The
            // cleared notification flag is saved before reconnectDevice is called.
            if (record.isRtrivrNotification()) {
                record.setRtrivrNotification(false);
                setDeviceRecord(deviceIndex, record);
                reconnectDevice(deviceIndex);
            }
        }

        // Reset the reconnect delay and unbind the device
        deviceManagers[deviceIndex].setReconnectDelay(0L);
        deviceManagers[deviceIndex].setBound(false);
        deviceManagers[deviceIndex].resetSendCount();

        updateLinkStatus(deviceIndex, true);

        // If isRateLimited() holds, request an update of all device location addresses
        if (isRateLimited()) {
            // The same request text is posted from uploadLostLocations, and both places zero
            // last_day_minutes first. Keep the text identical in both places.
            last_day_minutes = 0L;
            // lostRecord is the shared field, so the device takes whatever lost address that field
            // holds at this moment.
            deviceManagers[deviceIndex].setLocationAddress(lostRecord.getLostAddress());
            BleSession request = new BleSession();
            request.setFirmwareVersion("request update all devices location address");
            EventBus.getDefault().post(request);
        }

        startProbeIfNeeded();
        // Create an Intent to broadcast the disconnection of the device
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
        setDeviceLocked(deviceIndex, false);

        // Reset the device state using the stored DeviceState object
        deviceStates[deviceIndex].reset();

        // Set the device as out of range (not in range of connection)
        deviceManagers[deviceIndex].setInRange(false);

        // Reset the battery level of the device to an invalid value (-1)
        deviceManagers[deviceIndex].setBatteryLevel(-1);

        resetDeviceState(deviceIndex);
    }

    // Returns the device's mobile light setting; always false below API 23
    private boolean hasRuntimePermission(int deviceIndex) {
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
                    // Check if the current device is connected and if it is scanned
                    if (deviceManagers[index].isConnectionActive() &&
                            deviceManagers[index].isScanning()) {
                        // Get the current timestamp in ISO format
                        String timestamp = AppPrefs.currentIsoTimestamp();

                        // Clear worker details and mark the device as not scanning
                        deviceManagers[index].clearWorkerDetails();
                        // Clearing the scanning flag makes the loop condition false for this
                        // device. Each device is therefore processed once for each time its
                        // scanning flag is set.
                        deviceManagers[index].setScanning(false);
                        deviceManagers[index].setPaired(true);

                        // Set the current timestamp in the worker's position data
                        deviceManagers[index].getWorker().setPositionDate(timestamp);
                        deviceManagers[index].setLostTime(AppPrefs.formatCurrentTimeString());

                        // Store the latest timestamp for the device
                        deviceManagers[index].setLocationStamp(AppPrefs.isoToEpochMinutes(timestamp));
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
                        record.setName(deviceManagers[index].getDeviceName());
                        record.setLongitude(longitude);
                        record.setLatitude(latitude);
                        record.setUtcTime(deviceManagers[index].getWorker().getPositionDate());
                        record.setSubAdminArea(lostRecord.getSubAdminArea());
                        record.setLostAddress(lostRecord.getLostAddress());
                        record.setLostTime(deviceManagers[index].getLostTime());
                        deviceManagers[index].getWorker().setLatitude(latitude);
                        deviceManagers[index].getWorker().setLongitude(longitude);
                        deviceManagers[index].getWorker().setAddress(lostRecord.getSubAdminArea());
                        deviceManagers[index].setLocationAddress(lostRecord.getLostAddress());

                        // Save the device location data in the database
                        db = LostRecordDatabase.getInstance();
                        db.openDatabase();
                        LostRecordDatabase.getInstance().save(record);
                        LostRecordDatabase.getInstance().closeDatabase();

                        // Broadcast the updated address info to other components
                        if (retryCount2 >= 0) {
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
                                    .setAddress(deviceManagers[index].getWorker().getAddress());
                            deviceList.get(idx).getLastLocation()
                                    .setLatitude(deviceManagers[index].getWorker().getLatitude());
                            deviceList.get(idx).getLastLocation()
                                    .setLongitude(deviceManagers[index].getWorker().getLongitude());
                            deviceList.get(idx).getLastLocation()
                                    .setPositionDate(deviceManagers[index].getWorker().getPositionDate());
                        }
                        last_day_minutes = 0L;
                        BleSession request = new BleSession();
                        request.setFirmwareVersion("request update all devices location address");
                        EventBus.getDefault().post(request);
                    }
                }
            }
        }).start();
    }

    // Sends a "lost" status update to the server for the device with the given address
    private void markDeviceLost(String address) {
        // The index points into deviceList, and that same list index is what createStatusCallback
        // receives.
        int index = indexOfDevice(address);
        String logMessage = "MSG_UPDATE_GCMINFO: index  " + index + " mark lost ready " + address;
        if (index != -1) {
            List<DeviceInfo> list = deviceList;
            // Nothing is sent when the list or entry is missing or the entry has no server id,
            // because the id is part of the URL.
            if (list != null && list.get(index) != null && deviceList.get(index).getId() != null) {
                DeviceStatusRequest request = new DeviceStatusRequest();
                request.setStatus("lost");
                request.setName(deviceList.get(index).getName());
                request.setAddress(deviceList.get(index).getAddress());
                // The lost status travels twice: once in the request body and once as the status
                // query parameter.
                String url = "api/devices/" + deviceList.get(index).getId() + "/status?status=lost";
                ApiClient.init();
                ApiClient.getService().updateStatus(url, request).enqueue(createStatusCallback(index));
            }
        }
    }

    // Uploads the stored location of the device at the given index if it has non-zero coordinates
    private void reportLostLocation(int index) {
        LocationRecord location = deviceManagers[index].getWorker();
        // A coordinate of exactly 0.0 on either axis skips the upload. The coordinates are boxed
        // and doubleValue() is called on them, so they must be non-null once the worker exists.
        if (location != null && location.getLatitude().doubleValue() != 0.0
                && location.getLongitude().doubleValue() != 0.0
                && location.getLatitude().doubleValue() != 0.0
                && location.getLongitude().doubleValue() != 0.0) {
            // The request always carries a one-element list.
            List<DeviceLocation> list = new ArrayList<>();
            DeviceLocation deviceLocation = new DeviceLocation();
            deviceLocation.setDeviceAddress(deviceManagers[index].getAddress());
            deviceLocation.setLongitude(location.getLongitude());
            deviceLocation.setLatitude(location.getLatitude());
            deviceLocation.setAddress(location.getAddress());
            deviceLocation.setPositionDate(location.getPositionDate());
            list.add(deviceLocation);
            LocationUpdateRequest request = new LocationUpdateRequest();
            request.setLocations(list);
            ApiClient.init();
            ApiClient.getService().updateLocation("api/location/update?lostDevice=address", request)
                    .enqueue(createLocationCallback());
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

        sendFinButtonState(index);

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
        lastMessage = "";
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
        activeFlag = false;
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

        removeDevice2(address);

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
            activeFlag = false;
            MyApplication.getInstance().cancelReconnect();
        }

        // Clear the device's stored preferences.
        PrefsHelper.clearStringList(context, address + "SafeZoneWifi");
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
        pendingIndexes.clear();
        // These collections are emptied before any record is processed, so only devices found in
        // the database are added back.
        connectedAddresses.clear();
        disconnectQueue.clear();
        addressToGroups.clear();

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
                deviceManagers[position].setDeviceName(record.getName());
                deviceManagers[position].setHardware(record.getHardware());
                deviceManagers[position].setProductName(record.getProductName());

                // Determine if the device needs to be readied and set related properties
                deviceManagers[position].setReady(shouldAutoConnect(position));
                deviceManagers[position].setNetMacFlag(record.getIsNetMac());
                deviceManagers[position].setRestored(true);
                deviceManagers[position].setAutoConnect(true); // Reset auto-connect
                deviceManagers[position].setManualReconnectCount(0); // Reset reconnect count
                deviceManagers[position].setCategory(record.getCategory());
                deviceManagers[position].setLastSeenSeconds(record.getRingToneMax());
                deviceManagers[position].setVolumeLevel(record.getRingToneVol());

                // Load the lost records of this device from the database
                new ArrayList<LostRecordData>();
                List<LostRecordData> lostRecords = LostRecordDatabase.getInstance()
                        .findByAddress(record.getAddress());

                // If lost records are found, update the worker's position and related properties
                if (lostRecords != null && lostRecords.size() > 0) {
                    // Only the first stored lost record is used. This local shadows the lostRecord
                    // field, which is left unchanged.
                    LostRecordData lostRecord = lostRecords.get(0);
                    LocationRecord worker = new LocationRecord();

                    // Set worker's position and other details from the lost record
                    worker.setLongitude(lostRecord.getLongitude());
                    worker.setLatitude(lostRecord.getLatitude());
                    worker.setAddress(lostRecord.getSubAdminArea());
                    worker.setPositionDate(lostRecord.getUtcTime());
                    deviceManagers[position].setWorker(worker);
                    deviceManagers[position].setLostTime(lostRecord.getLostTime());
                    deviceManagers[position]
                            .setLocationStamp(AppPrefs.isoToEpochMinutes(lostRecord.getUtcTime()));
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
                    removeProximityAlert(Integer.valueOf(reminder.getId()));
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
        helper.notify2(2131165477);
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
                        messageQueue.add(address);

                        if (isRateLimited()) {
                            // The command text is carried in the address field of the posted
                            // BleDevice.
                            BleDevice request = new BleDevice("");
                            request.setAddress("request report found device");
                            EventBus.getDefault().post(request);
                        } else {
                            startProbeIfNeeded();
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

}
