/*
 * Checks the two buttons of the promotion screen. Close finishes the screen, and by the time it
 * pauses the promotion notification is gone. OK opens the product page through a view intent and
 * finishes. The test posts the notification itself, on a channel it creates, under the id the
 * screen is expected to cancel.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrolio.rtrivr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuyNewCubeProActivityTest {

    @Test
    public void closeFinishesAndCancelsThePromotionNotification() {
        ActivityController<BuyNewCubeProActivity> controller =
                Robolectric.buildActivity(BuyNewCubeProActivity.class).setup();
        BuyNewCubeProActivity activity = controller.get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications need a channel from Android 8 on.
        manager.createNotificationChannel(new NotificationChannel("promo", "promo", NotificationManager.IMPORTANCE_DEFAULT));
        // A small icon is set because the platform refuses a notification without one.
        manager.notify(2131690011, new Notification.Builder(activity, "promo").setSmallIcon(R.drawable.small_logo).build());

        activity.findViewById(R.id.close_btn).performClick();
        // The cancel is expected to have happened by the pause.
        controller.pause();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(manager).getNotification(2131690011));
    }

    @Test
    public void okOpensTheProductPage() {
        BuyNewCubeProActivity activity = Robolectric.buildActivity(BuyNewCubeProActivity.class).setup().get();

        activity.findViewById(R.id.ok_btn).performClick();

        // The implicit view intent is read back from the shadow's queue of started activities.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.product.example/", started.getDataString());
        assertTrue(activity.isFinishing());
    }
}
