/*
 * Robolectric tests of the map home screen, run against a BleProfileService started in the test
 * and a TagStandIn tag that advertises as MAC. bindATag seeds the connected-record and
 * device-settings databases with that one tag and empties the lost-record database, so the service
 * that openMap starts reloads exactly one device, in slot 0. Each test calls openMap, may call
 * connectTag, and then drives the screen through clicks, local broadcasts and EventBus posts. It
 * reads back views, the service's state and the GoogleMap from the map fragment. tearDown destroys
 * the activity before the service and then drains the main looper.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The home screen (issue 9): the map, the status panel of the selected tag and the sliding device list. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {
    /**
     * Address the tag advertises and under which every seeded database row is stored.
     */
    private static final String MAC = "C4:7E:01:02:0A:0B";

    private Application app;
    private TagStandIn tag;
    private ServiceController<BleProfileService> serviceController;
    private BleProfileService service;
    private ActivityController<GoogleMapActivity> controller;
    private GoogleMapActivity activity;

    @Before
    public void bindATag() {
        app = RuntimeEnvironment.getApplication();
        // Tells the shadow application that unbindService should not call onServiceDisconnected,
        // so unbinding during teardown does not feed a disconnection back into the screen.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The phone's sounds exist (the service plays the notification sound when a tag connects).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Switches the shadow Bluetooth adapter on before the tag is created and the service is
        // started.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        tag = new TagStandIn(app, MAC, false);
        // A tag the user added before: its row in the tag list and its settings row.
        ConnectedRecordDao.getInstance().openDatabase();
        // deleteAll before the insert leaves exactly one record whatever earlier tests stored, so
        // the service and the menu list both hold the tag at index 0.
        ConnectedRecordDao.getInstance().deleteAll();
        ConnectedRecordDao.getInstance().insertRecord(new BleConnStateData(MAC, "Keys"));
        ConnectedRecordDao.getInstance().closeDatabase();
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().deleteAll();
        // Gives the tag a settings row for the same MAC.
        DeviceSettingsDatabase.getInstance().addDevice(app, MAC);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        LostRecordDatabase.getInstance().openDatabase();
        // Emptied so that only the record saved by the locate test can place the camera.
        LostRecordDatabase.getInstance().deleteAll();
        LostRecordDatabase.getInstance().closeDatabase();
    }

    @After
    public void tearDown() {
        // The activity is torn down first, while the service it is bound to still exists.
        if (controller != null) controller.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        // Runs callbacks queued by the teardown now, so they do not fire during the next test.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service (it reloads the bound tags from the database) and opens the map bound to it. */
    private void openMap() throws InterruptedException {
        serviceController = Robolectric.buildService(BleProfileService.class).create().startCommand(0, 1);
        service = serviceController.get();
        // Hands the shadow application this service's own binder for bindService, so the activity
        // built below binds to this exact instance and not to a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleProfileService.class), service.onBind(new Intent()));
        // Polls up to 100 times, 20 ms apart (about two seconds), until the service reports the
        // seeded tag as active.
        for (int i = 0; i < 100 && service.getActiveDevices().isEmpty(); i++) Thread.sleep(20);
        controller = Robolectric.buildActivity(GoogleMapActivity.class).setup();
        activity = controller.get();
        // Drains what setup posted, such as the service connection callback, before tests look at
        // the screen.
        ShadowLooper.idleMainLooper();
        // Discards any activity the map started while opening, so each test's
        // getNextStartedActivity sees only its own clicks.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void connectTag() {
        // Up to 20 rounds: the tag advertises and the main looper advances one second, until slot
        // 0 reports state 4; the assertion fails the test if 20 seconds of looper time never reach
        // that state.
        for (int i = 0; i < 20 && service.getDeviceState(0) != 4; i++) {
            tag.advertise();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(4, service.getDeviceState(0));
    }

    /**
     * Opens and closes the DAO around a single lookup, so no connection stays open between the
     * polls that call this.
     */
    private static boolean stored() {
        ConnectedRecordDao.getInstance().openDatabase();
        boolean stored = ConnectedRecordDao.getInstance().containsRecord(new BleConnStateData(MAC, "Keys"));
        ConnectedRecordDao.getInstance().closeDatabase();
        return stored;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a local broadcast for the tag in slot 0, with the same prefix on the action and on
     * the optional int extra; a null extra sends the action alone, and the looper is drained so
     * the receiver has run before the method returns.
     */
    private void broadcast(String action, String extra, int value) {
        Intent intent = new Intent("com.shenzhen.android.rtrivr2.proximity." + action);
        intent.putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", 0);
        if (extra != null) intent.putExtra("com.shenzhen.android.rtrivr2.proximity." + extra, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private GoogleMap map() {
        // The one-element array lets the lambda hand back the map; idling the looper lets the
        // getMapAsync callback run before the array is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private View row() {
        ListView list = activity.findViewById(R.id.view_listview);
        // A ListView builds no child views until it is laid out; populateItems makes Robolectric
        // build them, so getChildAt(0) returns the first row.
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    @Test
    public void menuListsTheBoundTagsAndSelectsOrUnbindsThem() throws Exception {
        openMap();
        connectTag();
        // Opens the sliding menu; the click on the name below is expected to close it again.
        activity.toggle();
        View row = row();
        assertEquals("Keys", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(R.drawable.device_list_connected,
                shadowOf(((ImageView) row.findViewById(R.id.iv_device_icon)).getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.tv_device_name).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, service.getSelectedIndex());
        assertFalse(activity.getSlidingMenu().isMenuShowing());

        // Delete only asks for confirmation; after the dialog's positive button the tag is unbound
        // and the list emptied at once, while the database row is removed later, hence the poll
        // before the last assertion.
        row.findViewById(R.id.delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.getActiveDevices().isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.view_listview)).getAdapter().getCount());
        for (int i = 0; i < 100 && stored(); i++) Thread.sleep(20);
        assertFalse(stored());
    }

    @Test
    public void statusPanelShowsLinkSignalBatteryAndAlert() throws Exception {
        openMap();
        // The status reads offline before connectTag and online after it.
        assertEquals(activity.getString(R.string.s_offline), text(R.id.tv_status));
        connectTag();
        assertEquals(activity.getString(R.string.s_online), text(R.id.tv_status));

        // RSSI 70 reads close, 45 reads near and 10 reads far, so larger values mean a nearer tag
        // here; the raw number is shown as sent.
        broadcast("BROADCAST_RSSI_VALUE", "EXTRA_RSSI_VALUE", 70);
        assertEquals("70", text(R.id.tv_rssi));
        assertEquals(activity.getString(R.string.close), text(R.id.tv_distance));
        broadcast("BROADCAST_RSSI_VALUE", "EXTRA_RSSI_VALUE", 45);
        assertEquals(activity.getString(R.string.near), text(R.id.tv_distance));
        broadcast("BROADCAST_RSSI_VALUE", "EXTRA_RSSI_VALUE", 10);
        assertEquals(activity.getString(R.string.far), text(R.id.tv_distance));

        // Idling after the level changes lets the update reach the panel before the battery icon
        // is read.
        tag.setBattery(45);
        ShadowLooper.idleMainLooper();
        ImageView battery = activity.findViewById(R.id.iv_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // Nordic levels count from 37: 45 is 82.
        assertEquals(R.drawable.icon_nav_battery_80, shadowOf(battery.getDrawable()).getCreatedFromResId());

        // With ringing started by the click, a fin-button broadcast that carries no extra must
        // start an animation on the ringing layout.
        activity.findViewById(R.id.iv_button_ring).performClick();
        ShadowLooper.idleMainLooper();
        broadcast("BROADCAST_FINBUTTON_STATE", null, 0);
        assertNotNull(activity.findViewById(R.id.layout_start_ring).getAnimation());
    }

    @Test
    public void locateMovesTheCameraToTheMarkerAtTheLastLocation() throws Exception {
        // Saves a last known position for the tag and grants the location permission before the
        // map opens.
        LostRecordData lost = new LostRecordData();
        lost.setDevAddress(MAC);
        lost.setLatitude(48.85);
        lost.setLongitude(2.35);
        lost.setUtcTime(AppPrefs.currentIsoTimestamp());
        LostRecordDatabase.getInstance().openDatabase();
        LostRecordDatabase.getInstance().save(lost);
        LostRecordDatabase.getInstance().closeDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMap();

        // The phone reports a different position, yet the camera targets the tag's saved point.
        Location phone = new Location(LocationManager.NETWORK_PROVIDER);
        phone.setLatitude(40.0);
        phone.setLongitude(-3.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        ShadowLooper.idleMainLooper();
        GoogleMap map = map();
        assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);

        // Moving the camera elsewhere first proves that the locate button moves it back to the
        // tag, at zoom 16.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5f));
        activity.findViewById(R.id.btn_locate).performClick();
        assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void ringButtonRingsTheTagAndStopsIt() throws Exception {
        openMap();
        connectTag();
        // Two clicks, each followed by one second of looper time, turn the tag's alarm on and then
        // off again.
        activity.findViewById(R.id.iv_button_ring).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(tag.isAlarmOn());
        activity.findViewById(R.id.iv_button_ring).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(tag.isAlarmOn());
    }

    @Test
    public void menuEntriesOpenAddAboutAndDeviceSettings() throws Exception {
        openMap();
        // The code shows btnBackMenu starting ReadyScanActivity and btnScanMenu starting
        // AboutActivity.
        activity.findViewById(R.id.btnBackMenu).performClick();
        assertEquals(ReadyScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnScanMenu).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With maxConnections lowered to 1 and one tag already bound, the add entry shows the
        // device_limit toast and starts nothing; the static is set back to 6 in finally, since a
        // static value outlives the test even if an assertion fails.
        BleProfileService.maxConnections = 1;
        try {
            activity.findViewById(R.id.btnBackMenu).performClick();
            assertEquals(activity.getString(R.string.device_limit), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            BleProfileService.maxConnections = 6;
        }

        // Device settings are opened for a result with request code 100; the intent carries the
        // tag as a BleConnStateData under devAddress and a ringtone int of 5.
        activity.findViewById(R.id.device_setting).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(100, settings.requestCode);
        assertEquals(MAC, ((BleConnStateData) settings.intent.getParcelableExtra("devAddress")).getAddress());
        assertEquals(5, settings.intent.getIntExtra("ringtone", -1));
    }

    @Test
    public void serviceEventsAndBroadcastsReachTheScreen() throws Exception {
        openMap();
        // The screen must be registered on the default EventBus once it is open, or the logout
        // post below would reach nothing.
        assertTrue(EventBus.getDefault().isRegistered(activity));
        connectTag();
        assertEquals(activity.getString(R.string.s_online), text(R.id.tv_status));
        // A Bluetooth-off broadcast on its own turns the status back to offline.
        broadcast("BROADCAST_BLUETOOTH_OFF", null, 0);
        assertEquals(activity.getString(R.string.s_offline), text(R.id.tv_status));

        // A BleDevice posted with the command logout result and result 0 sends the screen to
        // StartFlashActivity and finishes it.
        BleDevice logout = new BleDevice("");
        logout.setCommand("logout result");
        logout.setResult(0);
        EventBus.getDefault().post(logout);
        ShadowLooper.idleMainLooper();
        assertEquals(StartFlashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
