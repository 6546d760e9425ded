package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The start (issue 9, job 1): the application as the manifest names it, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlashActivityTest {

    public static class Requests {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(BleDevice request) {
            seen.add(request.getAddress());
        }
    }

    @Test
    public void startPreparesTheAppAndOpensTheMapInGuestMode() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals("CUBE1_012.img", MyApplication.getFileByDialog("Dia_001"));
        assertEquals(12, MyApplication.getVersionByDialog("Dia_001"));
        assertEquals(BleProfileService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Requests requests = new Requests();
        EventBus.getDefault().register(requests);
        try {
            StartFlashActivity activity = Robolectric.buildActivity(StartFlashActivity.class).setup().get();
            assertTrue(requests.seen.contains("request get old devices list guest"));
            assertTrue(AppPrefs.isGuestMode(activity));
            assertEquals("1.0", activity.getSharedPreferences("szeureka_bleinstall", 0).getString("szeureka_version", ""));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GoogleMapActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(requests);
        }
    }
}
