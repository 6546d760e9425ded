/*
 * Exercises DeviceListActivity against a real BleProfileService, which setUp creates and binds so
 * that activity and test share one instance. Simulated tags join through the service's add-tag
 * scan, and time moves only when idle() advances the paused main looper. Tests that need the
 * account server start AppServer, point the rtrivr2.baseUrl property at it and restore the old
 * value afterwards. Together the tests cover the list and map tabs, the start-up prompts, the scan
 * button for each account state, firmware update offers and the pending-check poll timer.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.tag.TagUpdateStandIn;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.LoginRequest;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    /**
     * Default tag address for connectedTag(firmware); the map test adds a second tag that differs
     * only in its last byte.
     */
    private static final String ADDRESS = "C4:7E:01:02:0A:0B";

    private Application app;
    private ServiceController<BleProfileService> serviceController;
    private BleProfileService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The BLE feature and an enabled adapter put service and activity on their Bluetooth path;
        // one test turns the adapter off again to get the enable request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Only created, not started; its onBind binder is handed to every bind for this component,
        // so the activity talks to this very instance.
        serviceController = Robolectric.buildService(BleProfileService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.onBind(new Intent(app, BleProfileService.class)));
    }

    /** Stops the service's timers and scans. */
    @After
    public void tearDown() {
        serviceController.destroy();
    }

    private static DeviceListActivity open() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Half a second of looper time runs the work posted after setup, such as the service
        // binding and the list fill.
        idle(500);
        return activity;
    }

    private static void idle(long millis) {
        // idleFor runs every main-looper task due within the window and moves the clock forward by
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TagStandIn connectedTag(String firmware) {
        return connectedTag(ADDRESS, firmware, 0, "Keys");
    }

    /** A Dialog tag with this firmware, added through the service's add-tag scan into this slot and named. */
    private TagStandIn connectedTag(String address, String firmware, int slot, String name) {
        TagStandIn tag = new TagStandIn(app, address, true);
        tag.setDeviceInfo("B2020", "Dialog Semi", firmware);
        // This broadcast starts the service's add-tag scan for product type Cube; the idle lets
        // the scan begin before the tag advertises.
        Intent scan = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_startscan");
        scan.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", "Cube");
        LocalBroadcastManager.getInstance(app).sendBroadcast(scan);
        idle(500);
        tag.advertise();
        // Gives the tag at most 20 × 500 ms = 10 s of looper time to reach state 4 in its slot,
        // the value every test here waits for; otherwise the assert fails.
        for (int i = 0; i < 20 && service.getDeviceState(slot) != 4; i++) {
            idle(500);
        }
        assertEquals(4, service.getDeviceState(slot));
        // The name given here is what the list, the map marker and the update prompt show.
        service.renameDevice(slot, name);
        return tag;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.messageView)).getText().toString();
    }

    /**
     * Implicit intents, such as settings or Bluetooth requests, have no component and are skipped;
     * it returns the first explicit class name, or null once the queue is empty.
     */
    private static String nextStarted(DeviceListActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theTabsShowTheListAndTheMapWithTheConnectedTagsAtThePhone() throws Exception {
        connectedTag("FW15");
        // Two tags in slots 0 and 1, so the list holds 2 rows and the map gets 2 markers.
        connectedTag("C4:7E:01:02:0A:0C", "FW15", 1, "Wallet");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceListActivity activity = open();
        ListView list = activity.findViewById(R.id.view_listview);
        assertEquals(2, list.getCount());
        assertEquals("Keys", ((BleConnStateData) list.getAdapter().getItem(0)).getName());
        // Notification policy access is not granted here, so the do-not-disturb prompt is the
        // latest dialog; its positive button opens the policy settings.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disturb), message(policy));
        policy.findViewById(R.id.positiveButton).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        activity.findViewById(R.id.tab2_btn_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("Cube", about.getStringExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE"));
        View bar = activity.findViewById(R.id.ll_bottom);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // A tap (down then up) 10 px inside the bottom bar's on-screen corner opens
        // GetStartActivity.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        assertEquals(GetStartActivity.class.getName(), nextStarted(activity));

        ((RadioButton) activity.findViewById(R.id.tab_device_btn)).setChecked(true);
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_device).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        Location phone = new Location(LocationManager.NETWORK_PROVIDER);
        phone.setLatitude(48.2);
        phone.setLongitude(16.37);
        phone.setTime(System.currentTimeMillis());
        // The simulated network fix is the phone position where the markers are placed; idle(1000)
        // lets the map take it up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        idle(1000);

        // Each connected tag's marker is drawn where the phone is, the last one with its info window.
        TextView title = activity.findViewById(R.id.liteMapView).findViewById(R.id.title);
        assertEquals("Wallet", title.getText().toString());
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.liteMapView)).getMapAsync(m -> map[0] = m);
        idle(0);
        // The markers list is reached through the non-public markers method by reflection; one
        // marker per connected tag gives 2.
        Method markers = GoogleMap.class.getDeclaredMethod("markers");
        markers.setAccessible(true);
        assertEquals(2, ((List<?>) markers.invoke(map[0])).size());
    }

    @Test
    public void openingAsksForBluetoothAndLocationAndAfterAKillOffersTheBackgroundRun() {
        // Bluetooth off and both location providers off bring up the enable request and the
        // location dialog. With policy access granted, no do-not-disturb prompt covers the
        // location dialog.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // The service was killed once more since the last check.
        app.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE).edit()
                .putInt("szeureka_service_kill", 2).putInt("szeureka_service_kill_pop_new", 1).commit();

        DeviceListActivity activity = open();

        // Started activities come back latest first.
        Intent background = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetRunBackgroundActivity.class.getName(), background.getComponent().getClassName());
        assertTrue(background.getBooleanExtra("szeureka_blefirst_start", false));
        Intent bluetooth = shadowOf(activity).getNextStartedActivity();
        // The enable request is an implicit intent further down the queue, so entries are drained
        // until it turns up.
        while (bluetooth != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(bluetooth.getAction())) {
            bluetooth = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(bluetooth != null);
        Dialog location = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gps_service), message(location));
        location.findViewById(R.id.positiveButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theScanButtonFollowsTheAccount() throws Exception {
        // The old property value is kept so that the finally block can restore it for other tests.
        String baseUrl = System.getProperty("rtrivr2.baseUrl");
        AppServer server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        try {
            DeviceListActivity activity = open();
            // With no account, the scan button opens ReadyScanActivity.
            activity.findViewById(R.id.tab1_btn_scan).performClick();
            assertEquals(ReadyScanActivity.class.getName(), nextStarted(activity));

            BleDevice signUp = new BleDevice("");
            signUp.setCommand("request signup");
            signUp.setProfile(new LoginRequest("me@example.com", "secret1"));
            // The service takes the sign-up from EventBus; waitFor then holds until the login
            // status is -100 and the email is stored.
            EventBus.getDefault().post(signUp);
            waitFor(() -> service.getLoginStatus() == -100 && "me@example.com".equals(AppPrefs.getEmail(app)));
            // With an unverified account the scan image shows the verify dialog, with %@ replaced
            // by the email. Its secondary button makes the server's mailbox for the address reach
            // two mails.
            activity.findViewById(R.id.tab1_img_scan).performClick();
            Dialog verify = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.text_verify_message).replace("%@", "me@example.com"), message(verify));
            verify.findViewById(R.id.secondaryButton).performClick();
            waitFor(() -> server.mails("me@example.com").size() == 2);

            // A null active network makes the same button show the network error dialog instead.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            activity.findViewById(R.id.tab1_btn_scan).performClick();
            assertEquals(app.getString(R.string.network_error_message), message(ShadowDialog.getLatestDialog()));
        } finally {
            server.stop();
            if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        }
    }

    /** Runs the main looper until the server's answers have come back. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 50 rounds, each with 100 ms of real sleep for the server threads and 100 ms of
        // looper time, so about 5 s in all; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void olderFirmwareIsUpdatedFromTheImageAfterTheUserAgrees() throws Exception {
        TagStandIn tag = connectedTag("FW10");
        // AsyncTask work runs on the calling thread, so the update's background steps happen
        // inside the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();

        // The service's periodic offer for slot 0 (firmware 10 is older than dialog_img/CUBE1_012.img).
        Intent ready = new Intent("com.shenzhen.android.rtrivr2.ready_dfu");
        // The extra names slot 0; 300 ms of idle covers the prompt shown 200 ms after the offer.
        // The prompt text is dfu_tip with CUBE replaced by the tag name.
        ready.putExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(ready);
        idle(300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dfu_tip).replace("CUBE", "Keys"), message(prompt));
        prompt.findViewById(R.id.primaryButton).performClick();
        idle(100);

        TagUpdateStandIn update = new TagUpdateStandIn(app, tag);
        update.advertise();
        idle(5000);

        assertEquals(app.getString(R.string.dfu_timeout), message(ShadowDialog.getLatestDialog()));
        InputStream image = app.getAssets().open("dialog_img/CUBE1_012.img");
        assertArrayEquals(image.readAllBytes(), update.getFirmwareImage());
    }

    /** The service's offer for slot 0, then the prompt that follows it 200 ms later. */
    private Dialog offerUpdate() {
        Intent ready = new Intent("com.shenzhen.android.rtrivr2.ready_dfu");
        ready.putExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(ready);
        idle(300);
        return ShadowDialog.getLatestDialog();
    }

    /** The tag leaves and comes back; on its new connection the service reads the older firmware again. */
    private void leaveAndReturn(TagStandIn tag) {
        // The state must leave 4 within 1 s. After the tag comes back, it re-advertises every 500
        // ms for at most 40 rounds (20 s) until it is connected and isDfuReady is set again.
        tag.goOutOfRange();
        idle(1000);
        assertTrue(service.getDeviceState(0) != 4);
        tag.comeBackInRange();
        for (int i = 0; i < 40 && !(service.getDeviceState(0) == 4 && service.isDfuReady(0)); i++) {
            tag.advertise();
            idle(500);
        }
        assertTrue(service.isDfuReady(0));
    }

    @Test
    public void anUpdateDeclinedOrLeftUnstartedIsOfferedAgain() {
        TagStandIn tag = connectedTag("FW10");
        open();
        // The secondary button declines; after the tag leaves and returns, a new offer still shows
        // its prompt.
        offerUpdate().findViewById(R.id.secondaryButton).performClick();
        leaveAndReturn(tag);
        Dialog prompt = offerUpdate();
        assertTrue(prompt.isShowing());

        // The tag leaves while the prompt is up: it closes, and the next offer is shown.
        tag.goOutOfRange();
        idle(1000);
        assertFalse(prompt.isShowing());
        leaveAndReturn(tag);
        prompt = offerUpdate();
        assertTrue(prompt.isShowing());
    }

    @Test
    public void closingTheListEndsThePollForAPendingCheck() throws Exception {
        // As in the scan test, the old base URL is saved and restored in finally.
        String baseUrl = System.getProperty("rtrivr2.baseUrl");
        AppServer server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        try {
            // A new account: its check stays pending while the address is not verified.
            BleDevice signUp = new BleDevice("");
            signUp.setCommand("request signup");
            signUp.setProfile(new LoginRequest("me@example.com", "secret1"));
            EventBus.getDefault().post(signUp);
            // A fresh unverified sign-up leaves the account check pending, which is what makes the
            // screen start its poll timer.
            waitFor(() -> service.getLoginStatus() == -100 && AppPrefs.isCheckPending(app, "me@example.com"));
            // Robolectric would call back onServiceDisconnected on an unbind, which Android does not.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            ActivityController<DeviceListActivity> screen = Robolectric.buildActivity(DeviceListActivity.class).setup();
            idle(500);
            // pollTimer is a private field read by reflection; it is set because a check is
            // pending.
            Timer poll = ReflectionHelpers.getField(screen.get(), "pollTimer");
            assertNotNull(poll);
            // Runs the screen through its full lifecycle to onDestroy.
            screen.pause().stop().destroy();
            try {
                // Timer.schedule throws IllegalStateException on a cancelled timer, so the catch
                // is the passing path; if scheduling works, the timer is cancelled here and the
                // test fails.
                poll.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 0);
                poll.cancel();
                fail("the poll timer outlives the screen");
            } catch (IllegalStateException cancelled) {
                // Timer already cancelled.
            }
        } finally {
            server.stop();
            if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        }
    }
}
