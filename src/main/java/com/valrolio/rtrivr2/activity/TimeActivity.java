/*
 * Edits one device's safe-time window: an on/off flag plus start and stop times, each stored as
 * minutes since midnight in the device's DeviceSettingsRecord held by BleProfileService. The
 * service is bound on resume. When it connects, the device is found by the MAC from the intent,
 * and its record fills the toggle and the two time labels. Tapping a label sends a message to a
 * handler, which opens a managed TimePickerDialog (id 1 for start, id 3 for stop) set from the
 * record. A chosen time is written back as hour * 60 + minute. Any change sets settingsChanged,
 * and onPause sends the record to the service before unbinding; both buttons just finish, which
 * leads to that save.
 */
package com.valrolio.rtrivr2.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.service.BleProfileService;

import java.util.Locale;

public class TimeActivity extends BaseActivity {
    private Context context;
    private DeviceSettingsRecord deviceRecord;
    /**
     * Set by toggle changes and by time picks; cleared only in saveSettingsIfChanged.
     */
    private boolean settingsChanged = false;
    private BleProfileService bleService = null;
    private boolean serviceBound = false;
    /**
     * The service's index for this device, looked up on connect and reset to -1 on disconnect.
     */
    private int deviceIndex;
    private ToggleButton enableToggle;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * deviceRecord stays null until this runs. The device is found by the MAC from the intent, and its
     * record is edited in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            bleService = ((BleProfileService.LocalBinder) binder).getService();

            // device is read in onCreate, and binding starts only in onResume, so it is already
            // set here.
            deviceIndex = bleService.getDeviceIndexByMac(device.getAddress());
            String message = "onServiceConnected:  " + deviceIndex;

            BleDeviceManager serviceDevice = bleService.getDevice(deviceIndex);
            // The record is edited in place, so every later change goes into the service's own
            // object until onPause sends it.
            deviceRecord = serviceDevice.getRecord();

            enableToggle.setEnabled(false);
            boolean enable = deviceRecord.getSafetimeEnable() > 0;
            // setChecked calls ToggleCheckListener only if the state actually changes. When it
            // does, settingsChanged is set and the record is written back on the next pause.
            enableToggle.setChecked(enable);
            // refreshTimeViews enables the two labels only when the record's enable flag is above
            // 0.
            refreshTimeViews();
            enableToggle.setEnabled(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
            deviceIndex = -1;
        }

    };

    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Example: 14:30 is stored as 14 * 60 + 30 = 870.
            int minuteOfDay = (hourOfDay * 60) + minute;
            deviceRecord.setSafetimeStart(minuteOfDay);
            settingsChanged = true;
            refreshTimeViews();
        }
    };

    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            int minuteOfDay = (hourOfDay * 60) + minute;
            deviceRecord.setSafetimeStop(minuteOfDay);
            settingsChanged = true;
            refreshTimeViews();

        }
    };

    /**
     * Created with the no-argument constructor while the activity is constructed, so it runs on
     * the main thread's looper. A message with what 0 opens the start dialog (id 1); what 2 opens
     * the stop dialog (id 3).
     */
    Handler dialogHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // showDialog uses managed dialogs: onCreateDialog runs the first time an id is
                    // shown, and onPrepareDialog runs on every show.
                    showDialog(1);

                    break;
                case 2:
                    showDialog(3);

                    break;

                default:
                    break;
            }

        }

    };


    /**
     * Neither button saves directly; finishing leads to onPause, which saves.
     */
    public void doClick(View v) {
        switch (v.getId()) {
            case R.id.time_back:
            case R.id.time_set:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context must be set before setupViews runs, and it is also used later when binding.
        context = this;
        super.onCreate(savedInstanceState);
        setupViews(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 1:
                // Splits stored minutes back into hour and minute: 870 gives 14 and 30. The final
                // false asks for a 12-hour picker.
                int startHour = (deviceRecord.getSafetimeStart() / 60);
                int startMinute = deviceRecord.getSafetimeStart() % 60;
                return new TimePickerDialog(TimeActivity.this, startTimeListener, startHour, startMinute, false);
            case 3:
                int endHour = (deviceRecord.getSafetimeStop() / 60);
                int endMinute = deviceRecord.getSafetimeStop() % 60;
                return new TimePickerDialog(TimeActivity.this, endTimeListener, endHour, endMinute, false);

        }
        // Any other id gets no dialog.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves before unbinding, while bleService is still set. If the service is not
        // connected, settingsChanged is cleared anyway and the edits are not sent.
        saveSettingsIfChanged();
        super.onPause();
        unbindBleService();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 1:
                ((TimePickerDialog) dialog).updateTime((deviceRecord.getSafetimeStart() / 60), deviceRecord.getSafetimeStart() % 60);
                break;
            case 3:
                ((TimePickerDialog) dialog).updateTime((deviceRecord.getSafetimeStop() / 60), deviceRecord.getSafetimeStop() % 60);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBleService();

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
     * Maps the locale language to a small code, using substring tests in order: "es" gives 1;
     * "it", "pt" and "fr" give 2; all others give 0. setupViews only checks whether the code is
     * above 1.
     */
    private int getLanguageCode() {
        String lang = Locale.getDefault().getLanguage();
        String message = "getLanguageEnv: " + lang;
        if (lang.toLowerCase().contains("es")) {
            return 1;
        } else if (lang.toLowerCase().contains("it")) {
            return 2;
        } else if (lang.toLowerCase().contains("pt")) {
            return 2;
        } else if (lang.toLowerCase().contains("ja") || lang.toLowerCase().contains("jp")) {
            return 0;
        } else if (lang.toLowerCase().contains("de")) {
            return 0;
        } else if (lang.toLowerCase().contains("fr")) {
            return 2;
        } else {
            return 0;
        }
    }

    private void saveSettingsIfChanged() {

        if (settingsChanged) {
            // Cleared even when the service is not connected, so edits made while disconnected are
            // dropped.
            settingsChanged = false;
            if (bleService != null) {
                // Sends the whole record under the index found on connect, then requeues that
                // index.
                bleService.setDeviceSettings(deviceIndex, deviceRecord);
                bleService.requeueDevice(deviceIndex);
            }
        }
    }

    /**
     * Runs on every checked-state change, including the one made while loading on connect, and
     * marks the record as changed.
     */
    private class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.time_toggle) {
                settingsChanged = true;
                // The time labels can be tapped only while the window is switched on.
                startTimeView.setEnabled(isChecked);
                endTimeView.setEnabled(isChecked);
                // Stored as 1 or 0, which matches the > 0 test used when reading it.
                if (isChecked == true)
                    deviceRecord.setSafetimeEnable(1);
                else
                    deviceRecord.setSafetimeEnable(0);

            }
        }
    }

    /**
     * Unbinds first so repeated resumes never hold two bindings.
     */
    private void bindBleService() {
        unbindBleService();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        startServiceCompat(context, service);
        serviceBound = bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Formats both times on a 12-hour clock: hour 0 shows as 12 with the am text, hour 12 keeps 12
     * with the pm text, and hours 13 to 23 lose 12 and take the pm text. For example 870 gives
     * 2:30 with the pm text, and 545 gives 9:05, because minutes below 10 get a leading zero.
     */
    private void refreshTimeViews() {
        int startHour = (deviceRecord.getSafetimeStart() / 60);
        int endHour = (deviceRecord.getSafetimeStop() / 60);
        Resources resources = getResources();
        // The pm suffix comes from R.string.abc_time and the am suffix from R.string.am_mode.
        String pm = resources.getString(R.string.abc_time);
        String am = resources.getString(R.string.am_mode);
        int startHour12 = startHour;
        int endHour12 = endHour;
        String startSuffix = am;
        String endSuffix = am;
        if (startHour12 > 12) {
            startHour12 -= 12;
            startSuffix = pm;
        } else if (startHour12 == 12) {
            startSuffix = pm;
        } else if (startHour12 == 0) {
            startHour12 = 12;
        } else {
            startSuffix = am;
        }
        if (endHour12 > 12) {
            endHour12 -= 12;
            endSuffix = pm;
        } else if (endHour12 == 12) {
            endSuffix = pm;
        } else if (endHour12 == 0) {
            endHour12 = 12;
        } else {
            endSuffix = am;
        }
        int startMinute = deviceRecord.getSafetimeStart() % 60;
        int endMinute = deviceRecord.getSafetimeStop() % 60;

        // Copied into final locals so the Runnable below can capture them.
        final int displayStartHour = startHour12;
        final String displayStartSuffix = startSuffix;
        final int displayEndHour = endHour12;
        final String displayEndSuffix = endSuffix;
        // Callers already run on the main thread, where runOnUiThread runs the Runnable at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startTimeView.setText(displayStartHour + ":" + (startMinute < 10 ? "0" + startMinute : startMinute) + " " + displayStartSuffix);
                startTimeView.setEnabled(deviceRecord.getSafetimeEnable() > 0);
                endTimeView.setText(displayEndHour + ":" + (endMinute < 10 ? "0" + endMinute : endMinute) + " " + displayEndSuffix);
                endTimeView.setEnabled(deviceRecord.getSafetimeEnable() > 0);
            }
        });
    }

    /**
     * onServiceDisconnected is not called for an explicit unbind, so bleService is cleared
     * here.
     */
    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
        }
    }

    private void setupViews(Bundle savedInstanceState) {

        // Must come after super.onCreate but before setContentView, or the window feature cannot
        // be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_settings_time);
        TextView headerText = (TextView) findViewById(R.id.time_head);
        // Only codes above 1 (Italian, Portuguese, French) set the header to 20sp.
        if (getLanguageCode() > 1)
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        startTimeView = (TextView) findViewById(R.id.time_start);
        endTimeView = (TextView) findViewById(R.id.time_finish);
        enableToggle = (ToggleButton) findViewById(R.id.time_toggle);
        // They edit deviceRecord, which comes with the service: onServiceConnected enables them.
        enableToggle.setEnabled(false);
        startTimeView.setEnabled(false);
        endTimeView.setEnabled(false);

        CompoundButton.OnCheckedChangeListener listener = new ToggleCheckListener();

        enableToggle.setOnCheckedChangeListener(listener);

        // add TimePicker listener
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pooled message; what defaults to 0, which the handler reads as the start
                // dialog.
                Message message = Message.obtain();
                if (startTimeView.equals(v)) {
                    message.what = 0;
                }

                dialogHandler.sendMessage(message);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = Message.obtain();
                if (endTimeView.equals(v)) {
                    // what 2 makes the handler show the stop-time dialog.
                    message.what = 2;
                }
                dialogHandler.sendMessage(message);
            }
        });

        // The intent must carry this device, because onServiceConnected reads its address without
        // a null check.
        device = getIntent().getParcelableExtra("devAddress");

    }

    private BleConnStateData device;


}
