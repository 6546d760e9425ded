/*
 * Robolectric tests of the disconnection-notification screen for one paired tag. Each test builds
 * a PairedTag and opens the activity with the intent it supplies. The first test saves switch
 * states, destroys the activity and reopens it with a fresh intent to prove the states are read
 * back. The second test checks that the alarm-delay picker writes its choice both to shared
 * preferences and to the tag. The @After hook closes the PairedTag, so every test must assign the
 * paired field.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.ui.MessageDialog2;
import com.valrolio.rtrivr2.util.BleConstants;
import com.webianks.library.scroll_choice.ScrollChoice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DisconnectionNotificationActivityTest {

    private PairedTag paired;

    private static ToggleButton toggle(DisconnectionNotificationActivity screen, int id) {
        return screen.findViewById(id);
    }

    /**
     * Returns the resource id the toggle's button drawable was created from, read through
     * Robolectric's drawable shadow, so the checked and unchecked icons can be told apart without
     * rendering.
     */
    private static int drawableOf(ToggleButton toggle) {
        return shadowOf(toggle.getButtonDrawable()).getCreatedFromResId();
    }

    @After
    public void close() {
        paired.close();
    }

    @Test
    public void switchesAreSavedForTheTagAndReadBack() throws InterruptedException {
        paired = new PairedTag();
        ActivityController<DisconnectionNotificationActivity> controller = Robolectric.buildActivity(
                DisconnectionNotificationActivity.class, paired.intent(DisconnectionNotificationActivity.class)).setup();
        DisconnectionNotificationActivity screen = controller.get();
        PairedTag.idle();
        // Before any click the main switch is off and the first option is disabled and shows the
        // drawable with the asserted resource id.
        assertFalse(toggle(screen, R.id.tb_main).isChecked());
        assertFalse(toggle(screen, R.id.tb_first_option).isEnabled());
        assertEquals(2131165782, drawableOf(toggle(screen, R.id.tb_first_option)));

        // Turning the main switch on must check both the first and second options and open a
        // MessageDialog2 whose message is the string with the asserted id.
        toggle(screen, R.id.tb_main).performClick();
        assertTrue(toggle(screen, R.id.tb_first_option).isChecked() && toggle(screen, R.id.tb_second_option).isChecked());
        assertEquals(2131165781, drawableOf(toggle(screen, R.id.tb_second_option)));
        MessageDialog2 dialog = (MessageDialog2) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(2131689769), ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        // The third option's starting state is recorded rather than assumed, so the test asserts
        // only that one click flipped it and that the flip survived a restart.
        boolean light = toggle(screen, R.id.tb_third_option).isChecked();
        toggle(screen, R.id.tb_third_option).performClick();
        // The full pause, stop and destroy run before reopening, so the checks below can only pass
        // if the states were stored and not merely held by the old instance.
        controller.pause().stop().destroy();

        DisconnectionNotificationActivity reopened = Robolectric.buildActivity(DisconnectionNotificationActivity.class,
                paired.intent(DisconnectionNotificationActivity.class)).setup().get();
        assertTrue(toggle(reopened, R.id.tb_main).isChecked());
        assertTrue(toggle(reopened, R.id.tb_first_option).isEnabled());
        assertEquals(!light, toggle(reopened, R.id.tb_third_option).isChecked());
    }

    @Test
    public void delayPickerSetsTheSeparationAlarmDelay() throws InterruptedException {
        paired = new PairedTag();
        DisconnectionNotificationActivity screen = Robolectric.buildActivity(DisconnectionNotificationActivity.class,
                paired.intent(DisconnectionNotificationActivity.class)).setup().get();
        PairedTag.idle();
        TextView delay = screen.findViewById(R.id.tv_delay_alarm_selected);
        // Before the picker is used, the label shows entry 12 of alarmDelayLabels.
        assertEquals(BleConstants.alarmDelayLabels.get(12), delay.getText().toString());

        delay.performClick();
        PairedTag.idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_bottom_dialog");
        ScrollChoice wheel = picker.getDialog().findViewById(R.id.dialog_delay_alarm_scrollchoice);
        // Clicking the wheel's child at index 2 is what the assertions below tie to moving the
        // selection from entry 12 to entry 13.
        wheel.getChildAt(2).performClick();
        PairedTag.idle();

        assertEquals(BleConstants.alarmDelayLabels.get(13), delay.getText().toString());
        // The chosen index is stored under the tag's MAC plus SeparationAlarmDelay in the
        // szeureka_bleinstall preferences; the default 0 means a missing key cannot pass.
        assertEquals(13, screen.getSharedPreferences("szeureka_bleinstall", 0).getInt(PairedTag.MAC + "SeparationAlarmDelay", 0));
        assertEquals(13, paired.tag.getAlarmDelay());
    }
}
