/*
 * Tests RenameActivity against a PairedTag. set() opens the screen with the tag's intent plus a
 * "Keys" category, clicks the category wheel's third child a given number of times, types a name
 * and presses Set. Requests, registered on the default EventBus, keeps only the "request change
 * category" events, which the tests read for the category name and tag address that were sent.
 * close() unregisters it, closes every screen opened through the screens list, and then closes the
 * paired tag.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.BleSession;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RenameActivityTest {

    /**
     * Keeps category-change events in arrival order, so sent.get(0) is the first one the screen
     * posted.
     */
    public static class Requests {
        final List<BleSession> sent = new ArrayList<>();

        @Subscribe
        public void onEvent(BleSession event) {
            if ("request change category".equals(event.getCommand())) sent.add(event);
        }
    }

    private PairedTag paired;
    /**
     * Every screen built in a test is added here so close() can shut it down.
     */
    private final List<ActivityController<RenameActivity>> screens = new ArrayList<>();
    private final Requests requests = new Requests();

    @After
    public void close() {
        EventBus.getDefault().unregister(requests);
        for (ActivityController<RenameActivity> screen : screens) screen.close();
        paired.close();
    }

    /** The screen with name typed in, after Set. */
    private RenameActivity set(String name, int categoryRows) {
        // The "category" extra gives the screen its starting category, "Keys".
        ActivityController<RenameActivity> screen = Robolectric.buildActivity(RenameActivity.class,
                paired.intent(RenameActivity.class).putExtra("category", "Keys")).setup();
        screens.add(screen);
        RenameActivity activity = screen.get();
        // Idles before the wheel is touched, so work the screen posted during creation has run.
        PairedTag.idle();
        ViewGroup wheel = activity.findViewById(R.id.scrollChoice);
        // Each click on child 2 moves the wheel one row down. In the first test, two clicks land
        // on the row named by the Animals category string.
        for (int i = 0; i < categoryRows; i++) wheel.getChildAt(2).performClick();
        ((EditText) activity.findViewById(R.id.edt_name)).setText(name);
        activity.findViewById(R.id.rename_set).performClick();
        PairedTag.idle();
        return activity;
    }

    @Test
    public void setPostsTheCategoryRenamesTheTagAndGoesOnToTheTutorial() throws InterruptedException {
        paired = new PairedTag();
        EventBus.getDefault().register(requests);

        RenameActivity activity = set("Wallet", 2);

        assertEquals(paired.app.getString(R.string.Rename_Device_Category_Animals), requests.sent.get(0).getDeviceName());
        assertEquals(PairedTag.MAC, requests.sent.get(0).getDeviceAddress());
        // The new name is read straight from the service's device object.
        assertEquals("Wallet", paired.device().getName());
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial must be started with the first-start flag set.
        assertTrue(tutorial.getBooleanExtra("szeureka_blefirst_start", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBlankNameKeepsTheOldOne() throws InterruptedException {
        paired = new PairedTag();

        // Three spaces count as blank: the tag keeps "Keys", yet the screen still finishes.
        RenameActivity activity = set("   ", 0);

        assertEquals("Keys", paired.device().getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWheelBackOnItsHeadingSendsTheDefaultCategory() throws InterruptedException {
        paired = new PairedTag();
        EventBus.getDefault().register(requests);
        ActivityController<RenameActivity> screen = Robolectric.buildActivity(RenameActivity.class,
                paired.intent(RenameActivity.class).putExtra("category", "Keys")).setup();
        screens.add(screen);
        PairedTag.idle();
        ViewGroup wheel = screen.get().findViewById(R.id.scrollChoice);
        // Down to a category and back up to the heading row.
        wheel.getChildAt(2).performClick();
        wheel.getChildAt(2).performClick();
        wheel.getChildAt(0).performClick();
        wheel.getChildAt(0).performClick();
        screen.get().findViewById(R.id.rename_set).performClick();
        PairedTag.idle();

        // With the wheel back on its heading, the category sent is "Key" rather than the "Keys"
        // the screen was opened with.
        assertEquals("Key", requests.sent.get(0).getDeviceName());
    }
}
