/*
 * Checks the about screen's links. Each tap is read back as the next activity the screen started,
 * and the contact mail's subject depends on the saved account and the guest flag. A
 * ServiceWithServer is created before each screen so that its binding finds a service, and close()
 * ends both after every test.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.util.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Set by open(), which every test calls first; close() depends on that.
     */
    private ServiceWithServer served;
    private ActivityController<AboutActivity> controller;

    /** The screen binds the service on every resume. */
    private AboutActivity open() throws Exception {
        served = new ServiceWithServer();
        controller = Robolectric.buildActivity(AboutActivity.class).setup();
        return controller.get();
    }

    @After
    public void close() {
        controller.close();
        served.close();
    }

    private static Intent tap(AboutActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Null when the tap starts nothing, and the caller's assertions then throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndOpensRateShopAndTheIntro() throws Exception {
        AboutActivity activity = open();
        // Version name and build number, in the form the screen shows them.
        assertEquals("1.0(build:1)", ((TextView) activity.findViewById(R.id.textView_version)).getText().toString());

        Intent rate = tap(activity, R.id.rate_star_txt);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.valrolio.rtrivr2", rate.getDataString());
        assertEquals("https://www.vendor.example/products", tap(activity, R.id.shop_online).getDataString());
        Intent intro = tap(activity, R.id.watchintrovideo_txt);
        assertEquals(TutorialActivity.class.getName(), intro.getComponent().getClassName());
        // A default of true makes the assertion prove the extra is present and false.
        assertFalse(intro.getBooleanExtra("szeureka_blefirst_start", true));
    }

    @Test
    public void contactMailCarriesTheAccountUnlessAGuest() throws Exception {
        AboutActivity activity = open();
        // Saved after the screen is up; the test expects the subject to be built on each tap, so
        // these values count.
        AppPrefs.saveCredentials(activity, "me@example.com", "pw");
        AppPrefs.setGuestMode(activity, false);
        String subject = activity.getString(R.string.microsentmaileamil);

        Intent mail = tap(activity, R.id.contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@vendor.example", mail.getDataString());
        assertEquals(subject + " <me@example.com>", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        AppPrefs.setGuestMode(activity, true);
        // The second contact view, tapped in guest mode, gives the subject alone.
        assertEquals(subject, tap(activity, R.id.contact_us_txt).getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
