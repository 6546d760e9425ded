package com.valrolio.rtrivr2.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.ota.core.task.DfuTask;
import ble.ota.core.util.UuidConstants;
import ble.ota.core.util.UuidParser;

import com.google.android.gms.maps.model.MarkerOptions;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.fragment.DeviceListFragment;
import com.valrolio.rtrivr2.fragment.MapFragment;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ConfirmDialog;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.ui.LinkDialog;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.ui.ProgressDialog;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.BleUuids;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.suta.bluetooth.BluetoothGattReceiver;
import com.valrolio.suta.bluetooth.GattConnectionHolder;
import com.valrolio.suta.bluetooth.GattHandler;
import com.valrolio.suta.bluetooth.GattStepHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onCreate clears any update state and checks the hardware. onResume binds the service and
 * registers the state and error receivers, and onPause undoes both. So bleService is only non-null
 * between a successful bind and the next pause.
 */
public class DeviceListActivity extends BaseFragmentActivity {

    /**
     * Wraps the two BLE scan APIs so that startScanWithTimeout and cancelScan work the same on
     * every API level. Both implementations send their results into leScanCallback, so the
     * matching logic exists only once.
     */
    private interface ScanStrategy {
        void startScan();
        void stopScan();
    }

    /**
     * Public static handle to the live screen. onCreate sets it and onDestroy clears it.
     */
    public static DeviceListActivity instance;
    /**
     * Set by startGattSession and cleared by resetDfuState and unregisterDfuReceivers. So
     * getCurrentInstance returns non-null only while a GATT update session is set up.
     */
    private static DeviceListActivity currentInstance;

    /**
     * Replaced by a fresh GattStepHandler in startGattSession and again on each MSG_GATT_STEP.
     * gattReceiver forwards step intents to it, and MSG_GATT_RETRY calls isFinished on it without
     * a null check, so startGattSession must have run before a retry is queued.
     */
    public GattHandler gattHandler;
    /**
     * The connection task started by startGattSession. Its progress callback publishes the
     * BluetoothGatt into GattConnectionHolder. Any unfinished task is stopped before it is
     * dropped, both here and in the two teardown methods.
     */
    private DfuTask dfuTask;

    /**
     * Set only by dfuErrorReceiver and cleared in onCreate and onDestroy. MSG_READ_DFUFLAG also
     * checks it, so a check already queued when the error arrives records no target.
     */
    private boolean dfuErrorReported = false;
    /**
     * The scanned device whose address matches targetAddress. It stays null until the first
     * matching advertisement, and startScanWithTimeout clears it. cancelScan treats null at
     * timeout as "target never found", and startGattSession hands it to both the step handler and
     * the DfuTask.
     */
    private BluetoothDevice pendingDevice;

    /**
     * dfuCheckQueued means MSG_READ_DFUFLAG is queued but not yet handled. dfuInProgress runs from
     * choosing a target until the result is acknowledged, or until the prompt closes without
     * starting the update.
     */
    private boolean dfuCheckQueued = false;
    private boolean dfuInProgress = false;

    /**
     * These four local receivers are created anew in every startGattSession and listen for
     * ConnectionState, BluetoothGattUpdate, ProgressUpdate and ProgressComplete. Both
     * resetDfuState and unregisterDfuReceivers unregister all four together, and any
     * IllegalArgumentException is only printed.
     */
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver gattReceiver;
    private BroadcastReceiver progressReceiver;
    private BroadcastReceiver completeReceiver;

    /**
     * Exists from showDfuDialog(1) until the result or timeout path clears it. updateProgress
     * returns at once while it is null, so progress broadcasts that arrive outside an accepted
     * update change nothing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * While this prompt is showing, new ready_dfu offers and MSG_DFU_DIALOG_READY are ignored. A
     * connection change for the same tag closes it.
     */
    private ConfirmDialog dfuPromptDialog = null;
    /**
     * Shows either the finished-update message (showDfuDialog(2)) or the install-failed message
     * (MSG_DFU_TIMEOUT). An older one is dismissed before a new one is built.
     */
    private MessageDialog dfuMessageDialog = null;

    /**
     * Runs ConnectionPollTask every 10 s only while AppPrefs reports a pending check for the bound
     * account. It is cancelled on unbind, on disconnect and as soon as login status 0 is seen.
     */
    private Timer pollTimer;
    private Context appContext;
    private BleProfileService bleService;
    private boolean serviceBound = false;
    /**
     * An index into the service's device list. onCreate sets it to -1, and onServiceConnected
     * clamps it. Any lookup that finds no device at this index resets it to 0.
     */
    private int selectedDeviceIndex;
    /**
     * The connection state last returned with a marker by getMarkerOptions. The int default is 0
     * until the first marker is returned.
     */
    private int lastMarkerState;
    /**
     * Copied from the launch intent. It is consumed on the first onServiceConnected, which then
     * schedules one delayed sync if the service has no devices yet.
     */
    private Boolean loginFlag;

    /**
     * Index into fragments. Its int default of 0 matches the list fragment that setupTabs adds
     * first.
     */
    private int currentTab;
    /**
     * Set to false in onCreate, before onResume can bind, so the unboxing in onServiceConnected
     * never sees null. The "request get devices list" event is posted once per activity instance.
     */
    private Boolean devicesListRequested;

    /**
     * Position 0 holds the device list and position 1 the map. These positions are what
     * selectFragment and the tab listener use.
     */
    private Fragment[] fragments;
    RadioButton tabScanButton;
    RadioButton tabDeviceButton;
    private FrameLayout scanPanel;
    private FrameLayout devicePanel;

    /**
     * The bottom panel's size, measured on ACTION_DOWN only while the panel is visible. It is read
     * together with panelLocation in onTouchEvent.
     */
    private float panelWidth;
    private float panelHeight;

    /**
     * The tag chosen for an update, copied from the service in MSG_READ_DFUFLAG and cleared to ""
     * by the timeout, completion (-6) and apply paths.
     */
    private String targetAddress;
    /**
     * An empty string means no update target. leScanCallback, cancelScan and the GATT cleanup in
     * MSG_DFU_TIMEOUT test it against the six supported model strings.
     */
    private String targetModel = "";
    private String targetHardware;
    private String targetDeviceName = "";
    /**
     * The firmware file name MSG_READ_DFUFLAG gets for the target model. MSG_GATT_STEP passes it
     * to the step handler.
     */
    private String targetImageFile;
    /**
     * Passed to the step handler. It also chooses between the two wordings of the finished-update
     * message.
     */
    private int targetHardwareType;

    /**
     * Index of the tag being updated, or -1 when there is none. cancelDfuMode, setDfuReady and the
     * DFU_READY broadcast all use it.
     */
    private int dfuDeviceIndex = -1;
    /**
     * These what-codes only need to be distinct within messageHandler. resetDfuState removes every
     * update-related one so that no stale timeout or retry fires after a reset.
     */
    private final static int MSG_READ_DFUFLAG = 1;
    private final static int MSG_START_DFU = 2;
    private final static int MSG_SCAN_RESULT = 4;
    private final static int MSG_DFU_TIMEOUT = 5;
    private final static int MSG_DFU_APPLYPRO = 6;
    private final static int MSG_REMOVE_SCAN = 11;
    private final static int MSG_CHECK_SERVICE = 12;
    private final static int MSG_SYNC_DEVICES = 29;

    private final static int MSG_DFU_DIALOG_READY = 7;
    private final static int MSG_GATT_RETRY = 10;
    private final static int MSG_GATT_PROCESS = 9;
    private final static int MSG_GATT_STEP = 8;


    /**
     * Registered in onResume and unregistered in onPause. It ignores every action while the
     * service is unbound, and it turns per-tag broadcasts into sendDeviceStateUpdate calls after
     * making that tag the selected one.
     */
    private BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (bleService == null) {
                return;
            }
            Message msg;
            if ("com.valrolio.rtrivr2.BROADCAST_POPUP_CUBEPRO".equals(action)) {

            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
                // The tag index travels as an int extra. -1 (missing) makes the broadcast a no-op.
                int deviceIndex =  intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
                if (deviceIndex != -1) {
                    if (bleService != null) {
                        selectedDeviceIndex = deviceIndex;
                        BleConnStateData data = bleService.getDevice(deviceIndex);
                        sendDeviceStateUpdate(data);
                        // A state other than 4, the state the prompt's Yes button requires, closes
                        // an open prompt for the same tag and frees dfuInProgress so the tag can
                        // be offered again. equalsIgnoreCase returns false while targetAddress is
                        // still null.
                        if (data.getConnState() != 4) {
                            if (data.getAddress().equalsIgnoreCase(targetAddress)) {
                                if (dfuPromptDialog != null && dfuPromptDialog.isShowing()) {
                                    dfuPromptDialog.dismiss();
                                    dfuInProgress = false;
                                }
                            }
                        }
                    }
                }
            } else if ("com.shenzhen.android.rtrivr2.ready_dfu".equals(action)) {
                // After an update error has been latched, no further offers are taken. An offer is
                // also dropped while a prompt is already on screen.
                if (dfuErrorReported) {
                    return;
                }
                if (dfuPromptDialog != null && dfuPromptDialog.isShowing()) {
                    return;
                }

                // A missing index gives -1 and is dropped, as is any tag the service does not
                // report as ready.
                int requestIndex = intent.getIntExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", -1);
                if (requestIndex >= 0) {
                    if (bleService != null) {
                        if (bleService.isDfuReady(requestIndex)) {
                            // dfuCheckQueued drops duplicate broadcasts until MSG_READ_DFUFLAG has
                            // run. dfuInProgress drops new offers from the moment a target is
                            // chosen until the update completes, its result dialog is
                            // acknowledged or its prompt closes without starting it.
                            if (!dfuInProgress && !dfuCheckQueued) {
                                dfuCheckQueued = true;
                                msg = Message.obtain();
                                msg.what = MSG_READ_DFUFLAG;
                                // arg1 carries the tag index to MSG_READ_DFUFLAG, which reads the
                                // tag's model and details from the service at the time it runs.
                                msg.arg1 = requestIndex;
                                messageHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE".equals(action)) {
                // Button-state broadcasts only refresh that tag's state for the fragments and move
                // the selection to it.
                int deviceIndex =  intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
                if (deviceIndex != -1) {
                    if (bleService != null) {
                        selectedDeviceIndex = deviceIndex;
                        sendDeviceStateUpdate(bleService.getDevice(deviceIndex));
                    }
                }
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE".equals(action)) {
                // RSSI broadcasts are handled in the same way as button-state broadcasts.
                int deviceIndex =  intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
                if (deviceIndex != -1) {
                    if (bleService != null) {
                        selectedDeviceIndex = deviceIndex;
                        sendDeviceStateUpdate(bleService.getDevice(deviceIndex));
                    }
                }
            }
        }
    };

    private BroadcastReceiver dfuErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Latches dfuErrorReported, which makes ready_dfu broadcasts and MSG_READ_DFUFLAG no-ops
            // for the rest of this activity instance.
            dfuErrorReported = true;
            intent.getStringExtra("title");
            // Records the failure twice: with the service through reportDfuError, and in AppPrefs
            // as a failed update for that device.
            String message = intent.getStringExtra("msg");
            String device = intent.getStringExtra("device");
            if (bleService != null) {
                bleService.reportDfuError(message, device);
            }
            AppPrefs.setDfuFailed(appContext, device);
        }
    };


    /**
     * Lists exactly the five actions that deviceStateReceiver compares against. onResume registers
     * the receiver with it.
     */
    private static IntentFilter buildScanIntentFilter() {

        final IntentFilter fi = new IntentFilter();

        fi.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
        fi.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE");
        fi.addAction("com.shenzhen.android.rtrivr2.ready_dfu");
        fi.addAction("com.valrolio.rtrivr2.BROADCAST_POPUP_CUBEPRO");
        fi.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE");
        return fi;

    }
    /**
     * Called only through MSG_GATT_PROCESS, after the scan has set pendingDevice. It registers the
     * four update receivers, creates a step handler for that device, and replaces any earlier
     * DfuTask with a new one that it executes. MSG_GATT_RETRY unregisters the receivers before
     * scheduling this again, so they are not registered twice.
     */
    private void startGattSession() {
        if (currentInstance != null) {
            currentInstance = null;
        }
        currentInstance = this;

        connectionReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The default 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent without a
                // state extra is handled as a disconnect.
                int newState = intent.getIntExtra("state", 0);
                String msg = "ScanActivityReceiver connectionStateReceiver: " + newState;
                onConnectionState(newState);
            }
        };

        gattReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (gattHandler != null) {
                    String msg = "ScanActivityReceiver bluetoothGattReceiver: newStep " + intent.getIntExtra("step", -1) + "  error " + intent.getIntExtra("error", -1) + "  memDevValue " + intent.getIntExtra("memDevValue", -1);
                    // Step intents reach the handler only while one exists. The step, error and
                    // memory values in the intent are left for the handler to read.
                    gattHandler.handleStep(intent);
                }
            }
        };

        progressReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // The progress extra is read under exactly this key, so the sender must use the
                // same spelling.
                int progress = intent.getIntExtra("progess", 0);
                String address = intent.getStringExtra("address");

                String msg = "ScanActivityReceiver progressUpdateReceiver: progress " + progress;

                // Maps raw progress to updateProgress codes. 100 or more records the device as
                // done and takes the -6 path, 1 to 99 is an ordinary step, and 0 or less shows 0%.
                // For example, 42 calls updateProgress(0, 42, 100, …), which shows the progress
                // text followed by " 42%" and re-arms the 120 s timeout.
                if (progress >= 100) {
                    AppPrefs.setDfuDone(appContext, address);
                    updateProgress(-6, 0, 0, false, false);
                } else if (progress > 0) {
                    updateProgress(0, progress, 100, false, false);
                } else {
                    updateProgress(0, 0, 0, false, false);
                }
            }
        };

        completeReceiver = new BluetoothGattReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // Completion marks the device done in AppPrefs, code -8 closes the progress dialog
                // and posts MSG_DFU_APPLYPRO, and the tag is then taken out of DFU mode.
                String address = intent.getStringExtra("address");
                AppPrefs.setDfuDone(appContext, address);
                updateProgress(-8, 0, 0, false, false);
                if (bleService != null) {
                    bleService.cancelDfuMode(dfuDeviceIndex);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, new IntentFilter("BluetoothGattUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("ProgressUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(completeReceiver, new IntentFilter("ProgressComplete"));

        // A fresh handler for each session, bound to the device the scan found.
        // discoverCharacteristics fills its characteristic list.
        gattHandler = new GattStepHandler(this);
        gattHandler.setDevice(pendingDevice);
        // Stops a still-running earlier task before it is replaced, so that two connection
        // attempts never run at once.
        if (dfuTask != null) {
            if (dfuTask.getStatus() != AsyncTask.Status.FINISHED) {
                dfuTask.stop();
            }
        }
        dfuTask = null;
        dfuTask = new DfuTask(this, pendingDevice) {
            @Override
            protected void onProgressUpdate(BluetoothGatt... values) {
                super.onProgressUpdate(values);
                // The first published value is the live GATT. Both discoverCharacteristics and the
                // disconnect path read it from GattConnectionHolder.
                GattConnectionHolder.setGatt(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        dfuTask.execute();
    }

    /**
     * Requires a bound bleService, because it reads the account. Any earlier timer is cancelled
     * first. A new one is scheduled with no initial delay and a 10000 ms period, and only when
     * AppPrefs shows a pending check for that account.
     */
    private void startPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (AppPrefs.isCheckPending(appContext, bleService.getAccount())) {
            if (pollTimer == null) {
                pollTimer = new Timer();
                pollTimer.schedule(new ConnectionPollTask(), 0, 10000);
            }
        }
    }

    /**
     * Safe to call repeatedly: it cancels the timer only if one exists and then drops the
     * reference.
     */
    private void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Connects this screen to BleProfileService. On connect it syncs devices, repairs the
     * selection, attaches as a client, starts polling and sends the one-time list request. On an
     * unexpected disconnect it detaches and stops polling.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyApplication.logEnabled = true;

            bleService = ((BleProfileService.LocalBinder) service).getService();
            bleService.setActiveDeviceIndex(-2);

            // Pushes every known device through the service before anything reads the list, so the
            // fragments start from current state.
            syncDeviceList();

            List<BleConnStateData> devices = bleService.getActiveDevices();

            // Clamps the selection into the list. With 3 devices, an index of -1 or 5 becomes 0,
            // and an index of 2 is kept.
            if (devices.size() > 0) {
                if (selectedDeviceIndex < 0 || devices.size() <= selectedDeviceIndex) {
                    selectedDeviceIndex = 0;
                }
            }

            // A second fallback for an empty list, or for a service that returns no device at the
            // clamped index.
            if (bleService.getDevice(selectedDeviceIndex) == null) {
                selectedDeviceIndex = 0;
            }

            // Paired with detachClient in onServiceDisconnected.
            bleService.attachClient();

            startPollTimer();

            // After a login with no devices known yet, MSG_SYNC_DEVICES runs syncDeviceList 2 s
            // later. onPause removes that message if the screen leaves first.
            if (loginFlag) {
                loginFlag = false;
                if (devices.size() == 0) {
                    messageHandler.sendEmptyMessageDelayed(MSG_SYNC_DEVICES, 2000);
                }
            }
            // Only the first bind of this instance asks for the device list. Later binds after
            // onResume reuse the service's list.
            if (!devicesListRequested) {
                devicesListRequested = true;
                BleDevice request = new BleDevice("");
                request.setCommand("request get devices list");
                EventBus.getDefault().post(request);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Detaches before the reference is dropped, mirroring attachClient. The poll timer
            // stops because it needs the service.
            bleService.detachClient();
            bleService = null;

            stopPollTimer();

        }
    };
    /**
     * Starts the service through startServiceCompat and then binds with BIND_AUTO_CREATE.
     * serviceBound records whether bindService returned true, so that unbindBleService only undoes
     * a real binding.
     */
    private void bindBleService() {
        final Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(appContext, BleProfileService.class);
        startServiceCompat(appContext, intent);

        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the system to switch Bluetooth on, using request code 2.
     */
    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 2);
    }

    /**
     * Asks for the full permission set when isRingtoneOnExternal is true, and otherwise for the
     * basic set. Either request is made only if something in that set is not yet granted, and
     * results go through permissionCallback.
     */
    private void checkPermissions() {
        int cancelPermission = PrefsHelper.loadInt(appContext, "com.valrolio.rtrivr2.CAMERA_CANCEL_PERMISSION", 0);
        if (isRingtoneOnExternal()) {
            if (!PermissionHelper.hasAllPermissions(appContext)) {
                PermissionHelper.requestAllPermissions(DeviceListActivity.this, PermissionHelper.ALL_PERMISSIONS, permissionCallback);
            }
        }else {
            if (!PermissionHelper.hasBasicPermissions(appContext)) {
                PermissionHelper.requestBasicPermissions(DeviceListActivity.this, PermissionHelper.BASIC_PERMISSIONS, permissionCallback);
            }
        }
    }

    /**
     * Handles the scan and about controls. Each image and its button share a case by falling
     * through. Nothing happens on scan while unbound, because the login status comes from the
     * service.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.tab1_img_scan:

            case R.id.tab1_btn_scan: {

                if (bleService == null) {
                    break;
                }

                int loginStatus = bleService.getLoginStatus();
                String msg = "features_blescan onclick " + loginStatus;

                // Login status selects the action: 0 opens the scan screen, -1 shows a network
                // error, -255 retries auto-login with the stored credentials, and -100 shows the
                // email-verification dialog. Any other value does nothing.
                if (loginStatus == 0) {
                    openScanScreen();
                } else if (loginStatus == -1) {
                    // An earlier error dialog is dismissed first, so the field always refers to
                    // the one on screen.
                    if (messageDialog != null && messageDialog.isShowing()) {
                        messageDialog.dismiss();
                    }
                    String message = getResources().getString(R.string.network_error_message);
                    messageDialog = new MessageDialog(appContext);
                    messageDialog.setMessage(message);
                    messageDialog.setButton(R.string.ok, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            messageDialog.dismiss();
                        }
                    });
                    messageDialog.show();
                } else if (loginStatus == -255) {
                    BleDevice request = new BleDevice("DeviceListActivity doClick");
                    request.setCommand("request auto log in");
                    request.setServiceName("errorSetAutoLogIn");
                    // Auto-login reuses the email and password kept in AppPrefs and is sent as an
                    // EventBus request.
                    LoginRequest loginRequest = new LoginRequest(AppPrefs.getEmail(appContext), AppPrefs.getPassword(appContext));
                    request.setProfile(loginRequest);
                    EventBus.getDefault().post(request);
                    break;
                } else if (loginStatus == -100) {
                    if (verifyDialog != null && verifyDialog.isShowing()) {
                        verifyDialog.dismiss();
                    }
                    String dialogMessage = getResources().getString(R.string.text_verify_message);
                    String verifyMessage = dialogMessage.replace("%@", AppPrefs.getEmail(appContext));
                    verifyDialog = new LinkDialog(appContext);
                    verifyDialog.setMessage(verifyMessage);
                    verifyDialog.setLinkText("");
                    // Resend posts a "request resend verify" event and closes the dialog. The
                    // primary button only closes it.
                    verifyDialog.setSecondaryButton(R.string.resend, new LinkDialog.SecondaryListener() {
                        @Override
                        public void onClick() {
                            BleDevice resendRequest = new BleDevice("");
                            resendRequest.setCommand("request resend verify");
                            EventBus.getDefault().post(resendRequest);

                            verifyDialog.dismiss();
                        }
                    });
                    verifyDialog.setPrimaryButton(R.string.ok, new LinkDialog.PrimaryListener() {
                        @Override
                        public void onClick() {
                            verifyDialog.dismiss();
                        }
                    });
                    // The link opens the mail app with a fixed recipient and the subject from
                    // resources.
                    verifyDialog.setLinkListener(new LinkDialog.LinkListener() {
                        @Override
                        public void onClick() {
                            verifyDialog.dismiss();

                            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                            mailIntent.setData(Uri.parse("mailto:support@vendor.example"));
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.email_subject));
                            appContext.startActivity(mailIntent);
                        }
                    });
                    verifyDialog.show();
                    // Posted right after the dialog appears, so that the service can re-check
                    // verification while the user reads it.
                    BleDevice request = new BleDevice("");
                    request.setCommand("request checked verified");
                    EventBus.getDefault().post(request);
                }
                break;
            }
            case R.id.tab2_img_about:
            case R.id.tab2_btn_about: {

                // Opens the about screen. If a selected device exists, its product name is passed
                // as an extra; otherwise the selection resets to 0 and the screen opens without
                // the extra.
                Intent intent = new Intent();
                intent.setClass(appContext, AboutActivity.class);
                if (bleService != null) {
                    BleConnStateData deviceData = bleService.getDevice(selectedDeviceIndex);
                    if (deviceData != null) {
                        String productType = getProductName(deviceData.getHardware());
                        intent.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", productType);
                    } else {
                        selectedDeviceIndex = 0;
                    }
                }
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * A no-op while unbound. Called from MSG_CHECK_SERVICE shortly after onCreate.
     */
    private void cancelDisconnectTimer() {
        if (bleService == null) {
            return;
        }
        bleService.cancelDisconnectTimer();
    }

    /**
     * Passes each active device through handleConnStateData and then posts a "request update
     * devices list" BleSession. It does nothing while unbound. It runs on bind, on
     * MSG_SYNC_DEVICES and when a device-list result arrives.
     */
    private void syncDeviceList() {
        if (bleService == null) {
            return;
        }
        BleConnStateData stateData;
        List<BleConnStateData> devices = bleService.getActiveDevices();
        for (int i = 0; i < devices.size(); i++) {
            stateData = devices.get(i);
            bleService.handleConnStateData(stateData);
        }
        BleSession bleSession = new BleSession();
        bleSession.setCommand("request update devices list");
        EventBus.getDefault().post(bleSession);
    }

    /**
     * Non-null only between startGattSession and the next resetDfuState or unregisterDfuReceivers.
     */
    public static DeviceListActivity getCurrentInstance() {
        return currentInstance;
    }

    /**
     * True when the default ringtone's URI text contains "external". For example,
     * ".../media/external/audio/media/12" gives true. An empty result from getRingtoneUri gives
     * false.
     */
    private boolean isRingtoneOnExternal() {
        String ringtoneUri= getRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        if (ringtoneUri != null) {
            if (ringtoneUri.contains("external")) {
                return true;
            }
        }else{
            return true;
        }
        return false;
    }

    private NotificationManager notificationManager;
    private ConfirmDialog2 policyDialog;
    /**
     * Only on API 23 and above, and only when do-not-disturb policy access is missing. The pending
     * MSG_CHECK_SERVICE is removed first, so its background-run prompt does not also appear on
     * this launch.
     */
    private void showNotificationPolicyDialog() {
        if (Build.VERSION.SDK_INT >= 23) {
            notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                messageHandler.removeMessages(MSG_CHECK_SERVICE);
                if (policyDialog != null) {
                    if (policyDialog.isShowing()) {
                        policyDialog.dismiss();
                    }
                }

                policyDialog = new ConfirmDialog2(appContext);
                policyDialog.setMessage(R.string.disturb);
                policyDialog.setPositiveButton(R.string.goset, new ConfirmDialog2.PositiveButtonListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        appContext.startActivity(intent);

                        policyDialog.dismiss();
                    }
                });
                // Each press of the negative button adds one to a counter stored in preferences.
                // For example, 2 becomes 3.
                policyDialog.setNegativeButton(R.string.dont_warm, new ConfirmDialog2.NegativeButtonListener() {
                    @Override
                    public void onClick() {
                        policyDialog.dismiss();
                        int declineCount = PrefsHelper.loadInt(appContext, "com.valrolio.rtrivr2.DISTURB_DIALOG", 0) + 1;
                        PrefsHelper.saveInt(appContext, "com.valrolio.rtrivr2.DISTURB_DIALOG", declineCount);
                    }
                });
                policyDialog.show();
            }
        }
    }

    /**
     * Adds only the list fragment at first. The map fragment is added the first time its tab is
     * chosen. The tab listener switches the fragment, the tab colours and which panels are
     * visible.
     */
    private void setupTabs() {

        DeviceListFragment deviceListFragment = new DeviceListFragment();
        MapFragment mapFragment = new MapFragment();

        fragments = new Fragment[] {deviceListFragment, mapFragment};

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_content, deviceListFragment);
        transaction.commit();
        // A no-op at this point, because currentTab already defaults to 0.
        selectFragment(0);

        RadioGroup tabGroup = findViewById(R.id.tab_group);
        tabScanButton = findViewById(R.id.tab_scan_btn);
        tabDeviceButton = findViewById(R.id.tab_device_btn);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.tab_scan_btn:
                        selectFragment(0);
                        tabScanButton.setTextColor(getResources().getColor(R.color.title_purple));
                        tabDeviceButton.setTextColor(getResources().getColor(R.color.button_white));
                        scanPanel.setVisibility(View.VISIBLE);
                        devicePanel.setVisibility(View.INVISIBLE);
                        bottomPanel.setVisibility(View.VISIBLE);
                        break;
                    case R.id.tab_device_btn:
                        selectFragment(1);
                        tabScanButton.setTextColor(getResources().getColor(R.color.button_white));
                        tabDeviceButton.setTextColor(getResources().getColor(R.color.title_purple));
                        scanPanel.setVisibility(View.INVISIBLE);
                        devicePanel.setVisibility(View.VISIBLE);
                        bottomPanel.setVisibility(View.GONE);
                        break;
                }
            }
        });
        // Checking the scan tab fires the group listener, which applies the scan tab's colours and
        // panel visibility from the start.
        tabScanButton.setChecked(true);
    }

    /**
     * Hides the current fragment and shows the requested one, adding it on first use. Asking for
     * the current position does nothing. For example, the first switch from 0 to 1 hides the list,
     * adds and shows the map, and sets currentTab to 1.
     */
    private void selectFragment(int position) {

        if (currentTab == position) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(fragments[currentTab]);
        if (!fragments[position].isAdded()) {
            transaction.add(R.id.fragment_content, fragments[position]);
            transaction.show(fragments[position]);
        }else{
            transaction.show(fragments[position]);
        }

        transaction.commit();
        currentTab = position;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ConfirmDialog2 locationDialog;
    /**
     * True when either the GPS or the network provider is on.
     */
    boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled | networkEnabled;
    }

    /**
     * Replaces any open copy of this dialog. OK opens the system location settings, and Cancel
     * only closes it.
     */
    private void showLocationSettingsDialog() {
        if (locationDialog != null) {
            if (locationDialog.isShowing()) {
                locationDialog.dismiss();
                locationDialog = null;
            }
        }

        locationDialog = new ConfirmDialog2(appContext);
        locationDialog.setMessage(R.string.gps_service);
        locationDialog.setNegativeButton(R.string.cancel, new ConfirmDialog2.NegativeButtonListener() {
            @Override
            public void onClick() {
                locationDialog.dismiss();
            }
        });
        locationDialog.setPositiveButton(R.string.ok, new ConfirmDialog2.PositiveButtonListener() {
            @Override
            public void onClick() {
                locationDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                appContext.startActivity(intent);
            }
        });
        locationDialog.show();
    }

    /**
     * resetDfuState runs before initScanStrategy. This works because cancelScan only touches
     * scanStrategy while scanning is true, which is still false here. appContext must be set
     * before any of these helpers run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        appContext = this;
        instance = this;

        Intent intent = getIntent();
        boolean bleFirstStart = intent.getBooleanExtra("szeureka_blefirst_start", false);

        loginFlag = intent.getBooleanExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_FLAG", false);

        bottomPanel = findViewById(R.id.ll_bottom);

        ImageButton scanButton = findViewById(R.id.tab1_btn_scan);

        ImageButton aboutButton = findViewById(R.id.tab2_btn_about);

        ImageView tabTitle = findViewById(R.id.cubetracker_title);

        scanPanel = findViewById(R.id.fl_scan);
        devicePanel = findViewById(R.id.fl_device);

        setupTabs();

        // finish() here only ends the activity after onCreate returns, so the following setup
        // steps still run on devices without BLE.
        checkBleFeature();

        // Bluetooth and location are each requested independently. Neither request blocks the rest
        // of onCreate.
        if (!MyApplication.isBluetoothEnabled()) {
            requestBluetoothEnable();
        }

        if (!isLocationEnabled()) {
            showLocationSettingsDialog();
        }

        finishSignInActivities();
        resetDfuState();
        checkPermissions();

        initScanStrategy();
        selectedDeviceIndex = -1;

        SharedPreferences installPrefs = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        Boolean firstGuest = installPrefs.getBoolean("szeureka_firstguest", false);
        SharedPreferences.Editor editor = installPrefs.edit();
        // This install flag is written as true on every creation of the screen.
        editor.putBoolean("szeureka_firstguest", true);
        editor.commit();

        dfuErrorReported = false;

        devicesListRequested = false;
        // The service check runs 200 ms later. showNotificationPolicyDialog removes it if it runs
        // first.
        messageHandler.sendEmptyMessageDelayed(MSG_CHECK_SERVICE, 200);
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle before teardown. resetDfuState then stops any scan, task and
        // receivers tied to this instance.
        instance = null;
        MyApplication.logEnabled = false;

        resetDfuState();

        super.onDestroy();
        dfuErrorReported = false;
    }

    /**
     * Sticky subscription on the main thread: on register in onResume, the most recent sticky
     * BleDevice is also delivered. Commands without a string are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice event) {
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        if ("logout result".equals(command)) {
            // A logout result of 0 returns to the start screen and closes this one.
            if (event.getResult() == 0) {
                Intent startIntent = new Intent();
                startIntent.setClass(appContext, StartFlashActivity.class);
                startActivity(startIntent);
                DeviceListActivity.this.finish();
            }
        } else if ("get devices list result".equals(command)) {
            // A new device list is first applied through syncDeviceList, and the service is then
            // asked to sync.
            syncDeviceList();
            BleDevice syncRequest = new BleDevice("");
            syncRequest.setCommand("request sync devices list");
            EventBus.getDefault().post(syncRequest);
        } else if ("get auto log in".equals(command)) {
            BleDevice devicesListRequest = new BleDevice("");
            devicesListRequest.setCommand("request get devices list");
            EventBus.getDefault().post(devicesListRequest);
        } else if ("request ready devices list".equals(command)) {
            if (bleService == null) {
                return;
            }
            String msg = "EVENTBUS_REQUEST_READY_DEVICESLIST " + bleService.getLoginStatus();
            // Same handling as ConnectionPollTask: once login status is 0, the pending check is
            // cleared, polling stops and the old device list is requested.
            if (bleService.getLoginStatus() == 0) {
                stopPollTimer();
                AppPrefs.setCheckPending(appContext, bleService.getAccount(), false);
                BleDevice oldListRequest = new BleDevice("");
                oldListRequest.setCommand("request get old devices list");
                EventBus.getDefault().post(oldListRequest);
            }
        }
    }

    /**
     * Main-thread handler for BleSession events. Lost and connected tag events refresh the
     * fragments' state for one tag or for all of them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event) {
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        if ("broad disconnect device lost address".equals(command)) {
            // For this command the status field carries the device index. -1 means there is none.
            int deviceIndex = event.getStatus();
            if (deviceIndex != -1) {
                if (bleService != null) {
                    sendDeviceStateUpdate(bleService.getDevice(deviceIndex));
                }
            }
        } else if ("broad connect device current address".equals(command)) {
            if (bleService != null) {
                // Sends one update per device index, from 0 to getDeviceCount() minus 1.
                for (int i = 0; i < bleService.getDeviceCount(); i++) {
                    sendDeviceStateUpdate(bleService.getDevice(i));
                }
            }
        }

        // This command is checked for every BleSession event, independently of the branches above. Its
        // text comes from a string resource.
        String doneString = getResources().getString(R.string.rtc_reset_key);
        if (doneString.equals(command)) {
            if (bleService != null) {
                // Records a failure in the same way as dfuErrorReceiver, but takes the name and
                // address from the event.
                bleService.reportDfuError(event.getDeviceName(), event.getDeviceAddress());
            }

            AppPrefs.setDfuFailed(appContext, event.getDeviceAddress());
        }
    }

    /**
     * Maps two model codes to their own display names and anything else, null included, to the
     * default. The constant-first equals call never dereferences the model.
     */
    private String getProductName(String model) {
        String productName = "Cube";
        if ("Dia_002".equals(model)) {
            productName = "Cube Pro";
        } else if ("Dia_003".equals(model)) {
            productName = "Cube Shadow";
        }
        return productName;
    }

    /**
     * Every request code goes to PermissionHelper with the same callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            PermissionHelper.handleRequestResult(DeviceListActivity.this, requestCode, permissions, grantResults, permissionCallback);
        } else if (requestCode == 98){
            PermissionHelper.handleRequestResult(DeviceListActivity.this, requestCode, permissions, grantResults, permissionCallback);
        } else if (requestCode == 99){
            PermissionHelper.handleRequestResult(DeviceListActivity.this, requestCode, permissions, grantResults, permissionCallback);
        } else {
            PermissionHelper.handleRequestResult(DeviceListActivity.this, requestCode, permissions, grantResults, permissionCallback);
        }
    }

    /**
     * Undoes onResume in reverse: the pending sync is dropped, EventBus and the two receivers are
     * unregistered, and the service is unbound. The update receivers from startGattSession stay
     * registered.
     */
    @Override
    protected void onPause() {
        super.onPause();
        messageHandler.removeMessages(MSG_SYNC_DEVICES);

        EventBus.getDefault().unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuErrorReceiver);

        unbindBleService();
    }

    private MessageDialog messageDialog;
    private LinkDialog verifyDialog;
    @Override
    protected void onResume() {
        super.onResume();

        // Binding comes first, so that broadcasts arriving right after registration can find the
        // service once it connects. Until then they are ignored.
        bindBleService();

        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, buildScanIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(dfuErrorReceiver, new IntentFilter("ProgressError"));

        EventBus.getDefault().register(this);

        // The notification-policy dialog is offered at most once per activity instance.
        if (!policyChecked) {
            policyChecked = true;
            showNotificationPolicyDialog();
        }
    }
    private boolean policyChecked = false;

    /**
     * onServiceDisconnected is not called on a normal unbind, so the reference is cleared and the
     * poll stopped here; the null checks elsewhere rely on this. onServiceConnected restarts it.
     */
    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
            stopPollTimer();
        }
    }

    /**
     * Shows a toast and finishes when the device lacks BLE.
     */
    private void checkBleFeature() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Touch coordinates from the last down and up events. They are compared against panelLocation,
     * panelWidth and panelHeight to detect gestures on the bottom panel.
     */
    private float touchDownX = 0;
    private float touchUpX = 0;

    private float touchDownY = 0;
    private float touchUpY = 0;

    private RelativeLayout bottomPanel;

    private int[] panelLocation = new int[2];

    /**
     * On ACTION_UP, a gesture that started inside the bottom panel opens GetStartActivity, whether
     * it was an upward swipe of more than 50 px or a tap. The bounds are the ones recorded at the
     * last ACTION_DOWN while the panel was visible. Example: panel at (0,1700), 1080×200; a press
     * at (500,1750) released at (500,1650) moves up 100 px and opens the screen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    bottomPanel.getLocationOnScreen(panelLocation);
                    panelWidth = bottomPanel.getWidth();
                    panelHeight = bottomPanel.getHeight();
                }
                break;
            case MotionEvent.ACTION_UP:
                touchUpX = event.getX();
                touchUpY = event.getY();

                String te = "GetStartActivityB llBottomWidth : " + panelWidth;
                te = "GetStartActivityB llBottomHeight : " + panelHeight;
                te = "GetStartActivityB llBottomLocation 1 : " + panelLocation[0];
                te = "GetStartActivityB llBottomLocation 2: " + panelLocation[1];
                te = "GetStartActivityB x1: " + touchDownX;
                te = "GetStartActivityB y1: " + touchDownY;

                // An upward swipe of more than 50 px inside the panel opens the screen and returns
                // at once, so the tap check below does not open it a second time.
                if (touchDownY - touchUpY > 50) {
                    if (touchDownX >= panelLocation[0] && touchDownX <= panelLocation[0] + panelWidth) {
                        if (touchDownY >= panelLocation[1] && touchDownY <= panelLocation[1] + panelHeight) {
                            Intent intent = new Intent(appContext, GetStartActivity.class);
                            startActivity(intent);
                            return super.onTouchEvent(event);
                        }
                    }
                }
                if (touchDownX >= panelLocation[0] && touchDownX <= panelLocation[0] + panelWidth
                        && touchDownY >= panelLocation[1] && touchDownY <= panelLocation[1] + panelHeight) {
                    Intent intent = new Intent(appContext, GetStartActivity.class);
                    startActivity(intent);
                } else {
                    // Outside the panel, a downward drag of more than 100 px just returns the
                    // default handling.
                    if (touchUpY - touchDownY > 100) {
                        return  super.onTouchEvent(event);
                    }

                    if (touchDownX - touchUpX > 50) {
                        // a right-to-left swipe triggers no action
                    }
                }
                break;
        }

        return  super.onTouchEvent(event);
    }

    /**
     * Clears any earlier match, starts the scan and schedules scanTimeoutRunnable for 30 s, which
     * calls cancelScan(true).
     */
    private void startScanWithTimeout() {
        pendingDevice = null;
        scanning = true;
        scanStrategy.startScan();
        messageHandler.postDelayed(scanTimeoutRunnable, 30000);
    }

    /**
     * Full teardown of any update: it stops scanning, removes queued update messages, takes the
     * tag out of DFU mode, stops the task and receivers, and closes the progress dialog. It then
     * broadcasts ExitDFUMode and posts MSG_REMOVE_SCAN 3 s later. It runs from both onCreate and
     * onDestroy.
     */
    private void resetDfuState() {

        cancelScan(false);
        messageHandler.removeMessages(MSG_READ_DFUFLAG);
        messageHandler.removeMessages(MSG_START_DFU);
        messageHandler.removeMessages(MSG_SCAN_RESULT);
        messageHandler.removeMessages(MSG_DFU_TIMEOUT);
        messageHandler.removeMessages(MSG_DFU_APPLYPRO);
        messageHandler.removeMessages(MSG_GATT_STEP);
        messageHandler.removeMessages(MSG_GATT_PROCESS);
        messageHandler.removeMessages(MSG_GATT_RETRY);
        if (bleService != null) {
            bleService.cancelDfuMode(dfuDeviceIndex);
        }

        if (dfuTask != null) {
            if (dfuTask.getStatus() != AsyncTask.Status.FINISHED) {
                dfuTask.stop();
            }
        }
        dfuTask = null;
        GattConnectionHolder.release();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(completeReceiver);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;

        currentInstance = null;

        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        messageHandler.sendEmptyMessageDelayed(MSG_REMOVE_SCAN, 3000);
    }

    /**
     * Connection changes from the GATT session drive retries and the stall timer.
     */
    private void onConnectionState(int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // On disconnect, the GATT service cache is refreshed before the connection is
                // closed; retrying is left to MSG_GATT_RETRY.
                if (GattConnectionHolder.getGatt() != null) {
                    GattHandler.refreshCache(GattConnectionHolder.getGatt());

                    GattConnectionHolder.getGatt().close();
                }
                // Each disconnect, with or without a GATT, schedules one retry.
                messageHandler.sendEmptyMessage(MSG_GATT_RETRY);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                messageHandler.removeMessages(MSG_DFU_TIMEOUT);
                // Once connected, the 120 s stall timer is restarted rather than added a second
                // time. Each progress step restarts it again.
                messageHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, 120000);
                break;
        }
    }

    /**
     * The part of resetDfuState that ends one GATT session. It leaves queued messages, dialogs and
     * DFU mode alone, so MSG_GATT_RETRY can tear down and restart a session.
     */
    private void unregisterDfuReceivers() {
        if (dfuTask != null) {
            if (dfuTask.getStatus() != AsyncTask.Status.FINISHED) {
                dfuTask.stop();
            }
        }
        dfuTask = null;
        GattConnectionHolder.release();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(completeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        currentInstance = null;
    }

    /**
     * Parsing and matching run on the UI thread. An advertisement counts only while targetModel is
     * a supported model, and only if it lists SERVICE_UUID and comes from targetAddress. The first
     * match stores the device and schedules MSG_GATT_PROCESS after 1 s. Any later match posts
     * MSG_SCAN_RESULT, which stops the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final List<UUID> serviceUuids = UuidParser.parseServiceUuids(scanRecord);
                    for (UUID uuid : serviceUuids) {
                        if ("Dia_001".equals(targetModel) || "Dia_002".equals(targetModel) || "Dia_003".equals(targetModel) || "Dialog Semi".equals(targetModel)
                                || "585 rtrivr2".equals(targetModel) || "Da580 bga".equals(targetModel)) {
                            if (uuid.equals(UuidConstants.SERVICE_UUID)) {
                                // Both addresses are lowercased, so the same tag matches whatever
                                // letter case either side uses.
                                if (targetAddress.toLowerCase().equals(device.getAddress().toLowerCase())) {
                                    if (pendingDevice == null) {
                                        pendingDevice = device;
                                        messageHandler.sendEmptyMessageDelayed(MSG_GATT_PROCESS, 1000);
                                    } else {
                                        Message msg = Message.obtain();
                                        msg.what = MSG_SCAN_RESULT;
                                        messageHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private ScanStrategy scanStrategy;
    /**
     * Pre-Lollipop path using the adapter's startLeScan and stopLeScan with the shared callback.
     */
    private ScanStrategy legacyScanStrategy = new ScanStrategy() {
        @Override
        public void startScan() {
            BluetoothAdapter adapter = MyApplication.getBluetoothAdapter();
            adapter.startLeScan(leScanCallback);
        }

        @Override
        public void stopScan() {
            BluetoothAdapter adapter = MyApplication.getBluetoothAdapter();
            adapter.stopLeScan(leScanCallback);
        }
    };

    /**
     * Lollipop path. The scanner, settings and callback are built on the first start and then
     * reused, so stopScan stops exactly the callback that started. The scan uses no filter,
     * low-latency mode and immediate reporting, and sends each result into leScanCallback.
     */
    private ScanStrategy lollipopScanStrategy = new ScanStrategy() {
        BluetoothLeScanner scanner;
        ScanSettings settings;
        ScanCallback scanCallback;

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void startScan() {
            if (scanner == null) {
                BluetoothAdapter adapter = MyApplication.getBluetoothAdapter();
                scanner = adapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        for (ScanResult result : results) {
                            leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        }
                    }
                };
            }
            scanner.startScan(null, settings, scanCallback);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void stopScan() {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    };


    /**
     * Picks a scan path by API level, with 21 (Lollipop) as the boundary. It also creates the
     * timeout runnable that cancelScan removes. This must run before startScanWithTimeout.
     */
    private void initScanStrategy() {
        scanStrategy = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ? legacyScanStrategy : lollipopScanStrategy);
        MyApplication.getInstance();
        scanning = false;
        scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelScan(true);
            }
        };
    }

    /**
     * Forwards the location to the service. It returns true only when the selected device exists;
     * otherwise the selection resets to 0 and it returns false. While unbound it returns false.
     */
    public boolean updateLocation(Location location) {
        if (bleService != null) {
            bleService.updateLocation(location);
            BleConnStateData deviceData = bleService.getDevice(selectedDeviceIndex);
            if (deviceData != null) {
                return true;
            } else {
                selectedDeviceIndex = 0;
            }
        }
        return false;
    }

    /**
     * Tries the default URI for the type, then falls back to getValidRingtoneUri. Exceptions from
     * either call are ignored, and the result is "" rather than null when neither gives a URI.
     */
    private String getRingtoneUri(int type) {
        Uri ringtoneUri = null;
        try {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, type);
        } catch (Exception e) {
        }
        if (ringtoneUri == null) {
            try {
                ringtoneUri = RingtoneManager.getValidRingtoneUri(appContext);
            } catch (Exception e) {
            }
        }
        String uriText;
        if (ringtoneUri == null || ringtoneUri.toString() == null) {
            uriText = "";
        }else {
            uriText = ringtoneUri.toString();
        }

        return uriText;
    }

    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionResult(int requestCode) {
        }
    };


    /**
     * Collects the update characteristics of the connected GATT into gattHandler. A missing GATT,
     * missing services, or no status or data characteristic releases the connection and retries
     * through MSG_GATT_RETRY after 2000 ms.
     */
    public void discoverCharacteristics() {
        if (GattConnectionHolder.getGatt() == null) {
            messageHandler.removeMessages(MSG_GATT_STEP);
            messageHandler.sendEmptyMessageDelayed(MSG_GATT_RETRY, 2000);
            return;
        }
        if (GattConnectionHolder.getGatt().getServices() == null) {
            GattConnectionHolder.release();

            messageHandler.removeMessages(MSG_GATT_STEP);
            messageHandler.sendEmptyMessageDelayed(MSG_GATT_RETRY, 2000);
            return;
        }
        BluetoothGattCharacteristic target = null;
        // Collects the status, data, setup, parameter, size and payload characteristics, and
        // stores the control characteristic in GattConnectionHolder. Only a status or data match
        // sets target, and the last one found is kept.
        for (BluetoothGattService gattService : GattConnectionHolder.getGatt().getServices()) {
            for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics()) {
                if (gattChar.getUuid().equals(BleUuids.STATUS_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                    target = gattChar;
                } else if (gattChar.getUuid().equals(BleUuids.DATA_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                    target = gattChar;
                } else if (gattChar.getUuid().equals(UuidConstants.SETUP_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                } else if (gattChar.getUuid().equals(UuidConstants.PARAMETER_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                } else if (gattChar.getUuid().equals(UuidConstants.SIZE_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                } else if (gattChar.getUuid().equals(UuidConstants.PAYLOAD_UUID)) {
                    gattHandler.characteristics.add(gattChar);
                } else if (gattChar.getUuid().equals(UuidConstants.CONTROL_UUID)) {
                    GattConnectionHolder.setControlCharacteristic(gattChar);
                }
            }
        }

        if (target == null) {

            messageHandler.removeMessages(MSG_GATT_STEP);

            GattConnectionHolder.release();

            messageHandler.sendEmptyMessageDelayed(MSG_GATT_RETRY, 2000);

            return;
        }
        // The collected handler starts first. MSG_GATT_STEP then runs 1 s later, replacing any
        // step already queued.
        gattHandler.start();

        messageHandler.removeMessages(MSG_GATT_STEP);
        messageHandler.sendEmptyMessageDelayed(MSG_GATT_STEP, 1000);
    }

    /**
     * Runs on the Timer's own thread, not the main thread. Once login status is 0, it applies the
     * same clear-and-request step as the "request ready devices list" event.
     */
    private class ConnectionPollTask extends TimerTask {
        @Override
        public void run() {
            if (bleService == null) {
                return;
            }

            if (AppPrefs.isCheckPending(appContext, bleService.getAccount())) {
                if (bleService == null) {
                    return;
                }
                String msg = "EVENTBUS_REQUEST_READY_DEVICESLIST " + bleService.getLoginStatus();
                if (bleService.getLoginStatus() == 0) {
                    stopPollTimer();
                    AppPrefs.setCheckPending(appContext, bleService.getAccount(), false);
                    BleDevice oldListRequest = new BleDevice("");
                    oldListRequest.setCommand("request get old devices list");
                    EventBus.getDefault().post(oldListRequest);
                }
            }
        }
    }

    /**
     * Called from the progress and completion receivers. Every branch does its work on the UI
     * thread. For ordinary steps, isRepeat forces an immediate MSG_DFU_TIMEOUT; otherwise the
     * dialog text gets the percentage and the 120 s stall timer restarts.
     */
    private void updateProgress(final int progressCode, final int progress, final int max, final boolean isRepeat, final boolean isRtcOnly) {
        if (progressDialog == null) {
            return;
        }
        // progressCode is a code, not a flag. -8 comes from the complete broadcast, -6 from
        // reaching 100%, and any other value is an ordinary progress step.
        switch (progressCode) {
            case -8:

                // Completion closes the dialog and the stall timer and hands the rest to
                // MSG_DFU_APPLYPRO.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        messageHandler.removeMessages(MSG_DFU_TIMEOUT);
                        messageHandler.sendEmptyMessage(MSG_DFU_APPLYPRO);
                    }
                });
                break;
            case -6:


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The updated tag leaves DFU mode while its index is still known.
                        if (bleService != null) {
                            bleService.cancelDfuMode(dfuDeviceIndex);
                        }
                        // Clears the target as the timeout path does, but keeps dfuInProgress set
                        // until the user acknowledges the result dialog.
                        targetModel = "";
                        pendingDevice = null;

                        dfuDeviceIndex = -1;
                        targetAddress = "";
                        targetDeviceName = "";
                        targetHardware = "";

                        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                        // Created inside the UI runnable, so it posts to the main thread. The
                        // result dialog appears 200 ms after ExitDFUMode is broadcast.
                        final android.os.Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDfuDialog(2);
                                messageHandler.sendEmptyMessageDelayed(MSG_REMOVE_SCAN, 3000);
                            }
                        }, 200);
                    }
                });

                break;
            default: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A repeat report is treated as a failure at once, through the timeout
                        // path.
                        if (isRepeat) {
                            messageHandler.removeMessages(MSG_DFU_TIMEOUT);
                            messageHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
                        } else {
                            String value = (getResources().getString(R.string.dfu_progress)) + " " + progress + "%";
                            // The placeholder token in the progress text is replaced by the target
                            // tag's name.
                            value = value.replace("CUBE", targetDeviceName);
                            progressDialog.setProgress(progress, value);

                            messageHandler.removeMessages(MSG_DFU_TIMEOUT);
                            messageHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, 120000);
                        }
                    }
                });
                break;
            }
        }
    }

    private boolean scanning;
    private Runnable scanTimeoutRunnable;

    /**
     * Stops an active scan and its 30 s timeout. It posts MSG_DFU_TIMEOUT only when a timeout
     * stopped the scan while a target is set and no matching device was found. A manual stop, or a
     * timeout after a match, reports nothing.
     */
    private void cancelScan(boolean stopByTimeout) {
        if (scanning) {
            scanning = false;
            messageHandler.removeCallbacks(scanTimeoutRunnable);
            scanStrategy.stopScan();
        }
        if (pendingDevice == null && !"".equals(targetModel)) {
            if (stopByTimeout) {
                messageHandler.sendEmptyMessage(MSG_DFU_TIMEOUT);
            }
        }
    }

    /**
     * Event 0 is the update offer, 1 the progress dialog and 2 the finished-update result. Events
     * 0 and 2 first close any progress or result dialog still showing.
     */
    protected void showDfuDialog(int event) {
        switch (event) {
            case 0:
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if (dfuMessageDialog != null) {
                    if (dfuMessageDialog.isShowing()) {
                        dfuMessageDialog.dismiss();
                    }
                }
                dfuPromptDialog = new ConfirmDialog(appContext);
                dfuPromptDialog.setTitle(R.string.rtrivr2_service);
                String message = getResources().getString(R.string.dfu_tip);
                // The placeholder token in the prompt text is replaced by the target tag's name.
                message = message.replace("CUBE", targetDeviceName);
                dfuPromptDialog.setMessage(message);
                dfuPromptDialog.setPrimaryButton(R.string.yes, new ConfirmDialog.PrimaryListener() {
                    @Override
                    public void onClick() {
                        dfuPromptDialog.dismiss();

                        // Yes starts the update only if the tag's state is 4. Any other state
                        // clears dfuInProgress so the tag can be offered again.
                        if (bleService != null && dfuDeviceIndex >= 0) {
                            int status = bleService.getDeviceState(dfuDeviceIndex);
                            if (status == 4) {
                                messageHandler.sendEmptyMessage(MSG_START_DFU);
                            } else {
                                dfuInProgress = false;
                            }
                        }
                    }
                });
                dfuPromptDialog.setSecondaryButton(R.string.dont_warm, new ConfirmDialog.SecondaryListener() {
                    @Override
                    public void onClick() {
                        dfuPromptDialog.dismiss();
                        // Declining frees dfuInProgress and clears the tag's ready flag in the
                        // service.
                        dfuInProgress = false;

                        if (bleService != null) {
                            bleService.setDfuReady(dfuDeviceIndex, false);
                        }
                    }
                });
                dfuPromptDialog.show();
                break;
            case 1:
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                }
                // Any earlier progress dialog is closed and replaced. updateProgress writes into
                // this instance from now on.
                progressDialog = new ProgressDialog(appContext);
                String msg = getResources().getString(R.string.dfu_progress) + " " + getResources().getString(R.string.dfu_process);
                msg = msg.replace("CUBE", targetDeviceName);
                progressDialog.setMessage(msg);
                progressDialog.show();
                break;
            case 2:
                // The stall timer is removed before the result appears, so a late timeout cannot
                // replace the result with a failure.
                messageHandler.removeMessages(MSG_DFU_TIMEOUT);
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                if (dfuMessageDialog != null) {
                    if (dfuMessageDialog.isShowing()) {
                        dfuMessageDialog.dismiss();
                    }
                }
                progressDialog = null;
                dfuMessageDialog = null;
                dfuMessageDialog = new MessageDialog(appContext);
                // A targetHardwareType of 11 selects the latency variant of the message.
                if (targetHardwareType != 11) {
                    dfuMessageDialog.setMessage(R.string.dfu_timeout);
                } else {
                    dfuMessageDialog.setMessage(R.string.dfu_timeout_latency);
                }
                dfuMessageDialog.setButton(R.string.yes, new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick() {
                        dfuMessageDialog.dismiss();
                        // dfuInProgress is cleared here, when the user acknowledges.
                        unregisterDfuReceivers();

                        dfuInProgress = false;
                        messageHandler.sendEmptyMessageDelayed(MSG_REMOVE_SCAN, 3000);
                    }
                });
                dfuMessageDialog.show();

                // Tells listeners that DFU mode ended as soon as the result is shown, before the
                // user presses the button.
                Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                break;
        }
    }

    /**
     * Created as a field, so it is bound to the main looper. Every update step, timeout and retry
     * is ordered here on the main thread.
     */
    private android.os.Handler messageHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_READ_DFUFLAG: {
                    // targetModel is cleared first, so a tag whose model is not supported leaves
                    // no target for the scan or timeout paths. The dfuErrorReported return leaves
                    // dfuCheckQueued set; ready_dfu broadcasts are already dropped while that
                    // latch holds.
                    targetModel = "";
                    if (dfuErrorReported) {
                        return;
                    }

                    if (bleService != null) {
                        targetModel = bleService.getDeviceHardware(msg.arg1);
                        if ("Dia_001".equals(targetModel) || "Dia_002".equals(targetModel) || "Dia_003".equals(targetModel) || "Dialog Semi".equals(targetModel)
                                || "585 rtrivr2".equals(targetModel) || "Da580 bga".equals(targetModel)) {

                            BleDeviceManager data = bleService.getDevice(msg.arg1);
                            bleService.getDeviceBattery(msg.arg1);
                            String log = "MSG_READ_DFUFLAG 3  battery " + bleService.getDeviceBattery(msg.arg1);
                            // Readiness is checked again here, because it may have changed since
                            // the broadcast was queued.
                            if (bleService.isDfuReady(msg.arg1)) {
                                dfuDeviceIndex = msg.arg1;
                                targetAddress = data.getAddress();
                                targetDeviceName = data.getName();
                                targetHardware = data.getHardware();
                                // The image the step handler sends: this model's file in the firmware folder.
                                targetImageFile = MyApplication.getFileByDialog(targetModel);

                                dfuInProgress = true;
                                // The prompt appears 200 ms later through MSG_DFU_DIALOG_READY,
                                // which skips it if a prompt is already open.
                                messageHandler.sendEmptyMessageDelayed(MSG_DFU_DIALOG_READY, 200);
                            }
                        }
                    }
                    // Reached for both supported and unsupported tags, so a later broadcast can
                    // queue a new check.
                    dfuCheckQueued = false;
                    break;
                }
                // The ready flag is cleared and DFU_READY is broadcast with the tag index. The
                // progress dialog is shown, the 30 s scan starts, and the 300 s overall timeout is
                // armed.
                case MSG_START_DFU: {
                    if (bleService != null) {
                        bleService.setDfuReady(dfuDeviceIndex, false);
                    }
                    Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_DFU_READY");
                    intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", dfuDeviceIndex);
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

                    showDfuDialog(1);

                    startScanWithTimeout();

                    messageHandler.sendEmptyMessageDelayed(MSG_DFU_TIMEOUT, 300000);
                    break;
                }
                // Offers the background-run screen when the stored kill counter has changed since
                // the last offer. Example: kill 3, shown 2, count 1 stores shown 3 and count 2,
                // and because 2 < 4 and 2 > 0 the screen opens. A change from shown 0 is stored
                // but not offered, and after four offers none follow.
                case MSG_CHECK_SERVICE: {
                    cancelDisconnectTimer();
                    if (Build.VERSION.SDK_INT >= 23) {
                        SharedPreferences installPrefs = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
                        int killCount = installPrefs.getInt("szeureka_service_kill", 0);
                        int shownKillCount = installPrefs.getInt("szeureka_service_kill_pop_new", 0);
                        int popCount = installPrefs.getInt("szeureka_service_kill_pop_count", 0);
                        if (shownKillCount != killCount) {
                            int newPopCount = popCount + 1;
                            SharedPreferences.Editor editor = installPrefs.edit();
                            editor.putInt("szeureka_service_kill_pop_new", killCount);
                            editor.putInt("szeureka_service_kill_pop_count", newPopCount);
                            editor.apply();
                            if (newPopCount < 4 && shownKillCount > 0) {
                                Intent backgroundIntent = new Intent(appContext, NetRunBackgroundActivity.class);
                                backgroundIntent.putExtra("szeureka_blefirst_start", true);
                                startActivity(backgroundIntent);
                            }
                        }
                    }
                    break;
                }
                case MSG_SYNC_DEVICES:
                    syncDeviceList();
                    break;
                // A second matching advertisement stops the scan. The first match has already
                // scheduled the GATT session.
                case MSG_SCAN_RESULT:
                    cancelScan(false);
                    break;
                // Failure path: it stops the scan, takes the tag out of DFU mode and closes both
                // dialogs. For supported models it ends the GATT session while targetModel still
                // holds the model. It then clears the target and shows install-failed, whose
                // button frees dfuInProgress.
                case MSG_DFU_TIMEOUT: {
                    cancelScan(false);
                    if (bleService != null) {
                        bleService.cancelDfuMode(dfuDeviceIndex);
                    }
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (dfuMessageDialog != null) {
                        if (dfuMessageDialog.isShowing()) {
                            dfuMessageDialog.dismiss();
                        }
                    }

                    progressDialog = null;
                    dfuMessageDialog = null;
                    if ("Dia_001".equals(targetModel) || "Dia_002".equals(targetModel) || "Dia_003".equals(targetModel) || "Dialog Semi".equals(targetModel)
                            || "585 rtrivr2".equals(targetModel) || "Da580 bga".equals(targetModel)) {
                        messageHandler.removeMessages(MSG_GATT_STEP);
                        messageHandler.removeMessages(MSG_GATT_PROCESS);
                        messageHandler.removeMessages(MSG_GATT_RETRY);
                        unregisterDfuReceivers();
                    }
                    messageHandler.removeMessages(MSG_DFU_TIMEOUT);

                    targetModel = "";
                    pendingDevice = null;

                    dfuDeviceIndex = -1;
                    targetAddress = "";
                    targetDeviceName = "";
                    targetHardware = "";

                    dfuMessageDialog = new MessageDialog(appContext);
                    dfuMessageDialog.setMessage(R.string.install_failed);
                    dfuMessageDialog.setButton(R.string.yes, new MessageDialog.DialogButtonListener() {
                        @Override
                        public void onClick() {
                            dfuInProgress = false;
                            dfuMessageDialog.dismiss();
                            messageHandler.sendEmptyMessageDelayed(MSG_REMOVE_SCAN, 3000);
                        }
                    });
                    dfuMessageDialog.show();

                    Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    break;
                }
                // Success path after the complete broadcast. It closes the dialogs, clears the
                // target, frees dfuInProgress at once, unlike the timeout path, and broadcasts
                // ExitDFUMode.
                case MSG_DFU_APPLYPRO: {
                    cancelScan(false);
                    messageHandler.sendEmptyMessageDelayed(MSG_REMOVE_SCAN, 3000);
                    if (bleService != null) {
                        bleService.cancelDfuMode(dfuDeviceIndex);
                    }
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (dfuMessageDialog != null) {
                        if (dfuMessageDialog.isShowing()) {
                            dfuMessageDialog.dismiss();
                        }
                    }

                    progressDialog = null;
                    dfuMessageDialog = null;

                    targetModel = "";
                    pendingDevice = null;

                    dfuDeviceIndex = -1;
                    targetAddress = "";
                    targetDeviceName = "";
                    targetHardware = "";
                    dfuInProgress = false;
                    if ("Dia_001".equals(targetModel) || "Dia_002".equals(targetModel) || "Dia_003".equals(targetModel) || "Dialog Semi".equals(targetModel)
                            || "585 rtrivr2".equals(targetModel) || "Da580 bga".equals(targetModel)) {
                        messageHandler.removeMessages(MSG_GATT_STEP);
                        messageHandler.removeMessages(MSG_GATT_PROCESS);
                        messageHandler.removeMessages(MSG_GATT_RETRY);
                        unregisterDfuReceivers();
                    }

                    Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ExitDFUMode");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    break;
                }
                // Guards against a second prompt when two checks complete close together.
                case MSG_DFU_DIALOG_READY:
                    if (dfuPromptDialog != null && dfuPromptDialog.isShowing()) {
                        break;
                    }
                    showDfuDialog(0);
                    break;
                // Rebuilds the step handler and keeps only the device and the reconnecting flag
                // from the previous one. It then passes the target's hardware, image file and
                // type, and drives it with a synthetic step 1 update intent.
                case MSG_GATT_STEP: {
                    BluetoothDevice currentDevice = gattHandler.getDevice();
                    boolean reconnecting = gattHandler.isReconnecting();
                    gattHandler = new GattStepHandler(DeviceListActivity.this);
                    gattHandler.setDevice(currentDevice);
                    gattHandler.setReconnecting(reconnecting);
                    gattHandler.setParameters(targetHardware, targetImageFile, targetHardwareType);
                    Intent stepIntent = new Intent();
                    stepIntent.setAction("BluetoothGattUpdate");
                    stepIntent.putExtra("step", 1);
                    gattHandler.handleStep(stepIntent);
                    break;
                }
                // Begins, or after a retry restarts, the GATT session for pendingDevice.
                case MSG_GATT_PROCESS:
                    startGattSession();
                    break;
                // Ends the current session and, unless the handler reports it finished, starts a
                // new one 2 s later. A disconnect, a missing GATT or missing characteristics all
                // lead here.
                case MSG_GATT_RETRY:
                    unregisterDfuReceivers();
                    if (!gattHandler.isFinished()) {
                        messageHandler.sendEmptyMessageDelayed(MSG_GATT_PROCESS, 2000);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns the selected device's marker only when its connection state differs from the last
     * returned state, or while the last state is 4. Example: last 0 and now 2 returns the marker
     * and stores 2; asking again with state 2 returns null. While the last state is 4, the marker
     * is returned on every call.
     */
    public MarkerOptions getMarkerOptions() {
        if (bleService != null) {
            BleConnStateData data = bleService.getDevice(selectedDeviceIndex);
            if (data != null) {
                MarkerOptions options = bleService.getMarkerOptions(data.getAddress());
                if (options != null) {
                    int markerState = bleService.getConnectState(data.getAddress());
                    if (markerState != lastMarkerState || lastMarkerState == 4) {
                        lastMarkerState = markerState;
                        return options;
                    }
                }
            } else {
                selectedDeviceIndex = 0;
            }
        }
        return null;
    }

    /**
     * Returns null while unbound. Otherwise it returns the service's active device list.
     */
    public List<BleConnStateData> getDeviceList() {
        if (bleService == null) {
            return null;
        }
        return bleService.getActiveDevices();
    }

    /**
     * Refuses when the active device count has reached BleProfileService.maxConnections. Otherwise
     * it opens the scan screen if Bluetooth is on, or asks to enable it.
     */
    private void openScanScreen() {
        if (bleService == null) {
            return;
        }
        if (bleService.getActiveDevices().size() >= BleProfileService.maxConnections) {
            Toast.makeText(appContext, R.string.message_max_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MyApplication.isBluetoothEnabled()) {
            Intent scanIntent = new Intent();
            scanIntent.setClass(appContext, ReadyScanActivity.class);
            startActivity(scanIntent);
        } else {
            requestBluetoothEnable();
        }
    }

    /**
     * Closes the sign-in screens through their static handles, so that Back from this screen does
     * not return to them.
     */
    private final void finishSignInActivities() {
        Activity signIn = NetSignInActivity.instance;
        if (signIn != null) {
            signIn.finish();
        }
        Activity readyCreateSignIn = NetReadyCreateSignInActivity.instance;
        if (readyCreateSignIn != null) {
            readyCreateSignIn.finish();
        }
    }

    /**
     * Wraps one tag's state in a "request update device state" BleSession for EventBus
     * subscribers. The value from getDevice is passed on unchecked.
     */
    private void sendDeviceStateUpdate(BleConnStateData deviceStateData) {
        BleSession bleSession = new BleSession();
        bleSession.setCommand("request update device state");
        bleSession.setConnState(deviceStateData);
        EventBus.getDefault().post(bleSession);
    }
}
