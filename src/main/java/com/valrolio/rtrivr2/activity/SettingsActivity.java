/*
 * Shows and edits the settings of one BLE device, passed in the launching intent under
 * "devAddress", and keeps them in step with BleProfileService and DeviceSettingsDatabase. onCreate
 * loads the device's DeviceSettingsRecord, wires the views and binds the service. When the service
 * connects, onServiceConnected fills in battery, firmware, reliability level and tag ringtone from
 * it. Each onResume reloads the record, refreshes the status rows and registers a local battery
 * receiver; onPause unregisters it after sending any name change. Unbinding the device goes out as
 * a BleSession on EventBus, and a matching result event closes the screen. onDestroy saves the
 * name and record through the service and unbinds.
 */
package com.valrolio.rtrivr2.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.valrolio.rtrivr2.activity.smart_remider.SmartReminderActivity;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.FileUtils;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.ui.MessageDialog2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {
    /**
     * Holds the edited device name. onPause and saveAndUnbind send it to the service only when it
     * is non-empty and differs from device.getName().
     */
    private EditText nameEdit;
    private TextView safeZoneView;
    private TextView alarmView;
    private ToggleButton notifyToggle;
    private TextView disconnectAlertView;
    private TextView phoneRingtoneView;
    /**
     * Set from a camera result or by loadPhoto decoding the saved file, and cleared to null by
     * updateStatusViews.
     */
    private Bitmap photo;
    /**
     * Loaded in onCreate and loaded again on every onResume, which replaces the earlier instance.
     * The photo path and ringtone source are written into it, and saveDeviceSettings passes it to
     * the service.
     */
    private DeviceSettingsRecord deviceRecord;
    private boolean silenced;
    private RelativeLayout levelLayout;
    private RadioRealButtonGroup levelGroup;
    private RadioRealButton firstButton;
    private RadioRealButton secondButton;
    private RadioRealButton thirdButton;
    private RelativeLayout tagRingtoneLayout;
    /**
     * Empty means nothing was picked in the phone ringtone picker since the last pick was applied.
     * initRingtone then reads the title from the record's stored source; a non-empty title means a
     * picked URI still has to be copied into the record.
     */
    private String ringtoneTitle = "";
    /**
     * When true, switching the notify toggle on shows no dialog. The toggle listener resets it to
     * false after every change.
     */
    private boolean ignoreCheck = false;
    /**
     * When true, the camera bitmap is rotated 90 degrees before it is saved.
     */
    private boolean rotatePhoto = false;
    private MessageDialog2 messageDialog;
    private Context context;
    /**
     * Starts as the parcelable from the intent and is replaced by the service's own instance in
     * onServiceConnected. Its MAC address is the key for the record, the preferences and the
     * service calls.
     */
    private BleConnStateData device;
    private BleProfileService bleService;
    /**
     * The device's slot in the service, looked up by MAC. It is -1 after the service disconnects,
     * and updateBattery then does nothing.
     */
    private int deviceIndex;
    private TextView tagRingtoneTitleView;
    private TextView batteryText;
    private TextView tagRingtoneView;
    private ImageView clearButton;
    private ConfirmDialog2 confirmDialog;
    /**
     * String form of the phone ringtone URI. It comes from the record or from the picker, and
     * doClick passes it to the picker as the current selection.
     */
    private String ringtoneUri;
    private TextView unbindView;
    /**
     * Registered in onResume and unregistered in onPause, so battery broadcasts are handled only
     * while the screen is resumed.
     */
    private BroadcastReceiver commonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = "mCommonBroadcastReceiver else : " + action;
            // The service sends the device's slot index in this extra.
            BleConnStateData broadcastDevice = bleService == null ? null
                    : bleService.getDevice(intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1));
            // Acts only on broadcasts whose device has this screen's MAC. With no service or a
            // missing extra (-1), broadcastDevice is null and the broadcast is ignored.
            if (device != null && device.getAddress() != null && broadcastDevice != null
                    && broadcastDevice.getAddress().equals(device.getAddress())) {
                if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
                    // deviceIndex is refreshed from the MAC before the battery is read, so later
                    // renames and saves use the same slot.
                    deviceIndex = bleService.getDeviceIndexByMac(device.getAddress());
                    updateBattery(deviceIndex);
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Steps run in this order: take the service, enable the toggle, find the slot by MAC,
            // swap in the service's device, then read battery, firmware, hardware, level and
            // ringtone from it. Each later step depends on device and deviceIndex being set first.
            bleService = ((BleProfileService.LocalBinder) iBinder).getService();
            notifyToggle.setEnabled(true);
            deviceIndex = bleService.getDeviceIndexByMac(device.getAddress());
            device = bleService.getDevice(deviceIndex);
            updateBattery(deviceIndex);
            // Pushes the record loaded in onCreate to the service as soon as the binding exists.
            bleService.saveDeviceSettings(deviceIndex, deviceRecord);
            String firmwareVersion = bleService.getFirmwareVersion(device.getAddress());
            String firmwareText = "";
            // A non-empty version becomes a label string plus a space plus the version, e.g.
            // version "1.2" gives "<label> 1.2" in batteryText. An empty version hides the view.
            if (!"".equals(firmwareVersion)) {
                firmwareText = getResources().getString(2131689851) + " " + firmwareVersion;
            }
            if (TextUtils.isEmpty(firmwareText)) {
                batteryText.setVisibility(View.GONE);
            } else {
                batteryText.setVisibility(View.VISIBLE);
                batteryText.setText(firmwareText);
            }
            // Hiding tagRingtoneView for "Nor_001" also skips the ringtone label switch below, since
            // that switch runs only while the label is visible.
            if ("Nor_001".equals(device.getHardware())) {
                tagRingtoneLayout.setVisibility(View.GONE);
                tagRingtoneView.setVisibility(View.GONE);
            }
            // Stored levels 1 to 3 select positions 0 to 2 in the group, e.g. level 2 selects
            // position 1. A level of 0 or below hides the whole selector.
            if (device.getReliabilityLevel() >= 1) {
                levelLayout.setVisibility(View.VISIBLE);
                levelGroup.setPosition(device.getReliabilityLevel() - 1, false);
            } else {
                levelLayout.setVisibility(View.GONE);
            }
            if (tagRingtoneView.getVisibility() == View.VISIBLE) {
                // Tag ringtone codes 5 to 9 each map to their own label. Any other code leaves the
                // label text as it is, and onActivityResult uses the same mapping for request 102.
                switch (bleService.getRingtone(device.getAddress())) {
                    case 5:
                        tagRingtoneView.setText(2131690331);
                        break;
                    case 6:
                        tagRingtoneView.setText(2131690332);
                        break;
                    case 7:
                        tagRingtoneView.setText(2131690333);
                        break;
                    case 8:
                        tagRingtoneView.setText(2131690334);
                        break;
                    case 9:
                        tagRingtoneView.setText(2131690335);
                        break;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With bleService null, updateBattery, the tag ringtone row and the rename in onPause
            // all do nothing until a new connection.
            bleService = null;
            deviceIndex = -1;
        }
    };

    public SettingsActivity() {
        new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int permissionRequestCode) {
                if (permissionRequestCode == 99) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    startActivityForResult(intent, 100);
                }
            }
        };
    }

    /**
     * Only the battery level action is added, so it is the only action commonReceiver is given.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL");
        return intentFilter;
    }

    /**
     * Each case groups several view ids that open the same screen, so a row and its labels act
     * alike. Most screens get the whole device object under the key "devAddress".
     */
    public void doClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case 2131230992:
            case 2131231096:
            case 2131231097:
            case 2131231098:
                intent = new Intent();
                intent.putExtra("devAddress", device);
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", device.getAddress());
                intent.setClass(context, NetSafeZoneSettingsActivity.class);
                startActivity(intent);
                break;
            case 2131230991:
            case 2131231093:
            case 2131231094:
            case 2131231095:
                intent = new Intent();
                intent.putExtra("devAddress", device);
                intent.setClass(context, TimeActivity.class);
                startActivity(intent);
                break;
            case 2131230907:
            case 2131230987:
            case 2131231091:
            case 2131231092:
                intent = new Intent();
                intent.putExtra("devAddress", device);
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", device.getAddress());
                intent.setClass(context, DisconnectionNotificationActivity.class);
                startActivity(intent);
                break;
            case 2131231108:
            case 2131231110:
            case 2131231111:
                // Opens the system ringtone picker with request code 2, with the default and
                // silent entries hidden and ringtoneUri preselected. onActivityResult sets
                // ringtoneTitle and ringtoneUri, and initRingtone in the following onResume shows
                // the title and copies the URI into the record.
                intent = new Intent("android.intent.action.RINGTONE_PICKER");
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                startActivityForResult(intent, 2);
                break;
            case 2131230989:
            case 2131230990:
            case 2131231218:
            case 2131231219:
                // Both extras come from the service, so the row does nothing until it connects.
                if (bleService == null) break;
                // CubeRingtoneActivity gets the current tag ringtone code and its maximum. Its
                // "RingTone" result, under request 102, updates the label.
                intent = new Intent();
                intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", device.getAddress());
                intent.putExtra("RingTone", bleService.getRingtone(device.getAddress()));
                intent.putExtra("RingToneMax", bleService.getRingtoneMax(device.getAddress()));
                intent.setClass(context, CubeRingtoneActivity.class);
                startActivityForResult(intent, 102);
                break;
            case 2131231099:
            case 2131231100:
            case 2131231101:
                intent = new Intent();
                intent.putExtra("devAddress", device.getAddress());
                intent.setClass(context, SmartReminderActivity.class);
                startActivityForResult(intent, -1);
                break;
            case 2131231135:
            case 2131231136:
            case 2131231137:
                intent = new Intent();
                intent.setClass(context, NetRunBackgroundActivity.class);
                startActivity(intent);
                break;
            case 2131231278:
            case 2131231279:
                // Same result as the back key in onKeyDown: RESULT_OK, then finish.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String resultMessage = "onActivityResult " + requestCode + " " + resultCode;
        // Request 100 is the camera, 102 is the tag ringtone screen, and any other code with
        // RESULT_OK is treated as a ringtone pick.
        if (100 == requestCode) {
            if (RESULT_OK == resultCode) {
                String externalStorageState = Environment.getExternalStorageState();
                if (externalStorageState != null && externalStorageState.equals("mounted")) {
                    // When a capture intent sets no output file, the camera returns a small bitmap
                    // in the "data" extra, which is what is read here.
                    photo = (Bitmap) intent.getExtras().get("data");
                    if (rotatePhoto) {
                        Matrix matrix = new Matrix();
                        matrix.reset();
                        matrix.setRotate(90.0f);
                        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    }
                    if (photo != null) {
                        File file = new File("/sdcard/myImage/");
                        file.mkdirs();
                        String imagePath = BleConstants.imagePathFor(device.getAddress());
                        String writeMessage = "write file path." + imagePath;
                        FileOutputStream fileOutputStream = null;
                        try {
                            // Each device's image goes to its own path, built from the MAC by
                            // BleConstants.imagePathFor.
                            fileOutputStream = new FileOutputStream(imagePath);
                            // PNG is lossless, so the quality value 72 has no effect on the
                            // output.
                            photo.compress(Bitmap.CompressFormat.PNG, 72, fileOutputStream);
                            // The path reaches the record and the database only after the stream
                            // opened. On FileNotFoundException these steps are skipped, and the
                            // record keeps its old path.
                            deviceRecord.setImageBackgroundPath(imagePath);
                            bleService.setReconnecting(deviceIndex, true);
                            DeviceSettingsDatabase.getInstance().openDatabase();
                            DeviceSettingsDatabase.getInstance().updateRecord(deviceRecord);
                            DeviceSettingsDatabase.getInstance().closeDatabase();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            // The stream is flushed and closed whether or not the steps above
                            // threw.
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Reloads photo from the path now stored in the record.
                        loadPhoto();
                    }
                }
            }
        } else if (102 == requestCode) {
            if (RESULT_OK == resultCode) {
                // A missing extra defaults to code 5, which shows the first label.
                switch (intent.getIntExtra("RingTone", 5)) {
                    case 5:
                        tagRingtoneView.setText(2131690331);
                        break;
                    case 6:
                        tagRingtoneView.setText(2131690332);
                        break;
                    case 7:
                        tagRingtoneView.setText(2131690333);
                        break;
                    case 8:
                        tagRingtoneView.setText(2131690334);
                        break;
                    case 9:
                        tagRingtoneView.setText(2131690335);
                        break;
                }
            }
        } else if (RESULT_OK == resultCode) {
            Uri uri;
            switch (requestCode) {
                case 1:
                    uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // A null URI clears ringtoneTitle and leaves ringtoneUri unchanged, so
                    // initRingtone reloads the title from the record instead of saving a new
                    // source.
                    if (uri == null) {
                        ringtoneTitle = "";
                        break;
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtoneTitle = ringtone.getTitle(context);
                        ringtoneUri = uri.toString();
                        String pickedMessage = "pickedUri " + uri.toString();
                        break;
                    }
                case 2:
                    uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri == null) {
                        ringtoneTitle = "";
                        break;
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtoneTitle = ringtone.getTitle(context);
                        ringtoneUri = uri.toString();
                        String pickedMessage = "pickedUri " + uri.toString();
                        break;
                    }
                case 3:
                    uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri == null) {
                        ringtoneTitle = "";
                        break;
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtoneTitle = ringtone.getTitle(context);
                        ringtoneUri = uri.toString();
                        String pickedMessage = "pickedUri " + uri.toString();
                        break;
                    }
                case 4:
                    // Request code 4 takes the URI from the intent data rather than from the
                    // picker's extra.
                    uri = intent.getData();
                    if (uri == null) {
                        ringtoneTitle = "";
                        break;
                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtoneTitle = ringtone.getTitle(context);
                        ringtoneUri = uri.toString();
                        String pickedMessage = "pickedUri " + uri.toString();
                        break;
                    }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. device must be read before initViews, which shows its name, and before
        // the record lookup by its MAC.
        super.onCreate(savedInstanceState);
        setContentView(2131427379);
        setStatusBarColor(2131034314);
        context = this;
        Intent intent = getIntent();
        device = intent.getParcelableExtra("devAddress");
        intent.getStringExtra("category");
        initViews(savedInstanceState);
        // Each database access here opens the shared instance, does one load or update, and closes
        // it again.
        DeviceSettingsDatabase.getInstance().openDatabase();
        deviceRecord = DeviceSettingsDatabase.getInstance().loadRecord(device.getAddress());
        DeviceSettingsDatabase.getInstance().closeDatabase();
        batteryText = (TextView) findViewById(2131231195);
        tagRingtoneTitleView = (TextView) findViewById(2131231219);
        tagRingtoneView = (TextView) findViewById(2131230990);
        clearButton = (ImageView) findViewById(2131231019);
        // Clearing the text fires the name watcher, which then hides this button.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText("");
            }
        });

        TextView smartReminderView = (TextView) findViewById(2131231099);
        RelativeLayout reminderLayout = (RelativeLayout) findViewById(2131231101);
        unbindView = (TextView) findViewById(2131231356);
        unbindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog = new ConfirmDialog2(context);
                confirmDialog.setMessage(2131689692);
                confirmDialog.setPositiveButton(2131690070, new ConfirmDialog2.PositiveButtonListener() {
                    @Override
                    public void onClick() {
                        // Asks for the unbind over EventBus with result 0. The screen closes only
                        // when onMessageEvent later receives "result unbound device" with result
                        // 0.
                        BleSession bleSession = new BleSession();
                        bleSession.setCommand("request unbound device");
                        bleSession.setDeviceAddress(device.getAddress());
                        bleSession.setResult(0);
                        EventBus.getDefault().post(bleSession);
                        String message = "MAC_DELETE: " + device.getAddress();
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.setNegativeButton(2131689574, new ConfirmDialog2.NegativeButtonListener() {
                    @Override
                    public void onClick() {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
        // Binding completes asynchronously, and the connection callback runs on the main thread
        // only after onCreate returns. So the layouts and group found below are set before
        // onServiceConnected uses them.
        bindBleService();
        tagRingtoneLayout = (RelativeLayout) findViewById(2131231218);
        // Needed for onMessageEvent, and undone in onDestroy.
        EventBus.getDefault().register(this);
        levelLayout = (RelativeLayout) findViewById(2131231221);
        levelGroup = (RadioRealButtonGroup) findViewById(2131231187);
        firstButton = (RadioRealButton) findViewById(2131231184);
        secondButton = (RadioRealButton) findViewById(2131231185);
        thirdButton = (RadioRealButton) findViewById(2131231186);
        levelGroup.setOnPositionChangedListener(new RadioRealButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(RadioRealButton radioRealButton, int currentPosition, int lastPosition) {
                // The selected button gets one text color and the other two get a second color.
                // Positions other than 0 to 2 leave the colors unchanged.
                switch (currentPosition) {
                    case 0:
                        firstButton.setTextColor(getResources().getColor(2131034148));
                        secondButton.setTextColor(getResources().getColor(2131034174));
                        thirdButton.setTextColor(getResources().getColor(2131034174));
                        break;
                    case 1:
                        firstButton.setTextColor(getResources().getColor(2131034174));
                        secondButton.setTextColor(getResources().getColor(2131034148));
                        thirdButton.setTextColor(getResources().getColor(2131034174));
                        break;
                    case 2:
                        firstButton.setTextColor(getResources().getColor(2131034174));
                        secondButton.setTextColor(getResources().getColor(2131034174));
                        thirdButton.setTextColor(getResources().getColor(2131034148));
                        break;
                    default:
                        break;
                }
                // Stores position + 1, which matches the level - 1 used when the service connects.
                // For example, position 0 stores level 1.
                // Before the service connects nothing is stored, and onServiceConnected then moves the
                // group back to the stored level.
                if (bleService != null) bleService.setReliabilityLevel(device.getAddress(), currentPosition + 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleSession bleSession = new BleSession();
        bleSession.setCommand("request update device settings info");
        // The update request is posted before unbinding. saveAndUnbind then saves the name
        // and settings while the service is still bound.
        bleSession.setDeviceAddress(device.getAddress());
        EventBus.getDefault().post(bleSession);
        saveAndUnbind();
        // Unregistered last, after the final BleSession has been posted.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the screen with RESULT_OK, like the close row in
        // doClick.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delivered on the main thread, so finish() can be called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event) {
        // Only "result unbound device" with result 0 closes the screen. Null commands, other
        // commands and other results are ignored.
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        if (command.equals("result unbound device")) {
            String message = "MAC_DELETE: EVENTBUS_RESULT_UNBOUND_DEVICE old " + deviceRecord.getAddress();
            message = "MAC_DELETE: EVENTBUS_RESULT_UNBOUND_DEVICE " + event.getDeviceAddress();
            if (event.getResult() == 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        // Sends the name before super.onPause. device.setName makes the same check in
        // saveAndUnbind skip it later, so an unchanged name is sent only once.
        if (bleService != null) {
            String editName = nameEdit.getText().toString();
            if (!"".equalsIgnoreCase(editName) && !device.getName().equals(editName)) {
                bleService.renameDevice(deviceIndex, editName);
                device.setName(editName);
            }
        }
        super.onPause();
        // Pairs with the registration at the end of onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commonReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Groups 1, 2 and 3 set 16 sp for the ringtone title and 14 sp for its value. Group 0
        // keeps the sizes from the layout.
        int languageGroup = getLanguageGroup();
        if (languageGroup == 1) {
            tagRingtoneTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            tagRingtoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        } else if (languageGroup == 2) {
            tagRingtoneTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            tagRingtoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        } else if (languageGroup == 3) {
            tagRingtoneTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            tagRingtoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        }
        // Reloads the stored record every time the screen comes back, for example after a
        // sub-screen closes. This replaces the instance in memory before initRingtone writes any
        // pending ringtone pick into it.
        DeviceSettingsDatabase.getInstance().openDatabase();
        deviceRecord = DeviceSettingsDatabase.getInstance().loadRecord(device.getAddress());
        DeviceSettingsDatabase.getInstance().closeDatabase();
        initRingtone();
        LocalBroadcastManager.getInstance(this).registerReceiver(commonReceiver, createIntentFilter());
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
     * Lowercases the language code and checks the substrings in the order below; the first match
     * wins. For example, "es", "it" and "fr" give 3, "ja" gives 2, and "pt", "de" or anything else
     * such as "en" gives 0.
     */
    private int getLanguageGroup() {
        String language = Locale.getDefault().getLanguage();
        if (language.toLowerCase().contains("es")) {
            return 3;
        } else if (language.toLowerCase().contains("it")) {
            return 3;
        } else if (language.toLowerCase().contains("pt")) {
            return 0;
        } else if (language.toLowerCase().contains("ja") || language.toLowerCase().contains("jp")) {
            return 2;
        } else if (language.toLowerCase().contains("de")) {
            return 0;
        } else if (language.toLowerCase().contains("fr")) {
            return 3;
        } else {
            return 0;
        }
    }

    protected void initViews(Bundle savedInstanceState) {

        // Called from onCreate after device is set, so the field can be seeded with the device
        // name.
        nameEdit = (EditText) findViewById(2131230919);
        nameEdit.setText(device.getName());
        nameEdit.clearFocus();
        // The watcher is added after setText, so the first name does not fire it while clearButton
        // is still unassigned.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        disconnectAlertView = (TextView) findViewById(2131230987);
        safeZoneView = (TextView) findViewById(2131230992);
        alarmView = (TextView) findViewById(2131230991);
        notifyToggle = (ToggleButton) findViewById(2131231128);
        // Its listener calls the service, so onServiceConnected enables it.
        notifyToggle.setEnabled(false);
        phoneRingtoneView = (TextView) findViewById(2131231110);
    }

    // Returns true at most once per calendar day for the given key
    private boolean shouldShowToday(String key) {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall",
                MODE_PRIVATE);
        // With no value stored, getLong returns its default, the current time, so the first call
        // saves the time and returns true. Later calls compare year and day of year in the default
        // calendar. For example, a value stored at 23:50 and a call at 00:10 the next day give a
        // new day, so it stores and returns true.
        long date = System.currentTimeMillis();
        long lastDate = prefs.getLong(key, date);
        if (date == lastDate) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, date);
            editor.commit();
            return true;
        } else {
            if (getYear(lastDate) == getYear(date) &&
                    getDayOfYear(lastDate) == getDayOfYear(date)) {
                return false;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, date);
                editor.commit();
                return true;
            }
        }
    }

    /**
     * Uses the default time zone, so day boundaries follow the device's local clock.
     */
    private int getYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR);
    }

    private int getDayOfYear(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Hardware "Dia_003" warns below 15 and all other hardware below 40, e.g. level 30 warns on
     * other hardware but not on "Dia_003". A negative level never warns, and shouldShowToday
     * limits it to one toast per device address per day.
     */
    private void showBatteryAlert(final int index, final int batteryLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("Dia_003".equals(device.getHardware())) {
                    if (batteryLevel >= 0 && batteryLevel < 15) {
                        if (shouldShowToday(deviceRecord.getAddress())) {
                            // The "CUBE" placeholder in this message is replaced by the device
                            // name.
                            String msg = getResources().getString(2131689931).replace("CUBE", device.getName());
                            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    if (batteryLevel >= 0 && batteryLevel < 40) {
                        if (shouldShowToday(deviceRecord.getAddress())) {
                            Toast toast = Toast.makeText(context, device.getName() + " " + getResources().getString(2131689929), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
        });
    }

    private void updateBattery(final int index) {
        // Does nothing without a slot or a service. The low-battery check runs only when the
        // service reports state 4 for the slot.
        if (index >= 0 && bleService != null) {
            if (bleService.getDeviceState(index) == 4) {
                showBatteryAlert(index, bleService.getDeviceBattery(index));
                String message = "updateBattery " + bleService.getDeviceBattery(index);
            } else {
                String message = "updateBattery disconnected " + bleService.getDeviceBattery(index);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    private void bindBleService() {
        // Saves and releases any earlier binding first, so the new binding starts from a clean
        // bleService.
        saveAndUnbind();
        Intent intent = new Intent();
        intent.putExtra("buttonType", -1);
        intent.setClass(context, BleProfileService.class);
        // The service is started before it is bound, and BIND_AUTO_CREATE creates it too if it is
        // not running.
        startServiceCompat(context, intent);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void saveAndUnbind() {
        if (bleService != null) {
            String newName = nameEdit.getText().toString();
            if (!"".equalsIgnoreCase(newName) && !device.getName().equals(newName)) {
                bleService.renameDevice(deviceIndex, newName);
                device.setName(newName);
            }
            // Settings are saved before unbinding. Setting bleService to null afterwards makes
            // a second call do nothing.
            bleService.saveDeviceSettings(deviceIndex, deviceRecord);
            deviceRecord.getImageBackgroundPath();
            unbindService(serviceConnection);
            bleService = null;
        }
    }

    private void initRingtone() {
        // runOnUiThread runs its block at once when called on the main thread, as from onResume.
        // So on the first resume, setChecked runs before the toggle has a listener and shows no
        // dialog.
        updateStatusViews();
        if (ringtoneTitle.equals("")) {
            ringtoneUri = deviceRecord.getMobileAlarmSrc();
            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
            // getRingtone gives null for a URI it cannot play, e.g. "" before any alarm was set.
            ringtoneTitle = ringtone == null ? "" : ringtone.getTitle(context);
            phoneRingtoneView.setText(ringtoneTitle);
        } else {
            phoneRingtoneView.setText(ringtoneTitle);
            // Only updates the record in memory. The service gets it through saveDeviceSettings in
            // saveAndUnbind.
            saveRingtone(ringtoneUri);
        }
        NotifyToggleListener notifyToggleListener = new NotifyToggleListener();
        notifyToggle.setOnCheckedChangeListener(notifyToggleListener);
        loadPhoto();
    }

    private void updateStatusViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Three rows use the same pair of string resources for their two states.
                // Disconnection and alarm come from the record, with alarm on when
                // getSafetimeEnable is above 0; safe zone and the toggle come from preferences.
                if (deviceRecord.isCubeMobileDisconnection()) {
                    disconnectAlertView.setText(2131690071);
                } else {
                    disconnectAlertView.setText(2131690069);
                }
                photo = null;
                notifyToggle.setChecked(isNotificationEnabled());
                if (isSafeZoneEnabled()) {
                    safeZoneView.setText(2131690071);
                } else {
                    safeZoneView.setText(2131690069);
                }
                if (deviceRecord.getSafetimeEnable() > 0) {
                    alarmView.setText(2131690071);
                } else {
                    alarmView.setText(2131690069);
                }
            }
        });
    }

    void loadPhoto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Decodes only when the record has a non-empty path to an existing file. Otherwise
                // photo keeps its current value.
                if (!deviceRecord.getImageBackgroundPath().equals("")) {
                    if (FileUtils.fileExists(deviceRecord.getImageBackgroundPath())) {
                        photo = BitmapFactory.decodeFile(deviceRecord.getImageBackgroundPath());
                    }
                }
            }
        });
    }

    private void saveRingtone(String uri) {
        // Changes only the in-memory record.
        deviceRecord.setMobileAlarmSrc(uri);
    }

    private boolean isNotificationEnabled() {
        SharedPreferences prefs = getSharedPreferences("szeureka_bleinstall",
                MODE_PRIVATE);
        // The key is "szeureka_notifi" followed by the record's address; a missing key reads as
        // false.
        boolean enabled = prefs.getBoolean("szeureka_notifi"
                + deviceRecord.getAddress(), false);
        prefs.edit().commit();
        return enabled;
    }

    private void saveNotification(String devAddr, boolean enabled) {
        // Needs a bound service. notifyToggle stays disabled until onServiceConnected, which is
        // why it can call this.
        bleService.setNotificationEnabled(devAddr, enabled);
    }

    private boolean isSafeZoneEnabled() {
        // The key is the device MAC followed by "SafeZoneState"; a missing key reads as false.
        String safeZoneMapKey = device.getAddress() + "SafeZoneState";
        SharedPreferences prefs = context.getSharedPreferences("szeureka_bleinstall",
                MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(safeZoneMapKey, false);
        return enabled;
    }

    void showMessageRes(int titleRes, int messageRes) {
        showMessage(titleRes, getResources().getText(messageRes));
    }

    void showMessage(int titleRes, CharSequence message) {
        // Dismisses any open dialog first, so only one message shows at a time, and the field then
        // points at the new one.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new MessageDialog2(context);
        messageDialog.setTitle(titleRes);
        messageDialog.setMessage(message);
        messageDialog.setButton(2131690070,
                new MessageDialog2.DialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.show();
    }

    /**
     * Each check change is sent to the service. Switching off shows one message and sets silenced;
     * switching on shows another unless ignoreCheck is set.
     */
    private class NotifyToggleListener implements ToggleButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            int id = compoundButton.getId();
            if (id == 2131231128) {
                saveNotification(deviceRecord.getAddress(), checked);
                if (!checked) {
                    silenced = true;
                    showMessageRes(2131690051,
                            2131690052);
                } else if (!ignoreCheck) {
                    showMessageRes(2131689972,
                            2131690053);
                }
                ignoreCheck = false;
            }
        }
    }
}
