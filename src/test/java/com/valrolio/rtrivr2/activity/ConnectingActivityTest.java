package com.valrolio.rtrivr2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.util.BleConstants;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a tag (issue 10): ReadyScanActivity and ConnectingActivity with the service they bind; the tag
 * stand-in is found by the service's own scan, the server stand-in answers the binding check.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectingActivityTest {

    private static final String MAC = "C4:7E:01:02:0A:0B";
    private static final String PRODUCT_TYPE = "com.valrolio.rtrivr2.EXTRA_PRODUTTYPE";

    private Application app;
    private BluetoothAdapter adapter;
    private AppServer server;
    private String baseUrl;
    private TagStandIn tag;
    private ServiceController<BleProfileService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        // The old value is kept so that tearDown can restore it for other tests in the same JVM.
        baseUrl = System.getProperty("rtrivr2.baseUrl");
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        tag = new TagStandIn(app, MAC, true);
        // The DAO singletons outlive a test (Robolectric keeps the app's statics): start with no tag saved.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().deleteAll();
        ConnectedRecordDao.getInstance().closeDatabase();
        // Robolectric runs no service by itself: the one the screen binds is made here.
        service = Robolectric.buildService(BleProfileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.get().onBind(new Intent(app, BleProfileService.class)));
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() outlives the test too: take the screens and the service off it.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        service.destroy();
        // Restores the earlier value, or removes the property if there was none.
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        // The server stops last, after the service that talks to it is gone.
        server.stop();
    }

    @Test
    public void aNewTagIsFoundConnectedBoundAndRenamed() {
        // A null intent gives the screen a default launch intent.
        ReadyScanActivity ready = open(ReadyScanActivity.class, null);
        ready.findViewById(R.id.btn_ok).performClick();
        // Reuses the intent ReadyScanActivity started, with the product type added.
        ConnectingActivity activity = open(ConnectingActivity.class,
                shadowOf(ready).getNextStartedActivity().putExtra(PRODUCT_TYPE, "CUBE"));
        // Lets the screen start its scan before the tag appears.
        idle(50);

        tag.advertise();
        waitForStatus(activity, R.string.connected);

        assertEquals(app.getString(R.string.congratulations), text(activity, R.id.hintTextView));
        assertTrue(tag.isLinked());
        assertEquals(MAC, service.get().getActiveDevices().get(0).getAddress());
        waitForRecord(true);
        status(activity).performClick();
        // One tap on the status line finishes both screens of the add flow.
        assertTrue(ready.isFinishing());
        assertTrue(activity.isFinishing());

        // The tap goes on to the rename step with the tag, its category and the product type.
        Intent rename = shadowOf(activity).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals(MAC, ((BleConnStateData) rename.getParcelableExtra("devAddress")).getAddress());
        assertEquals("Key", rename.getStringExtra("category"));
        assertEquals("CUBE", rename.getStringExtra(PRODUCT_TYPE));
        RenameActivity renaming = open(RenameActivity.class, rename);
        ((EditText) renaming.findViewById(R.id.edt_name)).setText("Wallet");
        renaming.findViewById(R.id.rename_set).performClick();
        // The new name reaches the service's device at once, without waiting.
        assertEquals("Wallet", service.get().getActiveDevices().get(0).getName());
        Intent tutorial = shadowOf(renaming).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals("CUBE", tutorial.getStringExtra(PRODUCT_TYPE));
    }

    @Test
    public void aTagBoundToAnotherAccountIsRefused() throws Exception {
        // Another account binds this MAC on the server before the screen opens.
        ServiceWithServer.register("bob@example.com", "secret1");
        DeviceInfoBean link = new DeviceInfoBean();
        link.setStatus("link");
        assertTrue(ApiClient.getService().updateDeviceStatus("api/devices/d1/status?LinkCubeWithMac=" + MAC, link)
                .execute().isSuccessful());

        ConnectingActivity activity = open(ConnectingActivity.class, null);
        idle(50);
        // Over the air the link takes a moment; the server answers first.
        tag.setLinkDelay(2000);
        tag.advertise();
        waitForStatus(activity, R.string.scan_again);
        // Five more seconds let the delayed link run its course, so the assertions show a refusal
        // rather than a link not yet made.
        idle(5000);

        assertEquals(app.getString(R.string.cubeboundby), text(activity, R.id.hintTextView));
        assertFalse(tag.isLinked());
        assertTrue(service.get().getActiveDevices().isEmpty());
        // Polls until no saved record carries the MAC.
        waitForRecord(false);
    }

    @Test
    public void aTagWithNoAddressAfterItsModelMarkerIsFoundByItsMarkers() {
        ConnectingActivity activity = open(ConnectingActivity.class, null);
        idle(50);

        // Flags, the base service, the name CUBE, then the diamond marker "DIAM" with nothing after it.
        int uuid16 = (int) (BleConstants.BASE_SERVICE_UUID.getUuid().getMostSignificantBits() >> 32);
        // Each field is a length that counts the type byte, then the type, then data: flags 2,
        // service list 3, name 5, and manufacturer data 7 (type, a zero company id, then DIAM).
        byte[] record = {2, 0x01, 0x06, 3, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), 5, 0x09, 'C', 'U', 'B', 'E', 7, (byte) 0xFF, 0, 0, 'D', 'I', 'A', 'M'};
        ScanResult result = new ScanResult(tag.getDevice(), ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        waitForStatus(activity, R.string.connected);
        assertTrue(tag.isLinked());
    }

    @Test
    public void noTagBeforeTheTimeoutThenTheStatusLineDeletesAndCloses() {
        // Registered before the screen opens, so that its first broadcast is caught.
        List<String> sent = localBroadcasts();
        ConnectingActivity activity = open(ConnectingActivity.class, null);
        // 31 seconds of looper time; the test expects the screen to have given up by then.
        idle(31000);

        assertEquals(app.getString(R.string.scan_again), status(activity).getText().toString());
        assertEquals(app.getString(R.string.Sorry_message), text(activity, R.id.hintTextView));
        // The timeout itself sends one delete.
        assertEquals("[addnewdevice_startscan, addnewdevice_delete]", sent.toString());

        status(activity).performClick();
        // Delivers the broadcast the tap queued.
        idle(0);
        assertEquals("[addnewdevice_startscan, addnewdevice_delete, addnewdevice_delete]", sent.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffIsToldAndNoScanStarts() {
        shadowOf(adapter).setEnabled(false);
        List<String> sent = localBroadcasts();
        open(ConnectingActivity.class, null);
        idle(1000);

        assertEquals("Please Open Bluetooth....", ShadowToast.getTextOfLatestToast());
        // Not even the start-scan broadcast goes out.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void leavingMidWayAbortsTheAdd() {
        open(ConnectingActivity.class, null);
        idle(50);
        // Paused and stopped but not destroyed, so the screen is left in the background.
        screens.get(0).pause().stop();
        idle(1000);
        // The tag shows up after the user has left the scanning screen.
        tag.advertise();
        // A minute of looper time for any late connection attempt to happen.
        idle(60000);

        assertFalse(tag.isLinked());
        assertTrue(service.get().getActiveDevices().isEmpty());
        waitForRecord(false);
    }

    @Test
    public void leavingWhileScanningEndsTheDotsAndTheTimeoutWithTheScreen() {
        List<String> sent = localBroadcasts();
        ConnectingActivity activity = open(ConnectingActivity.class, null);
        idle(50);
        // Destroyed as well, unlike in the previous test.
        screens.get(0).pause().stop().destroy();
        idle(61000);
        // The pause's own delete ends the add; no timeout follows on the closed screen.
        assertEquals("[addnewdevice_startscan, addnewdevice_delete]", sent.toString());

        // The dots change every 300 ms while they run.
        sleep(400);
        // Real sleeps let a timer on another clock fire; if the text stays the same across 700 ms,
        // the dots have stopped.
        idle(0);
        String dots = text(activity, R.id.detailTextView);
        sleep(700);
        idle(0);
        assertEquals(dots, text(activity, R.id.detailTextView));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static TextView status(ConnectingActivity activity) {
        // The status line is looked up by its raw id as given.
        return activity.findViewById(2131230809);
    }

    private static String text(ConnectingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The binding check crosses the loopback to the server stand-in: wait for it in real time. */
    private void waitForStatus(ConnectingActivity activity, int textRes) {
        String wanted = app.getString(textRes);
        // Up to 500 rounds of 10 ms, about five seconds of real time; the looper runs between
        // sleeps so that replies posted to it are handled.
        for (int i = 0; i < 500 && !wanted.equals(status(activity).getText().toString()); i++) {
            idle(0);
            sleep(10);
        }
        assertEquals(wanted, status(activity).getText().toString());
    }

    /** The service writes ConnectedRecordDao on a thread of its own. */
    private void waitForRecord(boolean kept) {
        // Starts opposite to kept so that the loop runs at least once.
        boolean found = !kept;
        // About two seconds at most.
        for (int i = 0; i < 100 && found != kept; i++) {
            sleep(20);
            ConnectedRecordDao.getInstance().openDatabase();
            found = false;
            for (BleConnStateData record : ConnectedRecordDao.getInstance().getAllRecords()) {
                // Any saved record with the test's MAC counts.
                found |= MAC.equals(record.getAddress());
            }
            ConnectedRecordDao.getInstance().closeDatabase();
        }
        assertEquals(kept, found);
    }

    private List<String> localBroadcasts() {
        final List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.shenzhen.android.rtrivr2.addnewdevice_startscan");
        filter.addAction("com.shenzhen.android.rtrivr2.addnewdevice_delete");
        // LocalBroadcastManager delivers on the main looper, so the list fills only as idle runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The common prefix is stripped, so assertions compare short names.
                sent.add(intent.getAction().replace("com.shenzhen.android.rtrivr2.", ""));
            }
        }, filter);
        return sent;
    }
}
