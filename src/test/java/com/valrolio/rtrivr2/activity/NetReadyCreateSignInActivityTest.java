/*
 * Robolectric test of the screen that offers sign-in or a new account: each button starts its own
 * activity, and the static instance field points at the live screen until it is destroyed.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;


import com.valrolio.rtrivr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetReadyCreateSignInActivityTest {

    @Test
    public void offersSignInOrANewAccountAndStaysForTheDeviceListToClose() {
        ActivityController<NetReadyCreateSignInActivity> controller =
                Robolectric.buildActivity(NetReadyCreateSignInActivity.class).setup();
        NetReadyCreateSignInActivity activity = controller.get();

        activity.findViewById(R.id.ready_sign_in).performClick();
        assertEquals(NetSignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ready_create_account).performClick();
        assertEquals(NetCreatedAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The static field holds the live screen while it exists; destroying must set it to null,
        // or the static reference would keep the destroyed activity reachable.
        assertSame(activity, NetReadyCreateSignInActivity.instance);
        controller.pause().stop().destroy();
        assertNull(NetReadyCreateSignInActivity.instance);
    }
}
