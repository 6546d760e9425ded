/*
 * Lets the user choose a ringtone for one device, writing each choice straight through the bound
 * BLE service and returning the accepted value to the caller. The caller passes the current
 * ringtone code and a maximum that sets how many rows are shown; a row's position plus 5 gives its
 * code. The service is bound and events registered in onResume, both are released in onPause, and
 * the screen finishes on every stop.
 */
package com.valrolio.rtrivr2.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.adapter.widget.ZListView;
import com.valrolio.rtrivr2.adapters.SingleChoiceAdapter;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.BleSession;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CubeRingtoneActivity extends BaseActivity implements SingleChoiceAdapter.ItemSelectListener {
    // BLE service connection
    private BleProfileService bleService = null;
    private boolean serviceBound = false;
    private String deviceAddress = null;
    private Context context;

    private SingleChoiceAdapter ringtoneAdapter;
    private ZListView listView;
    private List<String> ringtoneNames;
    /**
     * Device code for the chosen ringtone, row position plus 5 when set by a tap; the extra's
     * default of 5 selects the first row.
     */
    private int ringtone;
    /**
     * Only 4 and 5 add rows; any other value, including the default 3, leaves three rows.
     */
    private int ringtoneMax;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            bleService = ((BleProfileService.LocalBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            bleService = null;
        }
    };

    public CubeRingtoneActivity() {
        new Handler() {
            @Override
            public void handleMessage(Message message) {
            }
        };
    }

    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
        }
    }

    private void loadRingtones() {
        ringtoneNames = new ArrayList<>();
        ringtoneNames.add(getString(2131690331));
        ringtoneNames.add(getString(2131690332));
        ringtoneNames.add(getString(2131690333));

        // Example: ringtoneMax 5 gives five rows, positions 0 to 4, for codes 5 to 9; ringtoneMax
        // 4 gives four rows for codes 5 to 8.
        if ( ringtoneMax == 4){
            ringtoneNames.add(getString(2131690334));
        }
        if ( ringtoneMax == 5){
            ringtoneNames.add(getString(2131690334));
            ringtoneNames.add(getString(2131690335));
        }
        // Selection 0 here is replaced in setupListView by the row for ringtone.
        ringtoneAdapter = new SingleChoiceAdapter(context, ringtoneNames, 0);
    }

    /**
     * Skips binding while Bluetooth is off, so bleService stays null and onItemSelected ignores
     * taps.
     */
    private void bindBleService() {
        if (!MyApplication.isBluetoothEnabled())
            return;

        unbindBleService();
        final Intent service = new Intent();
        service.putExtra("buttonType", -1);
        service.setClass(context, BleProfileService.class);
        startServiceCompat(context, service);
        serviceBound = bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    public void doClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back: {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("RingTone", ringtone);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the on-screen back controls both return the code under RingTone with RESULT_OK.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RingTone", ringtone);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(2131427361);
        setStatusBarColor(2131034314);

        Intent intent = getIntent();
        deviceAddress = intent.getStringExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS");
        ringtone = intent.getIntExtra("RingTone", 5);
        ringtoneMax = intent.getIntExtra("RingToneMax", 3);
        loadRingtones();
        setupListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event) {
        if (event.getCommand() == null)
        {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        unbindBleService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindBleService();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving by stop sets no result, so the caller gets the default cancelled result rather
        // than the ringtone.
        finish();
    }

    @Override
    public void onItemSelected(int position, String itemString) {
        String TAG = "onClickItem: ";
        String msg = TAG + itemString;

        // With no connected service a tap does nothing, not even the highlight. ringtone, and
        // so the returned result, follows only writes that setRingtone reports as accepted.
        if (bleService != null) {
            ringtoneAdapter.setSelectedItem(position);
            // Example: tapping row 3 asks the service to write code 8 for deviceAddress.
            if (bleService.setRingtone(deviceAddress, position + 5)) {
                ringtone = position + 5;
            }
        }

    }

    void setupListView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(2131690336));
        listView = (ZListView) findViewById(R.id.zListView);
        listView.setAdapter(ringtoneAdapter);
        ringtoneAdapter.setItemSelectListener(this);
        // Example: an incoming code of 7 highlights row 2, that is 7 minus 5.
        ringtoneAdapter.setSelectedItem(ringtone - 5);
    }
}
