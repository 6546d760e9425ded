/*
 * Two start-up checks under Robolectric. The first reads what MyApplication.onCreate and the
 * launcher leave behind: databases, the firmware table, the started service, the preferences and
 * the next screen. The second runs the service and launcher together and waits for the guest-list
 * answer, which arrives as a sticky EventBus event.
 */
package com.valrolio.rtrivr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valrolio.rtrivr2.activity.GoogleMapActivity;
import com.valrolio.rtrivr2.activity.StartFlashActivity;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.LostRecordDatabase;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/**
 * The app starts as the manifest says: MyApplication.onCreate, then the launcher hands on to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndLauncherOpensTheMap() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The databases are initialised: getInstance throws otherwise.
        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsDatabase.getInstance().closeDatabase();
        LostRecordDatabase.getInstance().openDatabase();
        LostRecordDatabase.getInstance().closeDatabase();
        // The firmware images in assets/dialog_img are listed, one per family.
        assertEquals("CUBE1_012.img", MyApplication.getFileByDialog("Dia_001"));
        assertEquals(12, MyApplication.getVersionByDialog("Dia_001"));
        assertEquals(9, MyApplication.getVersionByDialog("585 rtrivr2"));
        // Robolectric only records the service start; nothing runs the service here.
        assertEquals(BleProfileService.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // setup runs the launcher's whole start, during which it records the next activity and
        // finishes itself.
        StartFlashActivity launcher = Robolectric.buildActivity(StartFlashActivity.class).setup().get();
        // A fresh install starts in guest mode.
        assertTrue(AppPrefs.isGuestMode(launcher));
        assertEquals("1.0", launcher.getSharedPreferences("szeureka_bleinstall", 0).getString("szeureka_version", ""));
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("szeureka_blefirst_start", false));
        assertTrue(launcher.isFinishing());
    }

    /** The launcher's guest request reaches the service, which answers with the (empty) guest list. */
    @Test
    public void launcherGuestRequestIsAnsweredByTheService() throws InterruptedException {
        // The default bus lives for the whole JVM, so an answer left by an earlier test is cleared
        // first.
        EventBus.getDefault().removeStickyEvent(BleDevice.class);
        ServiceController<BleProfileService> service = Robolectric.buildService(BleProfileService.class).create();
        Robolectric.buildActivity(StartFlashActivity.class).setup();
        BleDevice answer = null;
        // The answer comes from another thread; it is polled every 20 ms for about two seconds at
        // most.
        for (int i = 0; i < 100 && answer == null; i++) {
            Thread.sleep(20);
            answer = EventBus.getDefault().getStickyEvent(BleDevice.class);
        }
        // Destroyed before the assertions so that a failing check still leaves no service running.
        service.destroy();
        assertEquals("get devices list result", answer.getCommand());
        assertEquals(0, answer.getResult());
    }
}
