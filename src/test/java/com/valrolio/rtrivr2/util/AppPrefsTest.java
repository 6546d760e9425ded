/*
 * Robolectric tests of AppPrefs' static helpers: account presence after saving and removing
 * credentials, the per-address pending-check flag, and round trips between the current time and
 * its stored forms.
 */
package com.valrolio.rtrivr2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signOutLeavesNoAccountForAutoLogin() {
        // Assumes nothing is stored at the start; removing only the email at 24 is enough for
        // hasNoAccount to report true again.
        assertTrue(AppPrefs.hasNoAccount(context));
        AppPrefs.saveCredentials(context, "a@b.c", "secret");
        assertFalse(AppPrefs.hasNoAccount(context));
        AppPrefs.removeEmail(context);
        assertTrue(AppPrefs.hasNoAccount(context));
    }

    @Test
    public void newAccountIsCheckedUntilCleared() {
        AppPrefs.setCreateEmail(context, "a@b.c", true);
        assertTrue(AppPrefs.isCheckPending(context, "a@b.c"));
        // The pending flag is keyed by address, so another email reads false.
        assertFalse(AppPrefs.isCheckPending(context, "other@b.c"));
        AppPrefs.setCheckPending(context, "a@b.c", false);
        assertFalse(AppPrefs.isCheckPending(context, "a@b.c"));
    }

    @Test
    public void storedTimesReadBackAsTheirMoment() {
        long seconds = AppPrefs.currentSeconds();
        long minutes = AppPrefs.isoToEpochMinutes(AppPrefs.currentIsoTimestamp());
        // A tolerance of one allows a boundary to pass between reads, e.g. 119 s gives 1 minute
        // while a later ISO read may give 2.
        assertTrue(Math.abs(minutes - seconds / 60) <= 1);
        assertTrue(Math.abs(AppPrefs.parseTime(AppPrefs.currentTimeString()) / 1000 - seconds) <= 1);
        // Unparseable input yields 0 instead of throwing.
        assertEquals(0, AppPrefs.isoToEpochMillis("not a time"));
    }
}
