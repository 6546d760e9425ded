/*
 * Tests BleProfileService end to end under Robolectric. Each test saves tags into
 * ConnectedRecordDao and DeviceSettingsDatabase and starts the service. It makes the TagStandIn
 * devices advertise until they are linked, then drives tag and phone events and checks the phone's
 * reaction. Ringing is read by reflection from the service's private alarmControllers array.
 * Vibration, torch, notifications and local broadcasts come from shadows, and request logs from
 * the AppServer. idle advances the main looper's clock, while waitFor and the other polling
 * helpers also sleep in real time for work on the service's own threads. tearDown destroys the
 * service and restores the base URL.
 */
package com.valrolio.rtrivr2.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.database.LostRecordData;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.domain.AlarmNotifier;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.geo.GeocoderStandIn;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.PrefsHelper;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's own jobs (issue 13), driven by tags (TagStandIn) that the service finds by its scan
 * and connects through the BLE layer; the server stand-in answers its calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class BleProfileServiceTest {

    /**
     * The alarm sound saved for each tag; aChosenSoundThatWontOpenRingsWithThePhoneRingtone makes
     * it fail to open.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";
    /**
     * Set as the system ringtone in the tests that expect the alarm to fall back to it.
     */
    private static final String PHONE_RINGTONE = "content://media/internal/audio/media/8";
    private static final String MAC = "C4:7E:01:02:0A:0B";

    private Application app;
    private AppServer server;
    private String baseUrl;
    /**
     * Set by startService; tearDown destroys it only if a test started the service.
     */
    private ServiceController<BleProfileService> controller;
    private BleProfileService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        // System.setProperty returns the previous value, so baseUrl keeps what tearDown must
        // restore.
        baseUrl = System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        // The adapter is enabled before any service starts.
        BluetoothAdapter.getDefaultAdapter().enable();
        // Every sound the app opens plays for 30 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer that the shake test feeds readings to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // A front camera with a flash, for the torch pattern.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" is registered with a flash and its torch set off, so a torch seen on in
        // torchFlashes was switched on after setup.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        ((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).setTorchMode("0", false);
    }

    @After
    public void tearDown() {
        // null when a test never called startService, as in the boot receiver tests.
        if (controller != null) {
            controller.destroy();
        }
        if (baseUrl == null) {
            System.clearProperty("rtrivr2.baseUrl");
        } else {
            System.setProperty("rtrivr2.baseUrl", baseUrl);
        }
        server.stop();
    }

    // ---- the tags ----

    /** Alarm settings of a tag whose owner chose a ringtone and switched the separation alarm on. */
    private static DeviceSettingsRecord alarmOn() {
        DeviceSettingsRecord settings = new DeviceSettingsRecord();
        settings.setMobileAlarmSrc(RINGTONE);
        // Both disconnection flags are set; the alarm-off case in the safe-zone test clears only
        // the phone-side one.
        settings.setMobileDisconnection(true);
        settings.setCubeMobileDisconnection(true);
        settings.setRtrivrNotification(true);
        return settings;
    }

    /** A tag the user added before: its row in the tag list and its settings. */
    private TagStandIn savedTag(String mac, boolean dialog, DeviceSettingsRecord settings) {
        // The third argument chooses the tag's chip, and the saved hardware string follows it:
        // "Dia_001" or "Nor_001".
        TagStandIn tag = new TagStandIn(app, mac, dialog);
        BleConnStateData row = new BleConnStateData();
        row.setAddress(mac);
        row.setName("Keys");
        row.setHardware(dialog ? "Dia_001" : "Nor_001");
        // Each database is opened just for its writes and closed again before the service starts
        // and reads it.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().insertRecord(row);
        ConnectedRecordDao.getInstance().closeDatabase();
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().addDevice(app, mac);
        // addDevice creates the row for mac, and the record is given that address so updateRecord
        // applies these alarm settings to it.
        settings.setAddress(mac);
        DeviceSettingsDatabase.getInstance().updateRecord(settings);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        return tag;
    }

    /** Starts the service, waits for its first scan and lets the tags be found and connected. */
    private void startService(TagStandIn... tags) throws InterruptedException {
        // create() and then startCommand with flags 0 and start id 1, the same calls the system
        // makes to start a service.
        controller = Robolectric.buildService(BleProfileService.class).create().startCommand(0, 1);
        service = controller.get();
        // When slot tags.length - 1 is filled, every saved tag is loaded. The wait sleeps in real
        // time, up to 100 × 20 ms = 2 s, without idling the looper.
        for (int i = 0; i < 100 && service.getDevice(tags.length - 1) == null; i++) {
            Thread.sleep(20);
        }
        // Four seconds of looper time let the first scan begin before any tag advertises.
        idle(4);
        for (TagStandIn tag : tags) {
            tag.advertise();
        }
        idle(1);
        for (int i = 0; i < tags.length; i++) {
            // 4 is the state this assertion names as connected; a failure names the tag by its
            // index.
            assertEquals("tag " + i + " connected", 4, service.getDeviceState(i));
        }
    }

    /**
     * idleFor advances the looper's clock and runs everything due by then, so timers of many
     * seconds pass at once.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ---- what the phone does ----

    private MediaPlayer player(int slot) throws Exception {
        // slot is the device index; the player may be null before an alarm has played, which
        // ringing allows for.
        Field controllers = BleProfileService.class.getDeclaredField("alarmControllers");
        controllers.setAccessible(true);
        AlarmNotifier alarm = ((AlarmNotifier[]) controllers.get(service))[slot];
        Field player = AlarmNotifier.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(alarm);
    }

    private boolean ringing(int slot) throws Exception {
        MediaPlayer player = player(slot);
        // Ringing needs all three: alarm status 1, a player, and that player playing. A stopped
        // player with status still 1 counts as silent.
        return service.getAlarmStatus(slot) == 1 && player != null && player.isPlaying();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The torch pattern switches the light on within a second (it runs on its own thread). */
    private boolean torchFlashes() throws InterruptedException {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Up to 200 × 5 ms of real time, returning true at the first reading with camera 0's torch
        // on, so a blinking pattern is caught while it is on.
        for (int i = 0; i < 200; i++) {
            if (shadowOf(cameras).getTorchMode("0")) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** The server stand-in got a call on path for the tag (calls go out on OkHttp's threads). */
    private boolean serverLogged(String path, String mac) throws InterruptedException {
        // Up to 50 × 100 ms, about 5 s; every logged call is rescanned each round and must match
        // the path exactly and the query's mac.
        for (int i = 0; i < 50; i++) {
            for (JsonObject call : server.logs()) {
                if (path.equals(call.get("path").getAsString()) && mac.equals(call.getAsJsonObject("query").get("mac").getAsString())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        // Every posted notification's main text; String.valueOf turns a missing text into "null"
        // instead of throwing.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    // ---- 1. find the phone ----

    @Test
    public void aPressRingsThePhoneUntilASecondPress() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);

        tag.pressButton();
        // idle(0) runs what the press posted without moving time on.
        idle(0);

        assertTrue(ringing(0));
        // The find-phone sound plays on the alarm stream.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player(0)).getTheAudioStreamType());
        assertTrue(vibrating());
        assertTrue(torchFlashes());
        assertTrue(notificationTexts().toString(), notificationTexts().get(0).contains("Keys"));
        // The press is also logged to the server under "api/log/foudPhone" with this tag's mac.
        assertTrue(serverLogged("api/log/foudPhone", MAC));

        Thread.sleep(2100); // presses within 2 s of the ring are one press
        tag.pressButton();
        idle(0);
        assertFalse(ringing(0));
        assertFalse(vibrating());
        // The second press clears the notification as well as sound and vibration.
        assertTrue(notificationTexts().isEmpty());
    }

    @Test
    public void theRingStopsOnShakeCallScreenAndAfter30Seconds() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        ring(tag);
        // A resting reading, then one with 18 and 17 on x and y; together the two must count as a
        // shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{18, 17, 9.8f}).build());
        assertFalse(ringing(0));

        ring(tag);
        // An incoming call in the ringing state stops the alarm.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(ringing(0));

        ring(tag);
        // Screen off, sent as an ordinary broadcast, also stops it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertFalse(ringing(0));

        ring(tag);
        // Still ringing after 29 s of looper time and silent by 31 s, so the ring's limit lies
        // between the two.
        idle(29);
        assertTrue(ringing(0));
        idle(2);
        assertFalse(ringing(0));
    }

    private void ring(TagStandIn tag) throws Exception {
        // The 2.1 s sleep keeps each new press apart from the last, so every ring starts from
        // silence and is checked ringing.
        Thread.sleep(2100);
        tag.pressButton();
        idle(0);
        assertTrue(ringing(0));
    }

    // ---- 2. separation alarm ----

    @Test
    public void aLostTagRingsThePhoneAtOnce() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);

        // The link drops; with the separation alarm on, the phone rings with no delay.
        tag.goOutOfRange();
        idle(0);

        assertTrue(ringing(0));
        // The text starts with the tag name and " lost at "; what follows is not pinned down here.
        assertTrue(notificationTexts().toString(), notificationTexts().get(0).startsWith("Keys lost at "));
    }

    @Test
    public void aChosenSoundThatWontOpenRingsWithThePhoneRingtone() throws Exception {
        // The players keep to the order of calls a phone's players demand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Opening RINGTONE throws IOException, so the service must fall back to the system
        // ringtone set next.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(RINGTONE)), new IOException("deleted"));
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, PHONE_RINGTONE);
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);

        tag.goOutOfRange();
        idle(0);

        assertTrue(ringing(0));
        // The player's data source is the system ringtone, still played on the alarm stream.
        assertEquals(DataSource.toDataSource(app, Uri.parse(PHONE_RINGTONE)), shadowOf(player(0)).getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player(0)).getTheAudioStreamType());
    }

    @Test
    public void dismissingAnAlertStopsOnlyItsOwnAlarm() throws Exception {
        TagStandIn keys = savedTag("C4:7E:01:02:0A:01", false, alarmOn());
        TagStandIn bag = savedTag("C4:7E:01:02:0A:02", false, alarmOn());
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, PHONE_RINGTONE);
        startService(keys, bag);
        keys.goOutOfRange();
        bag.goOutOfRange();
        idle(0);
        BleDevice findPhone = new BleDevice("newID=2"); // a push asks the phone to ring as well
        findPhone.setCommand("request FCM push phone");
        // The find-phone command is posted on the default EventBus, where the service's
        // subscribers receive it.
        EventBus.getDefault().post(findPhone);
        idle(0);

        // The find-phone notification is dismissed, then the bag's alert.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending deleteIntent does what swiping the notification away does; each id must be
        // found, or send is called on null.
        shadowOf(notifications).getNotification(2131689587).deleteIntent.send();
        shadowOf(notifications).getNotification(1).deleteIntent.send();
        idle(0);

        // Slot 0, the keys, keeps ringing while slot 1, the bag, stops: dismissing acts on its own
        // alarm only.
        assertTrue(ringing(0));
        assertFalse(ringing(1));
    }

    @Test
    public void aTagWithADelayRingsThePhoneAfterIt() throws Exception {
        TagStandIn tag = savedTag(MAC, true, alarmOn());
        startService(tag);
        BleSession delay = new BleSession();
        // The command string is matched exactly as written; status carries the delay in seconds,
        // here 5, which the service writes to the tag.
        delay.setCommand("request update seperation alarm delay");
        delay.setDeviceAddress(MAC);
        delay.setStatus(5);
        EventBus.getDefault().post(delay);
        idle(0);
        // The tag reports the delay it was given.
        assertEquals(5, tag.getAlarmDelay());

        tag.goOutOfRange();
        // Silent at 4 s and ringing by 6 s, so the 5 s delay also holds back the phone's alarm.
        idle(4);
        assertFalse(ringing(0));
        idle(2);
        assertTrue(ringing(0));
    }

    @Test
    public void noSeparationAlarmOnASafeWifiInTheSafeTimeOrWithTheAlarmOff() throws Exception {
        TagStandIn atHome = savedTag("C4:7E:01:02:0A:01", false, alarmOn());
        // Turns the safe zone on for the first tag through the "<mac>SafeZoneState" preference,
        // with "Home" as its one safe Wi-Fi network.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean("C4:7E:01:02:0A:01SafeZoneState", true).commit();
        PrefsHelper.saveStringList(app, "C4:7E:01:02:0A:01SafeZoneWifi", Collections.singletonList("\"Home\""));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(home);
        DeviceSettingsRecord night = alarmOn();
        Calendar now = Calendar.getInstance();
        // Minutes since midnight now. At 01:00, minute is 60 and the safe time runs from (60 +
        // 1440 - 60) % 1440 = 0 to 120. At 00:30 it wraps from 1410 to 90, so the test passes at
        // any hour.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        night.setSafetimeEnable(1);
        night.setSafetimeStart((minute + 1440 - 60) % 1440);
        night.setSafetimeStop((minute + 60) % 1440);
        TagStandIn inSafeTime = savedTag("C4:7E:01:02:0A:02", false, night);
        DeviceSettingsRecord off = alarmOn();
        // Only the phone-side disconnection flag is cleared; the tag-side one stays on.
        off.setMobileDisconnection(false);
        TagStandIn alarmOff = savedTag("C4:7E:01:02:0A:03", false, off);
        startService(atHome, inSafeTime, alarmOff);

        atHome.goOutOfRange();
        inSafeTime.goOutOfRange();
        alarmOff.goOutOfRange();
        // One second is enough for an alarm that would start at once; none of these tags has a
        // delay set.
        idle(1);

        for (int slot = 0; slot < 3; slot++) {
            // Each slot drops to state 2 and stays silent, so the silence is not just a link that
            // never dropped.
            assertEquals(2, service.getDeviceState(slot));
            assertFalse(ringing(slot));
        }
    }

    // ---- 3. where it was lost ----

    @Test
    public void theLostPlaceIsGeocodedKeptAndShownOnTheMap() throws Exception {
        Address park = new Address(Locale.UK);
        park.setLatitude(51.5313);
        park.setLongitude(-0.1570);
        park.setFeatureName("Regent's Park");
        park.setThoroughfare("Outer Circle");
        // The expected address "Regent's Park Outer Circle " is this feature name and
        // thoroughfare, with a trailing space.
        GeocoderStandIn.addPlace(park);
        // Location is on: the service's own request for a fix waits for one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);
        // The tag is bound to Ann's account on the server; the service signs her in and fetches her tags.
        AccountBean ann = new AccountBean();
        ann.setEmail("ann@example.com");
        ann.setPassword("secret1");
        // init after setUp changed the property, so this client talks to this test's server.
        ApiClient.init();
        assertTrue(ApiClient.getService().signUp(ann).execute().isSuccessful());
        DeviceInfoBean link = new DeviceInfoBean();
        link.setStatus("link");
        // Links MAC to the signed-up account on the server before the service signs in.
        assertTrue(ApiClient.getService().updateDeviceStatus("api/devices/d1/status?LinkCubeWithMac=" + MAC, link).execute().isSuccessful());
        // The sign-in runs on the service's threads; waitFor polls until it has stored the email
        // in AppPrefs.
        postToService("request login", new LoginRequest("ann@example.com", "secret1"));
        waitFor(() -> "ann@example.com".equals(AppPrefs.getEmail(app)));
        // The old sticky BleDevice is removed first, so the wait below only passes on a result
        // posted after this request.
        EventBus.getDefault().removeStickyEvent(BleDevice.class);
        postToService("request get devices list", null);
        waitFor(() -> EventBus.getDefault().getStickyEvent(BleDevice.class) != null
                && "get devices list result".equals(EventBus.getDefault().getStickyEvent(BleDevice.class).getCommand()));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5314);
        here.setLongitude(-0.1571);
        // The fix is handed to the service directly. Geocoding it finishes later, so the wait
        // checks the device's address string.
        service.updateLocation(here);
        waitFor(() -> "Regent's Park Outer Circle ".equals(service.getDevice(0).getLocationAddress()));
        Thread.sleep(200); // the fix's thread stamps its time last

        tag.goOutOfRange();
        idle(0);
        // The lost record is written off the main looper, so this polls, opening the database on
        // each try.
        waitFor(() -> !lostRecords().isEmpty());

        LostRecordData lost = lostRecords().get(0);
        assertEquals("Regent's Park Outer Circle ", lost.getLostAddress());
        assertEquals(51.5314, lost.getLatitude(), 1e-9);
        assertEquals(-0.1571, lost.getLongitude(), 1e-9);
        // The map marker is placed at the fix taken before the loss.
        MarkerOptions marker = service.getMarkerOptions(MAC);
        assertEquals(51.5314, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.1571, marker.getPosition().longitude, 1e-9);
        // The server keeps the place where the tag was last with the phone.
        waitFor(() -> !server.locations(MAC).isEmpty());
        JsonObject reported = server.locations(MAC).get(server.locations(MAC).size() - 1);
        assertEquals("Regent's Park Outer Circle ", reported.get("address").getAsString());
        assertEquals(51.5314, reported.get("latitude").getAsDouble(), 1e-9);

        // Linked again within the minute of the fix, the tag is reported with the phone at once.
        int reportsWhileLost = server.locations(MAC).size();
        // Any report past this count was made after the relink.
        tag.comeBackInRange();
        tag.advertise();
        idle(1);
        waitFor(() -> server.locations(MAC).size() > reportsWhileLost);
    }

    /** Each loss keeps its own place and time; started again, the service shows the last one. */
    @Test
    public void everyLossIsKeptWithItsPlaceAndTimeAndARestartShowsTheLast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);
        // No fix yet: the loss is kept with the next fix, its place and its UTC time.
        tag.goOutOfRange();
        idle(1);
        // Waits until the service has asked the network provider for updates, so the simulated fix
        // below reaches its listener.
        waitFor(() -> !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // With no earlier fix, this one becomes the place of the first loss.
        shadowOf(locations).simulateLocation(place(51.5314, -0.1571));
        waitFor(() -> lostRecords().size() == 1);
        tag.comeBackInRange();
        tag.advertise();
        idle(1);
        // The second place is given directly; the marker at 48.8584 shows the service took it
        // before the next loss.
        service.updateLocation(place(48.8584, 2.2945));
        waitFor(() -> service.getMarkerOptions(MAC).getPosition().latitude == 48.8584);
        tag.goOutOfRange();
        idle(1);
        waitFor(() -> lostRecords().size() == 2);

        List<LostRecordData> lost = lostRecords();
        // Index 0 is the newer loss and index 1 the older, so findByAddress returns the newest
        // first.
        assertEquals(48.8584, lost.get(0).getLatitude(), 1e-9);
        assertEquals(51.5314, lost.get(1).getLatitude(), 1e-9);
        // The stored UTC time must have the ISO form: four-digit year, month and day, then a T,
        // and a final Z.
        assertTrue(lost.get(1).getUtcTime(), String.valueOf(lost.get(1).getUtcTime()).matches("\\d{4}-\\d\\d-\\d\\dT.*Z"));
        // ShadowCloseGuard collects resources left unclosed; none may trace back to
        // LostRecordDatabase.findByAddress.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("LostRecordDatabase.findByAddress"));
        }
        // A second service instance must rebuild the marker from the stored records alone.
        controller.destroy();
        controller = Robolectric.buildService(BleProfileService.class).create().startCommand(0, 1);
        service = controller.get();
        // The wait skips any marker still at latitude 0.
        waitFor(() -> service.getMarkerOptions(MAC) != null && service.getMarkerOptions(MAC).getPosition().latitude != 0);
        // The restored marker sits at the newer loss, 48.8584, not the older one.
        assertEquals(48.8584, service.getMarkerOptions(MAC).getPosition().latitude, 1e-9);
    }

    private static Location place(double latitude, double longitude) {
        Location place = new Location(LocationManager.NETWORK_PROVIDER);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        return place;
    }

    private static void postToService(String command, LoginRequest profile) {
        // Only the command and the profile are set; the profile is null for commands that need no
        // sign-in.
        BleDevice event = new BleDevice("");
        event.setCommand(command);
        event.setProfile(profile);
        EventBus.getDefault().post(event);
    }

    private static List<LostRecordData> lostRecords() {
        LostRecordDatabase.getInstance().openDatabase();
        List<LostRecordData> records = LostRecordDatabase.getInstance().findByAddress(MAC);
        LostRecordDatabase.getInstance().closeDatabase();
        return records;
    }

    /** Waits for work the service does on its own threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms of real time for background threads and advances the looper 50
        // ms, for up to 100 rounds, about 5 s. The final assertion fails with no message on
        // timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    // ---- 4. reconnect ----

    @Test
    public void aLostTagSeenAgainIsReconnectedAndTheAlarmStops() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);
        // Registered after startService, so broadcasts from start-up are not counted.
        List<String> heard = listenLocally("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
        tag.goOutOfRange();
        idle(0);
        assertTrue(ringing(0));
        // Exactly one connection-state broadcast for the loss.
        assertEquals(1, heard.size());

        tag.comeBackInRange();
        tag.advertise();
        idle(1);

        assertTrue(tag.isLinked());
        assertEquals(4, service.getDeviceState(0));
        assertFalse(ringing(0));
        // More broadcasts after relinking show that the screens hear about the reconnect.
        assertTrue(heard.size() > 1);
    }

    @Test
    public void aTagAwayAFewSecondsIsLinkedAgainSoonAfterItAdvertises() throws Exception {
        TagStandIn tag = savedTag(MAC, true, alarmOn());
        startService(tag);
        tag.goOutOfRange();
        idle(3); // the service's first retry fails meanwhile

        tag.comeBackInRange();
        // Advertises up to three times, one second apart, and stops as soon as the link is up.
        for (int second = 0; second < 3 && !tag.isLinked(); second++) {
            tag.advertise();
            idle(1);
        }

        assertTrue(tag.isLinked());
    }

    /** Actions of the local broadcasts the screens listen to. */
    private List<String> listenLocally(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is written as its action followed by the device, battery and RSSI
                // extras, with -1 for any extra not sent. For example, a battery broadcast for
                // slot 0 at 57 reads "... 0 57 -1".
                heard.add(intent.getAction() + " " + intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1)
                        + " " + intent.getIntExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_BATT_VALUE", -1)
                        + " " + intent.getIntExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_RSSI_VALUE", -1));
            }
        }, filter);
        return heard;
    }

    // ---- 5. battery and signal, ringing the tag ----

    @Test
    public void batteryAndSignalReachTheScreens() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        List<String> heard = listenLocally("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL",
                "com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE");
        // Set before start, so the level is read at connect: 57 + 37 = 94.
        tag.setBattery(57);
        startService(tag);
        assertEquals(94, service.getDeviceBattery(0)); // Nordic levels count from 37

        // The later raw value 20 arrives as 20 + 37 = 57.
        tag.setBattery(20);
        idle(0);
        assertEquals(57, service.getDeviceBattery(0));

        // The signal is polled every 3 s.
        waitFor(() -> service.getSignalQuality(0) != -200);
        assertTrue(heard.toString(), heard.contains("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL 0 57 -1"));
        // The RSSI broadcast carries no battery extra, hence -1 in the middle.
        assertTrue(heard.toString(), heard.contains("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE 0 -1 " + service.getSignalQuality(0)));
    }

    @Test
    public void aLowShadowBatteryGivesItsNotification() throws Exception {
        TagStandIn tag = savedTag(MAC, true, alarmOn());
        // With this device info the service records the tag as "Dia_003", and a battery of 2 is
        // low enough to notify.
        tag.setDeviceInfo("B2020", "Shadow", "FW15");
        tag.setBattery(2);
        startService(tag);

        assertEquals("Dia_003", service.getDevice(0).getHardware());
        // This tag's battery has no offset added: 2 stays 2.
        assertEquals(2, service.getDeviceBattery(0));
        assertTrue(notificationTexts().toString(), notificationTexts().get(0).contains("Keys"));
    }

    @Test
    public void aTagLinksOnAPhoneWithoutANotificationSoundAndWithAnEmptyModelNumber() throws Exception {
        // The default notification sound fails to open and the model number is empty; linking must
        // survive both.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new IOException("no sound"));
        TagStandIn tag = savedTag(MAC, true, alarmOn());
        tag.setDeviceInfo("", "Dialog Semi", "FW15");

        startService(tag); // which asserts the tag linked
    }

    @Test
    public void aPressArrivingAfterBluetoothWentOffIsDropped() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);
        // The receiver gets Bluetooth STATE_OFF directly, as the system broadcast would deliver
        // it.
        new BootBroadcastReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);

        tag.pressButton();
        idle(0);

        // A press that arrives after Bluetooth went off must not start the alarm.
        assertFalse(ringing(0));
    }

    @Test
    public void theServiceRingsTheTagUntilAskedAgain() throws Exception {
        TagStandIn tag = savedTag(MAC, false, alarmOn());
        startService(tag);

        // onDeviceSelected toggles the tag's alarm: the first call turns it on and logs
        // "api/mobileFindCubeOn", and the second turns it off.
        service.onDeviceSelected(MAC);
        idle(0);
        assertTrue(tag.isAlarmOn());
        assertTrue(serverLogged("api/mobileFindCubeOn", MAC));

        service.onDeviceSelected(MAC);
        idle(0);
        assertFalse(tag.isAlarmOn());
    }

    // ---- 6. the boot receiver ----

    @Test
    public void systemEventsStartTheServiceWithTheirButtonType() {
        // Run-in-background is on and serviceInForeground is false, so each event starts the
        // service; clearing drops any service started earlier.
        AppPrefs.setRunInBackground(app, true);
        MyApplication.serviceInForeground = false;
        shadowOf(app).clearStartedServices();
        BootBroadcastReceiver receiver = new BootBroadcastReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        receiver.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        receiver.onReceive(app, wifi(NetworkInfo.State.CONNECTED));
        receiver.onReceive(app, wifi(NetworkInfo.State.DISCONNECTED));

        // The buttonType expected for each event in order is boot -1, user present 3, Bluetooth on
        // 1, Wi-Fi connected 5 and Wi-Fi disconnected 4. The default -2 tells a missing extra
        // apart from boot's -1.
        for (int buttonType : new int[]{-1, 3, 1, 5, 4}) {
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(BleProfileService.class.getName(), start.getComponent().getClassName());
            assertEquals(buttonType, start.getIntExtra("buttonType", -2));
        }
    }

    private static Intent wifi(NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo in the given state, wrapped in NETWORK_STATE_CHANGED_ACTION under
        // EXTRA_NETWORK_INFO.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void anAppUpdateShowsItsNotification() {
        // An older stored version and build, "1.0" and 0, are set before the package-replaced
        // event.
        app.getSharedPreferences("szeureka_bleinstall", 0).edit().putString("szeureka_version", "1.0").putInt("szeureka_build", 0).commit();

        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        Notification update = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2131165515);
        // The notification is looked up by id, and its text must be the szeureka_update string.
        assertEquals(app.getString(R.string.szeureka_update), update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // ---- 8. the reconnect heartbeat ----

    @Test
    public void theHeartbeatReleasesAStuckConnectionAttempt() throws Exception {
        TagStandIn keys = savedTag("C4:7E:01:02:0A:01", true, alarmOn());
        TagStandIn bag = savedTag("C4:7E:01:02:0A:02", false, alarmOn());
        // A 60 s link delay makes the service's connection attempt to the bag hang.
        bag.setLinkDelay(60000);
        startService(keys);
        idle(2); // the service goes on to the next saved tag, which does not answer
        // The delay is lifted, but the hung attempt still holds the bag, so this advertisement
        // does not link it.
        bag.setLinkDelay(0);
        bag.advertise();
        idle(1);
        assertFalse(bag.isLinked());

        idle(40); // the heartbeat comes 40 s after the attempt
        // Once the heartbeat has released the attempt, a new advertisement links the bag.
        bag.advertise();
        idle(1);

        assertTrue(bag.isLinked());
    }
}
