/*
 * Opens SettingsActivity for a PairedTag before every test and checks each control's effect on the
 * service, the databases or the server. @Before builds the tag, then the screen with the tag's
 * intent, then idles the main looper once; @After closes the paired tag. Changes the screen saves
 * on pause are checked by cycling controller.pause().resume(). Values the service writes on its
 * own threads are polled, either with PairedTag.waitFor or with a loop of the test's own.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;
import com.valrolio.rtrivr2.database.DeviceSettingsDatabase;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.ui.MessageDialog2;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private PairedTag paired;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void open() throws InterruptedException {
        paired = new PairedTag();
        controller = Robolectric.buildActivity(SettingsActivity.class, paired.intent(SettingsActivity.class)).setup();
        settings = controller.get();
        PairedTag.idle();
    }

    @After
    public void close() {
        paired.close();
    }

    private String text(int id) {
        // The text of any TextView on the settings screen, looked up by id.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void newNameIsSavedOnPauseABlankOneIsNot() throws InterruptedException {
        EditText name = settings.findViewById(R.id.et_settings_name);
        assertEquals("Keys", name.getText().toString());
        // The clear button empties the name field. Pausing must then leave the service's name as
        // "Keys", because a blank name is not saved.
        settings.findViewById(R.id.iv_settings_clear_name).performClick();
        assertEquals("", name.getText().toString());
        controller.pause().resume();
        PairedTag.idle();
        assertEquals("Keys", paired.device().getName());

        name.setText("Wallet");
        // A name that is not blank reaches the service on pause, and later the stored record,
        // which is polled because it is written on another thread.
        controller.pause().resume();
        PairedTag.idle();
        assertEquals("Wallet", paired.device().getName());
        assertEquals("Wallet", PairedTag.waitFor(() -> storedName(), "Wallet"));
    }

    private static String storedName() {
        ConnectedRecordDao.getInstance().openDatabase();
        // Takes the first record from the database, the one PairedTag inserted for the tag.
        String name = ConnectedRecordDao.getInstance().getAllRecords().get(0).getName();
        ConnectedRecordDao.getInstance().closeDatabase();
        return name;
    }

    @Test
    public void notificationToggleReachesTheServiceWithItsMessage() {
        // Turning notifications on stores true under "szeureka_notifi" plus the MAC in the
        // "szeureka_bleinstall" preferences, and shows a MessageDialog2 with the notify-on
        // message.
        settings.findViewById(R.id.tb_notification).performClick();
        assertTrue(settings.getSharedPreferences("szeureka_bleinstall", 0).getBoolean("szeureka_notifi" + PairedTag.MAC, false));
        MessageDialog2 dialog = (MessageDialog2) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.msg_notify_on), ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
    }

    @Test
    public void reliabilityLevelReachesTheService() {
        settings.findViewById(R.id.rb_level_3).performClick();
        // Level 3 is read back from the service by MAC, so the click must reach the service
        // directly.
        assertEquals(3, paired.service.getReliabilityLevel(PairedTag.MAC));
    }

    @Test
    public void controlsThatCallTheServiceWaitUntilItHasConnected() {
        // Declaring the service unbindable means this second screen never connects. Its
        // notification toggle stays disabled, the level and ringtone clicks do nothing, and no
        // picker is started for a result.
        shadowOf(paired.app).declareComponentUnbindable(new ComponentName(paired.app, BleProfileService.class));
        SettingsActivity early = Robolectric.buildActivity(SettingsActivity.class, paired.intent(SettingsActivity.class)).setup().get();
        assertFalse(early.findViewById(R.id.tb_notification).isEnabled());
        early.findViewById(R.id.rb_level_3).performClick();
        early.findViewById(R.id.rl_tag_ringtone).performClick();
        assertNull(shadowOf(early).getNextStartedActivityForResult());
    }

    @Test
    public void pickedPhoneRingtoneIsKept() throws Exception {
        settings.findViewById(R.id.tv_phone_ringtone).performClick();
        // The phone ringtone row must launch the system ringtone picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Feeds the picker's result back as RESULT_OK with the picked URI, as if the user had
        // chosen it.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        controller.pause().resume();
        // After a pause and resume, the screen is fully torn down before the database is polled
        // for the saved ringtone.
        controller.pause().stop().destroy();
        PairedTag.idle();

        // The service writes the record on a thread of its own.
        String saved = null;
        // Up to 50 reads 100 ms apart, about five seconds, each opening and closing the database
        // around loadRecord.
        for (int i = 0; i < 50 && !picked.toString().equals(saved); i++) {
            Thread.sleep(100);
            DeviceSettingsDatabase.getInstance().openDatabase();
            saved = DeviceSettingsDatabase.getInstance().loadRecord(PairedTag.MAC).getMobileAlarmSrc();
            DeviceSettingsDatabase.getInstance().closeDatabase();
        }
        assertEquals(picked.toString(), saved);
    }

    @Test
    public void firmwareTextAndLowBatteryMessage() {
        // The battery info view shows the firmware label followed by " 2.15".
        assertEquals(settings.getString(R.string.firmware_label) + " 2.15", text(R.id.tv_battery_info));
        // Dropping the tag's battery to 30 must raise a toast with the tag's name, "Keys", before
        // the low-battery message.
        paired.tag.setBattery(30);
        PairedTag.idle();
        assertEquals("Keys " + settings.getString(R.string.msg_battery_low), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unbindClosesTheScreenWithOkOnTheServiceAnswerAndReachesTheServer() throws Exception {
        // Binds the tag to an account on the server first, so the unbind has something to remove
        // there.
        paired.signInWithTheTagBound();
        settings.findViewById(R.id.tv_unbind).performClick();
        ConfirmDialog2 confirm = (ConfirmDialog2) ShadowDialog.getLatestDialog();
        // The unbind only goes ahead after the positive button of the confirm dialog is clicked.
        confirm.findViewById(R.id.positiveButton).performClick();
        PairedTag.idle();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The service drops the tag at once, while its removal on the server arrives later and is
        // waited for.
        assertEquals(null, paired.device());
        ServiceWithServer.waitFor(() -> paired.server.device(PairedTag.MAC) == null);
    }
}
