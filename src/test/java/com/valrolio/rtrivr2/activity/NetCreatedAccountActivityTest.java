/*
 * Robolectric tests of the account-creation screen. They page through its launch pages to the
 * form, check that a create with a missing field is refused, and run a full sign-up against the
 * server that ServiceWithServer provides. Requests records the command of every BleDevice posted
 * on the default EventBus, so a test can check which requests the screen sent. The @After hook
 * always closes the controller and closes the server only if a test made one.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetCreatedAccountActivityTest {

    public static class Requests {
        final List<String> commands = new ArrayList<>();

        @Subscribe
        public void onEvent(BleDevice event) {
            commands.add(event.getCommand());
        }
    }

    private ServiceWithServer served;
    private ActivityController<NetCreatedAccountActivity> controller;

    @After
    public void close() {
        // controller is assigned by open(), which every test calls; served is set only by the
        // sign-up test, hence the null check.
        controller.close();
        if (served != null) served.close();
    }

    private NetCreatedAccountActivity open() {
        controller = Robolectric.buildActivity(NetCreatedAccountActivity.class).setup();
        return controller.get();
    }

    private static void tap(NetCreatedAccountActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void nextButtonsStepThroughThePagesToTheAccountFields() {
        NetCreatedAccountActivity activity = open();
        View form = activity.findViewById(R.id.create_account_form);

        // The first button leads into the launch pages, where the form is hidden. After the second
        // page's next, the fragment tagged fragment3 is hidden, fragment4 is shown and the form is
        // visible again.
        tap(activity, R.id.button);
        tap(activity, R.id.layout_launching_1_next);
        assertEquals(View.GONE, form.getVisibility());
        tap(activity, R.id.layout_launching_2_next);

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment3").isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment4").isVisible());
        assertEquals(View.VISIBLE, form.getVisibility());
    }

    @Test
    public void createWithAnEmptyFieldShowsTheHintAndSendsNothing() {
        NetCreatedAccountActivity activity = open();
        Requests requests = new Requests();
        EventBus.getDefault().register(requests);
        ((TextView) activity.findViewById(R.id.create_account_email_input)).setText("a@b.c");

        // Only the email is filled and the password is left empty, so the click must show the hint
        // dialog and post no request signup command.
        activity.findViewById(R.id.create_account_sign_up).performClick();

        // Unregistered before the assertions, so a failing assertion cannot leave the recorder on
        // the shared default bus.
        EventBus.getDefault().unregister(requests);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.hint_device_list_unnamed),
                ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        assertFalse(requests.commands.contains("request signup"));
    }

    @Test
    public void createRegistersTheAccountWithTheServerAndOpensTheDeviceList() throws Exception {
        served = new ServiceWithServer();
        NetCreatedAccountActivity activity = open();
        ((TextView) activity.findViewById(R.id.create_account_email_input)).setText("new@example.com");
        ((TextView) activity.findViewById(R.id.create_account_password_input)).setText("secret1");

        // The test waits until the screen finishes. It then checks that the server's first mail to
        // the address is the verification mail, that the device list was started and that the
        // email-login flag is set.
        activity.findViewById(R.id.create_account_sign_up).performClick();

        ServiceWithServer.waitFor(activity::isFinishing);
        assertEquals("Verify your email", served.server.mails("new@example.com").get(0).get("title").getAsString());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(AppPrefs.isEmailLogin(activity));
    }
}
