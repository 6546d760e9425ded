/*
 * Checks, with Robolectric's application context, that reminders saved through one ReminderStore
 * are read back by a separate store built for the same device address, stay invisible under
 * another address, and are gone once removed. Every step builds a fresh store, so the saved list
 * must outlive any single store instance.
 */
package com.valrolio.rtrivr2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrolio.rtrivr2.model.SmartReminderBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The reminder screen saves under the device address; the service reloads them from a new store. */
    @Test
    public void remindersSavedForADeviceLoadBackOnlyForIt() {
        SmartReminderBean reminder = new SmartReminderBean();
        reminder.setLocationName("Home");
        new ReminderStore(context, "AA:BB").saveReminders("AA:BB", Collections.singletonList(reminder));

        List<SmartReminderBean> loaded = new ReminderStore(context, "AA:BB").loadReminders("AA:BB");
        assertEquals(1, loaded.size());
        assertEquals("Home", loaded.get(0).getLocationName());
        // A store for another address finds nothing, so saved lists are kept apart by address.
        assertTrue(new ReminderStore(context, "CC:DD").loadReminders("CC:DD").isEmpty());

        new ReminderStore(context, "AA:BB").removeReminders("AA:BB");
        assertTrue(new ReminderStore(context, "AA:BB").loadReminders("AA:BB").isEmpty());
    }
}
