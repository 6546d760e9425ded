/*
 * Robolectric test of the forgot-password screen against the server from ServiceWithServer: an
 * address registered first is entered, send is clicked, and the test waits for the screen to
 * finish before checking the server's mails and the toast.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.valrolio.rtrivr2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetForgotPasswordActivityTest {

    private ServiceWithServer served;
    private ActivityController<NetForgotPasswordActivity> controller;

    @After
    public void close() {
        controller.close();
        served.close();
    }

    @Test
    public void sendAsksTheServerForAResetMailAndTheScreenClosesWithTheResult() throws Exception {
        served = new ServiceWithServer();
        ServiceWithServer.register("ann@example.com", "secret1");
        controller = Robolectric.buildActivity(NetForgotPasswordActivity.class).setup();
        NetForgotPasswordActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.forgot_password_email_input)).setText("ann@example.com");
        activity.findViewById(R.id.forgot_password_send).performClick();

        ServiceWithServer.waitFor(activity::isFinishing);
        // The reset mail is expected at index 1, after the mail that registration already left for
        // the address.
        assertEquals("Password reset", served.server.mails("ann@example.com").get(1).get("title").getAsString());
        assertEquals(activity.getString(R.string.reset_successful), ShadowToast.getTextOfLatestToast());
    }
}
