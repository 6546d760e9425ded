/*
 * Checks that picking an Alexa category sends it to the server for the paired tag and that the
 * choice comes back everywhere. The test takes one path: it signs in, opens
 * CubeAlexaCateoryActivity for the tag with its current category, and taps a list row. It then
 * waits until the server record, the toast and the back-press result all carry the picked
 * category. Last, it checks that the service and the connected-record database hold the new
 * category while the tag keeps its name.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.database.ConnectedRecordDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CubeAlexaCateoryActivityTest {

    /**
     * Shared fixture with the app, the fake server and the tag; the test creates it, and close()
     * releases it.
     */
    private PairedTag paired;
    private ActivityController<CubeAlexaCateoryActivity> controller;

    @After
    public void close() {
        // Closing the activity before the fixture lets the screen shut down while the service and
        // server it talks to still run.
        controller.close();
        paired.close();
    }

    @Test
    public void aPickedCategoryGoesToTheServerAndItsAnswerIsReturned() throws Exception {
        paired = new PairedTag();
        // The account signs in with the tag bound, so paired.server.device(PairedTag.MAC) is the
        // record the waits below read.
        paired.signInWithTheTagBound();

        // keys is the category the activity receives in the AlexaCategory extra as the tag's
        // current one; the row tapped below carries a different value, bags.
        String keys = paired.app.getString(2131689607);
        controller = Robolectric.buildActivity(CubeAlexaCateoryActivity.class, new Intent()
                .putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", PairedTag.MAC).putExtra("AlexaCategory", keys)).setup();
        CubeAlexaCateoryActivity activity = controller.get();
        // Lets the list adapter lay out its rows, so getChildAt(2) below finds a row and does not
        // return null.
        PairedTag.idle();
        ListView list = activity.findViewById(R.id.zListView);
        // Index 2 is the third visible row; its choice_container is the view that takes the click.
        list.getChildAt(2).findViewById(R.id.choice_container).performClick();

        String bags = paired.app.getString(2131689589);
        // The upload runs off the main thread, so this polls until the server record has a
        // category field before the test compares its value.
        ServiceWithServer.waitFor(() -> paired.server.device(PairedTag.MAC).has("category"));
        assertEquals(bags, paired.server.device(PairedTag.MAC).get("category").getAsString());
        // The server's answer reaches the screen on the main thread (its toast tells of it).
        ServiceWithServer.waitFor(() -> paired.app.getString(2131689537).equals(ShadowToast.getTextOfLatestToast()));
        // Back press finishes the screen with a result whose AlexaCategory is the newly picked
        // value, not the keys passed in.
        activity.onBackPressed();
        assertEquals(bags, shadowOf(activity).getResultIntent().getStringExtra("AlexaCategory"));
        // The service keeps the tag's name and takes the category, in memory and in its database.
        assertEquals("Keys", paired.device().getName());
        assertEquals(bags, paired.device().getCategory());
        // The DAO is opened only around the read. get(0) assumes the paired tag is the first
        // stored record.
        ConnectedRecordDao.getInstance().openDatabase();
        assertEquals(bags, ConnectedRecordDao.getInstance().getAllRecords().get(0).getCategory());
        ConnectedRecordDao.getInstance().closeDatabase();
    }
}
