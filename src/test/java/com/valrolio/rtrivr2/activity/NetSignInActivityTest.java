/*
 * Drives the sign-in screen under Robolectric. Each test builds the activity with open(), types
 * into its two fields through signIn(), and reads the latest dialog's message with shownMessage().
 * Only the first test uses the network, so only it creates a ServiceWithServer, which points the
 * app's client at an AppServer and makes the app's service bindable. close() tears the server down
 * only when served was set. The empty-field test listens on the default EventBus through Requests
 * to check that no login command goes out.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetSignInActivityTest {

    /**
     * Records the command of every BleDevice event posted on the default EventBus while it is
     * registered, in arrival order. The test registers it just before the click and unregisters it
     * before asserting.
     */
    public static class Requests {
        final List<String> commands = new ArrayList<>();

        @Subscribe
        public void onEvent(BleDevice event) {
            // With the default thread mode, the subscriber runs on the posting thread, so commands
            // posted during a click are already in the list when performClick returns.
            commands.add(event.getCommand());
        }
    }

    private ServiceWithServer served;
    private ActivityController<NetSignInActivity> controller;

    /**
     * Runs after every test. controller is always set because each test calls open(), but served
     * stays null outside the network test, hence the check.
     */
    @After
    public void close() {
        controller.close();
        if (served != null) served.close();
    }

    private NetSignInActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // take clicks.
        controller = Robolectric.buildActivity(NetSignInActivity.class).setup();
        return controller.get();
    }

    /**
     * Fills both fields and then clicks sign in. Whatever checks the activity makes on the input
     * happen inside that click.
     */
    private static void signIn(NetSignInActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.dashboard_item_account_input)).setText(email);
        ((EditText) activity.findViewById(R.id.dashboard_item_password_input)).setText(password);
        activity.findViewById(R.id.login_account_sign_in).performClick();
    }

    private static String shownMessage() {
        // Null when no dialog has been shown yet; otherwise the messageView text of the most
        // recent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.messageView)).getText().toString();
    }

    @Test
    public void aWrongPasswordShowsTheServersAnswerTheRightOneSignsInAndOpensTheDeviceList() throws Exception {
        // The server must be up and the base URL property set before register() and before the
        // activity is built, because register() goes through the app's client.
        served = new ServiceWithServer();
        ServiceWithServer.register("ann@example.com", "secret1");
        NetSignInActivity activity = open();

        signIn(activity, "ann@example.com", "secret2");
        // The server's answer comes back asynchronously, so the looper is idled until the error
        // dialog shows the password error. A wrong password must not start any screen.
        ServiceWithServer.waitFor(() -> activity.getString(R.string.error_password_error).equals(shownMessage()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        signIn(activity, "ann@example.com", "secret1");
        // The right password must start the device list with the login flag set, store the email
        // in AppPrefs, and finish this screen.
        ServiceWithServer.waitFor(activity::isFinishing);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_FLAG", false));
        assertEquals("ann@example.com", AppPrefs.getEmail(activity));
    }

    @Test
    public void signInWithAnEmptyFieldShowsTheHintAndSendsNothing() {
        NetSignInActivity activity = open();
        Requests requests = new Requests();
        EventBus.getDefault().register(requests);
        // A password of three spaces counts as empty, so the hint dialog appears and no "request
        // login" command is posted.
        signIn(activity, "a@b.c", "   ");

        // Unregistering before the asserts keeps this subscriber from leaking into later tests
        // that share the default EventBus.
        EventBus.getDefault().unregister(requests);
        assertEquals(activity.getString(R.string.hint_device_list_unnamed), shownMessage());
        assertFalse(requests.commands.contains("request login"));
    }

    @Test
    public void eyeShowsAndHidesThePassword() {
        NetSignInActivity activity = open();
        EditText password = (EditText) activity.findViewById(R.id.dashboard_item_password_input);

        // The first click on the eye drops the password mask, and the second click puts it back.
        activity.findViewById(R.id.show_password).performClick();
        assertTrue(!(password.getTransformationMethod() instanceof PasswordTransformationMethod));
        activity.findViewById(R.id.show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void forgotPasswordOpensItsScreenAndCancelCloses() {
        NetSignInActivity activity = open();

        // Forgot password starts NetForgotPasswordActivity. Cancel then finishes the sign-in
        // screen.
        activity.findViewById(R.id.login_account_forgot_password).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetForgotPasswordActivity.class.getName(), started.getComponent().getClassName());

        activity.findViewById(R.id.login_account_cancel).performClick();
        assertTrue(activity.isFinishing());
    }
}
