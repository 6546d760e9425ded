/*
 * Sets up a paired tag for screen tests. The constructor enables the Bluetooth adapter, creates a
 * TagStandIn, writes the tag's rows in both databases, creates BleProfileService and hands its
 * binder to Robolectric, then polls until the service reports the tag connected. Tests then open
 * screens with intent(), read the service's view of the tag through device(), and may call
 * signInWithTheTagBound() to bring in an AppServer. close() must run after each test. It destroys
 * the service, and only if a server was started does it restore the base URL property and stop the
 * server.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * A Dialog tag the app has paired with: its rows in the app's databases, the app's service started and
 * linked to the tag, and bindable by the screens (Robolectric binds a service only when told its binder).
 */
final class PairedTag {
    /**
     * The key for the tag in both databases, in the service lookup by MAC and in the screens'
     * intents.
     */
    static final String MAC = "C4:7E:01:02:0A:01";

    final Application app = RuntimeEnvironment.getApplication();
    final TagStandIn tag;
    final BleProfileService service;
    private final ServiceController<BleProfileService> controller;
    /**
     * The property as it was before this object changed anything, read when the object is built,
     * so close() can put it back.
     */
    private final String baseUrl = System.getProperty("rtrivr2.baseUrl");
    /**
     * Null until signInWithTheTagBound() runs. close() uses that to decide whether there is a
     * server to stop and a property to restore.
     */
    AppServer server;

    PairedTag() throws InterruptedException {
        // Any ringtone the app asks for plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        tag = new TagStandIn(app, MAC, true);
        BleConnStateData record = new BleConnStateData(MAC, "Keys");
        record.setHardware("Dia_001");
        // Each database is opened only for its write and closed right after, the same open, use,
        // close pattern the tests follow when they read records back.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().insertRecord(record);
        ConnectedRecordDao.getInstance().closeDatabase();
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().addDevice(app, MAC);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        // The service is only created, not started through the controller. Registering the binder
        // from onBind means any screen that binds gets this same instance.
        controller = Robolectric.buildService(BleProfileService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.onBind(new Intent(app, BleProfileService.class)));
        // The service reloads its tags on a thread of its own, then connects when the tag advertises.
        for (int i = 0; i < 100 && (device() == null || device().getConnState() != 4); i++) {
            Thread.sleep(20);
            tag.advertise();
            idle();
        }
    }

    /** Stops the service, so that it no longer answers the next test's events, and the server if one was started. */
    void close() {
        controller.destroy();
        if (server == null) return;
        // Restores the property as found: cleared if it was unset, otherwise set back to the old
        // value.
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        server.stop();
    }

    /** The tag bound to an account on the server stand-in; the service signs in and fetches the account's tags. */
    void signInWithTheTagBound() throws IOException, InterruptedException {
        // Order matters here. The server has to be up and the property set before register(),
        // which initialises the app's client, and before the status call below.
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        ServiceWithServer.register("ann@example.com", "secret1");
        // Links MAC to the account through the status endpoint with status "link". The test fails
        // unless the server answers with success.
        DeviceInfoBean link = new DeviceInfoBean();
        link.setStatus("link");
        assertTrue(ApiClient.getService().updateDeviceStatus("api/devices/d1/status?LinkCubeWithMac=" + MAC, link)
                .execute().isSuccessful());
        // Login success shows up only as the email appearing in AppPrefs, so that is what the wait
        // polls for.
        post("request login", new LoginRequest("ann@example.com", "secret1"));
        ServiceWithServer.waitFor(() -> "ann@example.com".equals(AppPrefs.getEmail(app)));
        // Clearing the sticky BleDevice first means the wait below can only pass on a result
        // posted after this request, not on an earlier sticky event.
        EventBus.getDefault().removeStickyEvent(BleDevice.class);
        post("request get devices list", null);
        ServiceWithServer.waitFor(() -> EventBus.getDefault().getStickyEvent(BleDevice.class) != null
                && "get devices list result".equals(EventBus.getDefault().getStickyEvent(BleDevice.class).getCommand()));
    }

    private static void post(String command, LoginRequest profile) {
        // Wraps a command and an optional profile in a BleDevice event and posts it on the default
        // EventBus for the service to act on. profile is null for the device-list request.
        BleDevice event = new BleDevice("");
        event.setCommand(command);
        event.setProfile(profile);
        EventBus.getDefault().post(event);
    }

    BleDeviceManager device() {
        // Whatever the service returns for the index of MAC. After an unbind, the settings test
        // expects null here.
        return service.getDevice(service.getDeviceIndexByMac(MAC));
    }

    /** The intent SettingsActivity starts its screens with. */
    Intent intent(Class<? extends Activity> screen) {
        // The cast picks the putExtra overload for the record's type, so the device travels under
        // "devAddress" alongside the MAC string.
        return new Intent(app, screen).putExtra("devAddress", (BleConnStateData) device())
                .putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", MAC);
    }

    /** What read gives once it equals expected, or after a second; the service writes its databases on threads. */
    static <T> T waitFor(Supplier<T> read, T expected) throws InterruptedException {
        // Reads once, then runs up to 50 rounds of a 20 ms sleep, a 100 ms looper idle and a fresh
        // read. It returns the last value even if it never matched, so the caller's assertEquals
        // reports what was actually there.
        T value = read.get();
        for (int i = 0; i < 50 && !expected.equals(value); i++) {
            Thread.sleep(20);
            idle();
            value = read.get();
        }
        return value;
    }

    static void idle() {
        // Advances the main looper's clock by 100 ms, running the tasks posted or due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
