/*
 * Lets the user pick an Alexa category for one device from a fixed list and hands the chosen name
 * back to the caller. The caller passes the device address and current category as intent extras.
 * A tap posts a change request on the EventBus, and only a matching "result change category" event
 * updates alexaCategory. Both back paths return that value with RESULT_OK. The BLE service is
 * bound and events registered in onResume, and both are released in onPause, so replies that
 * arrive while the screen is paused are not seen.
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
import com.valrolio.rtrivr2.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CubeAlexaCateoryActivity extends BaseActivity implements SingleChoiceAdapter.ItemSelectListener {
    // BLE service connection
    private BleProfileService bleService = null;
    /**
     * True only while a bindService call has succeeded and not yet been undone; unbindBleService
     * checks it so unbindService is never called for a binding that was not made.
     */
    private boolean serviceBound = false;
    private String deviceAddress;
    /**
     * Holds the last category the device confirmed, not the last one tapped; it starts as the
     * caller's extra and is what both back paths return.
     */
    private String alexaCategory;
    private Context context;

    private SingleChoiceAdapter categoryAdapter;
    private ZListView listView;
    private List<String> categoryNames;

    /**
     * Keeps bleService pointing at the bound service instance while connected and clears it on
     * disconnect.
     */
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

    public CubeAlexaCateoryActivity() {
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

    /**
     * Builds the 19 names in this fixed order, so a row's position is its index in categoryNames.
     * indexOf gives -1 when alexaCategory is null or not one of the names, and that -1 is passed
     * on as the initial selection.
     */
    private void loadCategories() {

        categoryNames = new ArrayList<>();

        categoryNames.add(getString(2131689607));
        categoryNames.add(getString(2131689588));
        categoryNames.add(getString(2131689589));
        categoryNames.add(getString(2131689590));
        categoryNames.add(getString(2131689592));
        categoryNames.add(getString(2131689591));
        categoryNames.add(getString(2131689593));
        categoryNames.add(getString(2131689594));
        categoryNames.add(getString(2131689595));
        categoryNames.add(getString(2131689596));
        categoryNames.add(getString(2131689597));
        categoryNames.add(getString(2131689598));
        categoryNames.add(getString(2131689599));
        categoryNames.add(getString(2131689600));
        categoryNames.add(getString(2131689601));
        categoryNames.add(getString(2131689602));
        categoryNames.add(getString(2131689603));
        categoryNames.add(getString(2131689604));
        categoryNames.add(getString(2131689605));

        categoryAdapter = new SingleChoiceAdapter(context, categoryNames, categoryNames.indexOf(alexaCategory));
    }

    /**
     * Does nothing while Bluetooth is off, leaving serviceBound false. Any earlier binding is
     * released first so repeated resumes do not stack bindings, and the same intent is used to
     * start the service and then bind to it.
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
                resultIntent.putExtra("AlexaCategory", alexaCategory);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Gives the same result as the on-screen back controls, so the caller gets the confirmed
        // category however the user backs out.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("AlexaCategory", alexaCategory);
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
        // May be null when the caller passes no category.
        alexaCategory = intent.getStringExtra("AlexaCategory");
        loadCategories();
        setupListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * An event is taken as the device's reply only if its marker text is "result change category",
     * its result code is 0 and its address is this device's. Its name field then carries the new
     * category. Events with no marker text are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event) {
        String command = event.getCommand();
        if (command == null)
        {
            return;
        }
        if (command.equals("result change category")) {
            if (event.getResult() == 0) {
                if (event.getDeviceAddress().equals(deviceAddress)) {

                    alexaCategory = event.getDeviceName();

                    ToastHelper.showLongToast(context, 2131689537);
                }
            }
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
        // Ending on every stop means a hidden screen is never resumed; left this way, without
        // setResult, the caller receives the default cancelled result.
        finish();
    }

    @Override
    public void onItemSelected(int position, String itemString) {
        String TAG = "onClickItem: ";
        String msg = TAG + itemString;

        // Only the highlight moves here; alexaCategory changes when the device's reply arrives, so
        // backing out before then returns the old category.
        categoryAdapter.setSelectedItem(position);
        BleSession bleSession = new BleSession();
        bleSession.setDeviceAddress(deviceAddress);
        // This activity is itself a BleSession subscriber and receives this post too, but
        // onMessageEvent does not act on this command text.
        bleSession.setCommand("request change category");
        bleSession.setDeviceName(itemString);
        EventBus.getDefault().post(bleSession);
    }

    void setupListView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(getString(2131689884));
        listView = (ZListView) findViewById(R.id.zListView);
        listView.setAdapter(categoryAdapter);
        categoryAdapter.setItemSelectListener(this);
        // Uses the same index lookup as loadCategories, so the highlighted row is the one scrolled
        // to the top.
        listView.setSelectionFromTop(categoryNames.indexOf(alexaCategory), 0);
    }
}
