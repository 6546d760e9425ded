/*
 * Robolectric tests of the run-in-background screen working with a PairedTag's service. The toggle
 * flips the stored preference and starts or stops the service's foreground notification. The
 * status text opens the system settings, and close finishes the screen with RESULT_OK. The other
 * two tests check that the toggle stays disabled while the screen has no connection to the
 * service, both when binding is impossible and after a pause.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.View;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetRunBackgroundActivityTest {

    private PairedTag paired;

    @After
    public void close() {
        paired.close();
    }

    @Test
    public void toggleRunsTheServiceInTheForegroundThenSettingsAndClose() throws InterruptedException {
        paired = new PairedTag();
        // Starting from false makes the first click switch background running on.
        AppPrefs.setRunInBackground(paired.app, false);
        NetRunBackgroundActivity screen = Robolectric.buildActivity(NetRunBackgroundActivity.class).setup().get();
        PairedTag.idle();

        screen.findViewById(R.id.toggle_run_background).performClick();
        assertTrue(AppPrefs.isRunInBackground(paired.app));
        // The shadow's last foreground notification is non-null while the service runs in the
        // foreground and null once it leaves, so it follows each click.
        assertNotNull(shadowOf(paired.service).getLastForegroundNotification());

        screen.findViewById(R.id.toggle_run_background).performClick();
        assertFalse(AppPrefs.isRunInBackground(paired.app));
        assertNull(shadowOf(paired.service).getLastForegroundNotification());

        screen.findViewById(R.id.statusText).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        screen.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toggleWaitsUntilTheServiceHasConnected() throws InterruptedException {
        paired = new PairedTag();
        // With the service unbindable, the screen never gets a connection, so the toggle must
        // remain disabled.
        shadowOf(paired.app).declareComponentUnbindable(new ComponentName(paired.app, BleProfileService.class));
        NetRunBackgroundActivity screen = Robolectric.buildActivity(NetRunBackgroundActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.toggle_run_background).isEnabled());
    }

    @Test
    public void toggleWorksAgainOnceTheServiceReconnectsOnResume() throws InterruptedException {
        paired = new PairedTag();
        AppPrefs.setRunInBackground(paired.app, false);
        ActivityController<NetRunBackgroundActivity> controller = Robolectric.buildActivity(NetRunBackgroundActivity.class).setup();
        View toggle = controller.get().findViewById(R.id.toggle_run_background);
        // Pausing disables the toggle; resuming and idling let the connection return, after which
        // a single click works again.
        controller.pause();
        assertFalse(toggle.isEnabled());
        controller.resume();
        PairedTag.idle();
        toggle.performClick();
        assertTrue(AppPrefs.isRunInBackground(paired.app));
        assertNotNull(shadowOf(paired.service).getLastForegroundNotification());
    }
}
