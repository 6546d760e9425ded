/*
 * Edits one device's disconnection alert settings with a master toggle, five option toggles and a
 * separation alarm delay. Settings load from DeviceSettingsDatabase into deviceRecord by the
 * device's address. The toggles write into that record, and the record reaches the bound BLE
 * service on pause, with a requeue when settingsChanged is set. The delay is read from shared
 * preferences, changed through DelayAlarmDialogFragment and updated on screen by a "result change
 * delay alarm" event. The service binding follows onResume and onPause, while the EventBus
 * registration spans onCreate to onDestroy.
 */
package com.valrolio.rtrivr2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.fragment.DelayAlarmDialogFragment;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.MessageDialog;
import com.valrolio.rtrivr2.ui.MessageDialog2;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.BleSession;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DisconnectionNotificationActivity extends BaseFragmentActivity {
    private Context context;

    private BleProfileService bleService = null;
    private boolean serviceBound = false;
    private DeviceSettingsRecord deviceRecord;
    /**
     * Service-side index of this device, looked up when the service connects and set to -1 on
     * disconnect; setDeviceSettings and requeueDevice both take it.
     */
    private int deviceIndex;
    /**
     * Parcelable from the devAddress extra; onCreate and initViews call its getAddress, so the
     * extra must be present.
     */
    private BleConnStateData device;
    /**
     * Stored delay selection: read from preferences, used to look up the label text and passed to
     * the bottom dialog as the selected entry.
     */
    private int alarmDelaySeconds;
    private TextView delayText;

    private ToggleButton mainSwitch;
    private ToggleButton firstOptionSwitch;
    private ToggleButton secondOptionSwitch;
    private ToggleButton thirdOptionSwitch;
    private ToggleButton fourthOptionSwitch;
    private ToggleButton fifthOptionSwitch;

    /**
     * Set only by the master, first and second toggles; when it is true on pause, the device is
     * requeued as well as updated.
     */
    private boolean settingsChanged = false;

    private MessageDialog2 activeDialog;


    /**
     * When true, checking the first or second option shows no warning dialog; it is set while the
     * master toggle forces both on, so those programmatic checks stay silent.
     */
    private boolean warningShown = false;
    private TextView headerText;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            bleService = ((BleProfileService.LocalBinder) service).getService();

            // Refreshed on each connection, so later pushes target the index the service reports
            // for this address.
            deviceIndex = bleService.getDeviceIndexByMac(device.getAddress());
            String msg = "onServiceConnected:  " + deviceIndex;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            bleService = null;
            deviceIndex = -1;
        }
    };

    /**
     * Saves nothing when the service is not connected, so settings edited while unbound are not
     * passed on by this call. A binding not yet connected is still released.
     */
    private void saveAndUnbind() {
        if (serviceBound) {
            if (bleService != null) bleService.setDeviceSettings(deviceIndex, deviceRecord);
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
        }
    }

    private int getLanguageType() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String msg = "getLanguageEnv " + language;
        // Example: a default language of "ja" gives 1 and onResume enlarges the header to 20sp;
        // "en" gives 0 and leaves it unchanged.
        if (language.toLowerCase().contains("ja") || language.toLowerCase().contains("jp")) {
            return 1;
        }
        return 0;
    }

    private int getSeparationAlarmDelay() {
        String deviceAddress = device.getAddress();
        // The key is the device address followed by "SeparationAlarmDelay", so each device keeps
        // its own value; 12 is used when none is stored.
        String keyString = deviceAddress + "SeparationAlarmDelay";
        SharedPreferences sharedPref = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
        int delay = sharedPref.getInt(keyString, 12);
        return delay;
    }

    private void saveSettingsIfChanged() {
        if (settingsChanged) {
            // The flag is cleared whether or not the service is connected, so the requeue happens
            // only when a change and a connection coincide.
            settingsChanged = false;
            if (bleService != null) {
                bleService.setDeviceSettings(deviceIndex, deviceRecord);
                bleService.requeueDevice(deviceIndex);
            }
        }
    }

    private void bindBleService() {
        // Releases any earlier binding first, pushing deviceRecord if that service is connected.
        // No Bluetooth check is made, so binding is attempted on every resume.
        saveAndUnbind();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        startServiceCompat(context, service);
        serviceBound = bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    public void doClick(View view) {
        switch (view.getId()) {
            // Either of these two views closes the screen; onPause then pushes the settings.
            case 2131230904:
            case 2131230905: {
                finish();
                break;
            }
            case R.id.tv_delay_alarm_selected:
            case R.id.tv_delay_alarm_title: {
                // The current selection goes to the dialog; the new one comes back through
                // onMessageEvent.
                showBottomDialog(device.getAddress(), alarmDelaySeconds);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Intent intent = getIntent();
        device = intent.getParcelableExtra("devAddress");
        alarmDelaySeconds = getSeparationAlarmDelay();

        initViews(savedInstanceState);
        headerText = (TextView) findViewById(2131230908);

        warningShown = false;
        // Registered for the whole lifetime rather than per resume, so events are also received
        // while the screen is paused or stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event) {
        String command = event.getCommand();
        if (command == null) {
            return;
        }
        if (command.equals("result change delay alarm")) {
            // The event's status carries the new selection and its name field the label to show;
            // the value is kept for the next dialog but is not written to preferences here.
            alarmDelaySeconds = event.getStatus();
            String delayAlertString = event.getDeviceName();
            String TAG = "EVENTBUS_REQUEST_CHANGE_DELAY_ALARM: ";
            String msg = TAG + alarmDelaySeconds;

            delayText.setText(delayAlertString);
        }
    }

    @Override
    protected void onPause() {
        // Order matters: the push and requeue need bleService, which saveAndUnbind sets to null,
        // so they run first; saveAndUnbind then pushes the record once more and releases the
        // binding.
        saveSettingsIfChanged();
        super.onPause();
        saveAndUnbind();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBleService();
        int type = getLanguageType();
        if (type == 1) {
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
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
     * This and the setters below change deviceRecord only in memory; nothing is sent until pause.
     */
    private void setMasterEnabled(boolean enabled) {
        deviceRecord.setCubeMobileDisconnection(enabled);
    }

    private void setFirstOptionEnabled(boolean enabled) {
        deviceRecord.setMobileDisconnection(enabled);
    }

    private void setSecondOptionEnabled(boolean enabled) {
        deviceRecord.setRtrivrNotification(enabled);
    }

    private void setThirdOptionEnabled(boolean enabled) {
        deviceRecord.setMobileLight(enabled);
    }

    private void setFourthOptionEnabled(boolean enabled) {
        deviceRecord.setMobileNotification(enabled);
    }

    private void setFifthOptionEnabled(boolean enabled) {
        deviceRecord.setMobileVibrator(enabled);
    }

    /**
     * The first and second toggles get one drawable while the master is on and another while it is
     * off, matching their enabled state.
     */
    private void updateTiedOptionDrawables(boolean isMasterOn) {
        if (isMasterOn) {
            firstOptionSwitch.setButtonDrawable(context.getResources().getDrawable(2131165781));
            secondOptionSwitch.setButtonDrawable(context.getResources().getDrawable(2131165781));
        } else {
            firstOptionSwitch.setButtonDrawable(context.getResources().getDrawable(2131165782));
            secondOptionSwitch.setButtonDrawable(context.getResources().getDrawable(2131165782));
        }
    }

    private void showWarningDialog(final int messageRes) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setMessage(messageRes);
        dialog.setButton(2131690070, new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initViews(Bundle savedInstanceState) {
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131427363);

        mainSwitch = (ToggleButton) findViewById(R.id.tb_main);
        firstOptionSwitch = (ToggleButton) findViewById(R.id.tb_first_option);
        secondOptionSwitch = (ToggleButton) findViewById(R.id.tb_second_option);
        thirdOptionSwitch = (ToggleButton) findViewById(R.id.tb_third_option);
        fourthOptionSwitch = (ToggleButton) findViewById(R.id.tb_fourth_option);
        fifthOptionSwitch = (ToggleButton) findViewById(R.id.tb_fifth_option);

        delayText = (TextView) findViewById(R.id.tv_delay_alarm_selected);

        // The database is open only around this one load; the record is then edited in memory.
        DeviceSettingsDatabase.getInstance().openDatabase();
        deviceRecord = DeviceSettingsDatabase.getInstance().loadRecord(device.getAddress());
        DeviceSettingsDatabase.getInstance().closeDatabase();

        // Toggles are set before any listener is attached, so restoring saved state shows no
        // dialogs and leaves settingsChanged false.
        mainSwitch.setChecked(deviceRecord.isCubeMobileDisconnection());
        firstOptionSwitch.setChecked(deviceRecord.isMobileDisconnection());
        secondOptionSwitch.setChecked(deviceRecord.isRtrivrNotification());
        fourthOptionSwitch.setChecked(deviceRecord.isMobileNotification());
        fifthOptionSwitch.setChecked(deviceRecord.isMobileVibrator());
        thirdOptionSwitch.setChecked(deviceRecord.isMobileLight());

        boolean masterEnabled = deviceRecord.isCubeMobileDisconnection();
        updateTiedOptionDrawables(masterEnabled);
        // The first and second options can be changed only while the master toggle is on.
        firstOptionSwitch.setEnabled(masterEnabled);
        secondOptionSwitch.setEnabled(masterEnabled);

        ToggleCheckListener toggleCheckListener = new ToggleCheckListener();
        mainSwitch.setOnCheckedChangeListener(toggleCheckListener);
        firstOptionSwitch.setOnCheckedChangeListener(toggleCheckListener);
        secondOptionSwitch.setOnCheckedChangeListener(toggleCheckListener);
        fourthOptionSwitch.setOnCheckedChangeListener(toggleCheckListener);
        fifthOptionSwitch.setOnCheckedChangeListener(toggleCheckListener);
        thirdOptionSwitch.setOnCheckedChangeListener(toggleCheckListener);


        // Hide the fourth option before Android M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Only the row and its divider are hidden; the toggle keeps its listener and its
            // stored value.
            RelativeLayout fourthBox = (RelativeLayout) findViewById(R.id.rl_fourth_option);
            ImageView fourthDivider = (ImageView) findViewById(R.id.iv_line_fourth_option);
            fourthBox.setVisibility(View.GONE);
            fourthDivider.setVisibility(View.GONE);
        }

        // The stored delay value selects the text from BleConstants.alarmDelayLabels.
        delayText.setText(BleConstants.alarmDelayLabels.get(alarmDelaySeconds));

        // For this hardware value the delay row and its divider are hidden, though the delay is
        // still read in onCreate.
        if ("Nor_001".equals(device.getHardware())) {
            RelativeLayout delayRow = (RelativeLayout) findViewById(R.id.rl_delay_alarm);
            delayRow.setVisibility(View.GONE);
            RelativeLayout delayDivider = (RelativeLayout) findViewById(R.id.iv_line_delay_alarm);
            delayDivider.setVisibility(View.GONE);
        }
    }

    void showMessageRes(int titleRes, int messageRes) {
        showMessage(titleRes, getResources().getText(messageRes));
    }

    void showMessage(int titleRes, CharSequence message) {
        // Only one MessageDialog2 is kept open: a showing one is dismissed before the next
        // replaces activeDialog.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = new MessageDialog2(context);
        activeDialog.setTitle(titleRes);
        activeDialog.setMessage(message);
        activeDialog.setButton(2131690070, new MessageDialog2.DialogConfirmListener() {
            @Override
            public void onConfirm() {
                activeDialog.dismiss();
            }
        });
        activeDialog.show();
    }

    /**
     * The parameters shadow the fields of the same name; both values go to the fragment as
     * arguments under the shared extra keys.
     */
    private void showBottomDialog(final String deviceAddress, final int alarmDelaySeconds) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DelayAlarmDialogFragment dialogFragment = new DelayAlarmDialogFragment();
        Bundle data = new Bundle();
        data.putString("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", deviceAddress);
        data.putInt("com.valrolio.rtrivr2.EXTRA_DELAY_ALARM_SELECTED", alarmDelaySeconds);
        dialogFragment.setArguments(data);
        dialogFragment.show(fragmentManager, "fragment_bottom_dialog");
    }

    /**
     * Toggles for the third to fifth options do not set settingsChanged. Alone they reach the
     * service only through setDeviceSettings in saveAndUnbind.
     */
    private class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.tb_main: {
                    setMasterEnabled(isChecked);
                    // Turning the master on forces the first and second options on in the record,
                    // then checks their toggles. warningShown is set first, so those setChecked
                    // calls, which re-enter this listener, show no warnings.
                    if (isChecked) {
                        setFirstOptionEnabled(isChecked);
                        setSecondOptionEnabled(isChecked);
                        warningShown = true;
                        firstOptionSwitch.setEnabled(false);
                        secondOptionSwitch.setEnabled(false);
                        firstOptionSwitch.setChecked(true);
                        secondOptionSwitch.setChecked(true);
                    } else {
                        warningShown = false;
                    }

                    // End state: with the master on, both tied toggles are checked and enabled;
                    // with it off, they are disabled but keep their checked state and record
                    // values.
                    if (!isChecked) {
                        showMessageRes(2131689976, 2131689768);
                        firstOptionSwitch.setEnabled(false);
                        secondOptionSwitch.setEnabled(false);
                    } else {
                        showMessageRes(2131689976, 2131689769);
                        secondOptionSwitch.setEnabled(true);
                        firstOptionSwitch.setEnabled(true);
                    }
                    updateTiedOptionDrawables(isChecked);
                    settingsChanged = true;
                    break;
                }
                case R.id.tb_first_option: {
                    setFirstOptionEnabled(isChecked);
                    settingsChanged = true;
                    // The warning shows only when the user checks the option outside a
                    // master-forced change; unchecking clears warningShown so the next check warns
                    // again.
                    if (isChecked && !warningShown) {
                        showWarningDialog(2131689771);
                    }
                    if (!isChecked) {
                        warningShown = false;
                    }
                    break;
                }
                case R.id.tb_second_option: {
                    setSecondOptionEnabled(isChecked);
                    settingsChanged = true;
                    if (isChecked && !warningShown) {
                        showWarningDialog(2131689685);
                    }
                    if (!isChecked) {
                        warningShown = false;
                    }
                    break;
                }
                case R.id.tb_third_option: {
                    setThirdOptionEnabled(isChecked);
                    break;
                }
                case R.id.tb_fourth_option: {
                    setFourthOptionEnabled(isChecked);
                    break;
                }
                case R.id.tb_fifth_option: {
                    setFifthOptionEnabled(isChecked);
                    break;
                }
            }
        }
    }
}
