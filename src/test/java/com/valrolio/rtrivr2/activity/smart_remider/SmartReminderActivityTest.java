/*
 * Exercises the smart reminder list and its LocationMapActivity editor together. Each test opens
 * the list for one tag and builds the editor from the intent the list started. It then hands the
 * editor's result back to the list with receiveResult and checks both the visible rows and what
 * ReminderStore holds for that tag. setUp resets the LocationHelper singleton, grants location,
 * and records every smart-alert update broadcast so tests can check which reminder id was
 * announced. GeocoderStandIn is installed as the Geocoder shadow, and settle pumps the main looper
 * while address lookups return. The last test also creates BleProfileService to check that leaving
 * a watched place raises a notification.
 */
package com.valrolio.rtrivr2.activity.smart_remider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.geo.GeocoderStandIn;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.LocationHelper;
import com.valrolio.rtrivr2.util.ReminderStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class SmartReminderActivityTest {
    /**
     * The tag MAC every reminder here belongs to; ReminderStore is keyed by it both when a test
     * seeds it and when stored() reads back.
     */
    private static final String TAG = "C4:7E:01:02:0A:0B";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every smart-alert update broadcast in arrival order; tests read index 0 for an addition and
     * the last entry for a removal.
     */
    private final List<Intent> updates = new ArrayList<>();

    @Before
    public void setUp() {
        // LocationHelper is one per process; each test has an application of its own.
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
        // Granted for every test; editedWithoutLocationKeepsItsPlace denies them again for its own
        // case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registered on the application's LocalBroadcastManager, whose instance TestMyApplication
        // forgets after each test, so receivers do not pile up across tests.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("com.valrolio.rtrivr2.service.BROADCAST_REQUEST_SMARTALERT_UPDATE"));
    }

    /** Job 1: name, address search with suggestions, radius; the reminder is saved and listed. */
    @Test
    public void addedReminderIsSavedAndListed() {
        SmartReminderActivity screen = openList();
        screen.findViewById(R.id.iv_add).performClick();
        // The add icon starts the editor; the same intent builds LocationMapActivity and later
        // routes its result back to the list.
        Intent request = shadowOf(screen).getNextStartedActivity();
        LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
        Address baker = new Address(Locale.UK);
        baker.setAddressLine(0, "221B Baker Street, London");
        baker.setLatitude(51.5238);
        baker.setLongitude(-0.1586);
        // Registered before typing, so the search for "Baker" finds exactly this one address.
        GeocoderStandIn.addPlace(baker);
        // The fix is elsewhere in London, so a saved latitude of 51.5238 shows that the chosen
        // suggestion, not the phone's position, set the place.
        locationFix(51.5, -0.12);

        ((EditText) map.findViewById(R.id.et_smart_name)).setText("Office");
        EditText addressField = map.findViewById(R.id.et_location_value);
        addressField.performClick();
        addressField.setText("Baker");
        ListView suggestions = map.findViewById(R.id.list_suggestion);
        // Each settle sleeps 5 × 10 ms, so this waits at most about 10 s for the first suggestion
        // before the count assertion fails.
        for (int i = 0; i < 200 && suggestions.getAdapter().getCount() == 0; i++) {
            settle();
        }
        assertEquals(1, suggestions.getAdapter().getCount());
        // Picking row 0 should copy the address and its coordinates into the editor; settle lets
        // that update land.
        suggestions.performItemClick(null, 0, 0);
        settle();
        ((SeekBar) map.findViewById(R.id.radiusSeekBar)).setProgress(150);
        // The radius bar was set to 150 but the saved radius must be 200, so the bar's value is
        // transformed before it is stored.
        map.findViewById(R.id.button_save).performClick();
        // Robolectric does not pass results between separately built activities, so the editor's
        // result code and intent are handed to the list by hand.
        shadowOf(screen).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // stored() reads back from ReminderStore, so these checks see what was persisted, not only
        // what the list shows.
        SmartReminderBean saved = stored().get(0);
        assertEquals("Office", saved.getLocationName());
        assertEquals("221B Baker Street, London", saved.getAddressName());
        assertEquals(51.5238, saved.getLat(), 1e-9);
        assertEquals(200, saved.getRadius());
        // A new reminder is saved switched on.
        assertEquals(1, saved.getIsEnable());
        assertEquals("Office", rowTitle(screen, 0));
        // The broadcast carries the id parsed from the timestamp string; comparing with
        // Integer.valueOf against get() also checks the extra's boxed type.
        assertEquals(Integer.valueOf(saved.getIdTimeStamp()), updates.get(0).getExtras().get("EXTRA_SMARTBEAN_ID"));
    }

    /** Job 2: edit, switch off and on, swipe-delete; the list and the store follow. */
    @Test
    public void editedSwitchedAndDeletedReminderFollowsInListAndStore() {
        SmartReminderBean home = new SmartReminderBean();
        home.setIdTimeStamp("3600");
        home.setLocationName("Home");
        home.setLat(48.8584);
        home.setLon(2.2945);
        home.setIsEnable(1);
        // Seeded into the store before the list opens, so the list must load it from ReminderStore
        // at start.
        new ReminderStore(app, TAG).saveReminders(TAG, Collections.singletonList(home));
        SmartReminderActivity screen = openList();
        ListView list = screen.findViewById(R.id.list_smart_reminder);
        assertEquals("Home", rowTitle(screen, 0));

        // Tapping the row body opens the editor for that reminder.
        list.getChildAt(0).findViewById(R.id.item_reminder).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
        // This fix is far from the stored place; the unchanged latitude 48.8584 below shows that
        // an edit keeps the stored place instead of moving to the phone.
        locationFix(51.5, -0.12);
        ((EditText) map.findViewById(R.id.et_smart_name)).setText("Gym");
        map.findViewById(R.id.button_save).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("Gym", rowTitle(screen, 0));
        // Still one entry: the edit replaced the reminder instead of adding a second one.
        assertEquals(1, stored().size());
        assertEquals("Gym", stored().get(0).getLocationName());
        assertEquals(48.8584, stored().get(0).getLat(), 1e-9);

        // Each switch tap writes isEnable to the store at once, 1 to 0 and back again, with no
        // save step.
        list.getChildAt(0).findViewById(R.id.switch_mode).performClick();
        assertEquals(0, stored().get(0).getIsEnable());
        list.getChildAt(0).findViewById(R.id.switch_mode).performClick();
        assertEquals(1, stored().get(0).getIsEnable());

        // The swipe menu's delete button; settle lets the row removal run before the counts are
        // read.
        list.getChildAt(0).findViewById(R.id.btnDelMenu).performClick();
        settle();
        assertEquals(0, list.getChildCount());
        assertTrue(stored().isEmpty());
        // A removal is expected to carry only the id, 3600 from the timestamp string, and no
        // EXTRA_SMARTBEAN.
        Intent removal = updates.get(updates.size() - 1);
        assertEquals(3600, removal.getIntExtra("EXTRA_SMARTBEAN_ID", 0));
        assertFalse(removal.hasExtra("EXTRA_SMARTBEAN"));
    }

    /** Job 2, with location permission denied: the map opens at the stored place, and saving keeps it. */
    @Test
    public void editedWithoutLocationKeepsItsPlace() {
        // Overrides the grant from setUp, so the editor gets no fix to work from.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SmartReminderBean home = new SmartReminderBean();
        home.setIdTimeStamp("3600");
        home.setLocationName("Home");
        home.setAddressName("Champ de Mars, Paris");
        home.setLat(48.8584);
        home.setLon(2.2945);
        home.setIsEnable(1);
        new ReminderStore(app, TAG).saveReminders(TAG, Collections.singletonList(home));
        SmartReminderActivity screen = openList();
        // Called for its settle, so the row is laid out before the click below.
        rowTitle(screen, 0);
        ((ListView) screen.findViewById(R.id.list_smart_reminder)).getChildAt(0).findViewById(R.id.item_reminder).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class, request).setup().get();
        // No locationFix here: with location denied, the editor must work from the reminder's own
        // coordinates.
        settle();
        map.findViewById(R.id.button_save).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        SmartReminderBean saved = stored().get(0);
        // Latitude, longitude and address all survive an edit that never had a phone location.
        assertEquals(48.8584, saved.getLat(), 1e-9);
        assertEquals(2.2945, saved.getLon(), 1e-9);
        assertEquals("Champ de Mars, Paris", saved.getAddressName());
    }

    /** Job 3: a blank name keeps the screen open and returns nothing; a name then saves, before any fix or camera move. */
    @Test
    public void blankNameSavesNothingThenANameSavesBeforeAnyFix() {
        SmartReminderActivity screen = openList();
        // The title bar's right text also opens a new-reminder editor, so this path is covered as
        // well as the add icon.
        screen.findViewById(R.id.tv_txt_right).performClick();
        LocationMapActivity map = Robolectric.buildActivity(LocationMapActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();

        ((EditText) map.findViewById(R.id.et_smart_name)).setText("   ");
        // A name of only spaces counts as blank: the editor stays open and the result is still
        // RESULT_CANCELED, the activity default.
        map.findViewById(R.id.button_save).performClick();

        assertFalse(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        ((EditText) map.findViewById(R.id.et_smart_name)).setText("Office");
        // No fix and no camera move have happened, yet save succeeds once the name is not blank.
        map.findViewById(R.id.button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
    }

    /** Job 4: switched on, the place is watched by the service; leaving it while the tag is away alerts. */
    @Test
    public void leavingAnEnabledPlaceWithoutTheTagAlerts() throws Exception {
        // ShadowMediaPlayer needs media info for every source it plays; each one here reports 1000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The tag needs a row in ConnectedRecordDao and one in DeviceSettingsDatabase before the
        // service is created; each database is opened only for its write and closed again.
        ConnectedRecordDao.getInstance().openDatabase();
        ConnectedRecordDao.getInstance().insertRecord(new BleConnStateData(TAG, "Keys"));
        ConnectedRecordDao.getInstance().closeDatabase();
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().addDevice(app, TAG);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        SmartReminderBean office = new SmartReminderBean();
        office.setIdTimeStamp("4200");
        office.setDeviceMac(TAG);
        office.setLocationName("Office");
        office.setLat(51.5238);
        office.setLon(-0.1586);
        // Radius 100 around the office coordinates. isEnable is left unset here; the switch tap
        // below is what turns watching on.
        office.setRadius(100);
        new ReminderStore(app, TAG).saveReminders(TAG, Collections.singletonList(office));
        // Only create() is called. The loop then settles up to 100 times until the service has
        // loaded the saved tag into slot 0.
        ServiceController<BleProfileService> service = Robolectric.buildService(BleProfileService.class).create();
        try {
            for (int i = 0; i < 100 && service.get().getDevice(0) == null; i++) {
                settle();
            }
            SmartReminderActivity screen = openList();
            rowTitle(screen, 0);
            ((ListView) screen.findViewById(R.id.list_smart_reminder)).getChildAt(0).findViewById(R.id.switch_mode).performClick();
            settle();

            // LocationManager sends the alert's PendingIntent with "entering" false when the phone leaves the place.
            PendingIntent alert = PendingIntent.getBroadcast(app, 4200, new Intent("com.valrolio.rtrivr2.service.ProximityAlert")
                    .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            // FLAG_NO_CREATE only finds a PendingIntent that already exists, here with request
            // code 4200, the reminder's id. Had enabling registered none, alert would be null and
            // this send would throw.
            alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
            settle();
            // The texts are gathered so a failure lists what was shown; "Office: Keys" joins the
            // place name with the tag name saved in ConnectedRecordDao.
            List<String> shown = new ArrayList<>();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            assertTrue(shown.toString(), shown.contains("Office: Keys"));
        } finally {
            // Destroyed even when an assertion fails, so the service's threads and receivers stop
            // before the next test.
            service.destroy();
        }
    }

    /**
     * Opens the list for TAG through the "devAddress" extra and runs it to the resumed state.
     */
    private SmartReminderActivity openList() {
        return Robolectric.buildActivity(SmartReminderActivity.class, new Intent().putExtra("devAddress", TAG)).setup().get();
    }

    /**
     * Reads TAG's reminders back through a new ReminderStore, so every call goes back to storage.
     */
    private List<SmartReminderBean> stored() {
        return new ReminderStore(app, TAG).loadReminders(TAG);
    }

    /**
     * Settles first so the adapter's rows are laid out; getChildAt returns null for a row that is
     * not there, and the findViewById call then throws.
     */
    private String rowTitle(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.list_smart_reminder);
        settle();
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_reminder_name)).getText().toString();
    }

    /**
     * simulateLocation hands the fix to listeners registered on the shadow LocationManager, then
     * settle runs what they posted.
     */
    private void locationFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    /** Runs the main looper and lets the address lookups' worker hand its results back. */
    private void settle() {
        // Five rounds of idle plus a 10 ms sleep give a worker thread time to post back. The final
        // idle runs anything it posted during the last sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
