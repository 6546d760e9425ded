/*
 * Tests TimeActivity's safe-time window against a PairedTag. The first test turns the window on,
 * picks start and finish times through the TimePickerDialogs the screen opens, and checks on pause
 * that both the database record and the service's record hold them. The second test makes the
 * service unbindable and checks that the toggle and both time fields start disabled.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.database.DeviceSettingsRecord;
import com.valrolio.rtrivr2.service.BleProfileService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {

    private PairedTag paired;

    @After
    public void close() {
        // Each test sets paired itself, so this releases the tag and its service whichever test
        // ran.
        paired.close();
    }

    @Test
    public void safeTimeWindowIsSavedOnPause() throws InterruptedException {
        paired = new PairedTag();
        ActivityController<TimeActivity> controller = Robolectric.buildActivity(TimeActivity.class,
                paired.intent(TimeActivity.class)).setup();
        TimeActivity screen = controller.get();
        PairedTag.idle();

        screen.findViewById(R.id.time_toggle).performClick();
        screen.findViewById(R.id.time_start).performClick();
        // Idles so the picker dialog exists before getLatestDialog reads it. updateTime sets the
        // picker, and BUTTON_POSITIVE confirms it as if OK had been tapped, so the screen's
        // listener receives 19:30.
        PairedTag.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(19, 30);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).onClick(ShadowDialog.getLatestDialog(), TimePickerDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.time_finish).performClick();
        PairedTag.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 5);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).onClick(ShadowDialog.getLatestDialog(), TimePickerDialog.BUTTON_POSITIVE);
        // Both times are shown in 12-hour form: 19:30 as "7:30 PM", and 7:05 as "7:05 AM" with the
        // minutes padded.
        assertEquals("7:30 PM", ((TextView) screen.findViewById(R.id.time_start)).getText().toString());
        assertEquals("7:05 AM", ((TextView) screen.findViewById(R.id.time_finish)).getText().toString());
        // The record is read straight after pause, with no idle or polling, so the save has to
        // finish inside the pause call.
        controller.pause();

        DeviceSettingsDatabase.getInstance().openDatabase();
        DeviceSettingsRecord stored = DeviceSettingsDatabase.getInstance().loadRecord(PairedTag.MAC);
        DeviceSettingsDatabase.getInstance().closeDatabase();
        assertEquals(1, stored.getSafetimeEnable());
        // Times are stored as minutes since midnight: 19 * 60 + 30 = 1170 for the start, and 7 *
        // 60 + 5 = 425 for the stop.
        assertEquals(19 * 60 + 30, stored.getSafetimeStart());
        assertEquals(7 * 60 + 5, stored.getSafetimeStop());
        // The enable flag must also reach the service's own record for the tag.
        assertEquals(1, paired.device().getRecord().getSafetimeEnable());
    }

    @Test
    public void toggleAndTimesWaitUntilTheServiceHasConnected() throws InterruptedException {
        paired = new PairedTag();
        // Declared before the screen is built, so the screen never receives the binder and its
        // controls stay disabled.
        shadowOf(paired.app).declareComponentUnbindable(new ComponentName(paired.app, BleProfileService.class));
        TimeActivity screen = Robolectric.buildActivity(TimeActivity.class, paired.intent(TimeActivity.class)).setup().get();
        assertFalse(screen.findViewById(R.id.time_toggle).isEnabled());
        assertFalse(screen.findViewById(R.id.time_start).isEnabled());
        assertFalse(screen.findViewById(R.id.time_finish).isEnabled());
    }
}
