/*
 * Drives the tutorial screen under Robolectric with a launch intent marked as a first start and
 * checks its two exits. Flinging on from the pager's second page starts GoogleMapActivity, carries
 * the tag across, and finishes the tutorial. The close icon finishes it without starting anything.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void onFirstStartTheFlingFromTheLastPageHandsTheTagOnToTheMap() {
        BleConnStateData tag = new BleConnStateData();
        tag.setAddress("AA:BB:CC:DD:EE:01");
        Intent intent = new Intent().putExtra("szeureka_blefirst_start", true).putExtra("devAddress", tag);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_tutorial);

        ((RadioButton) activity.findViewById(R.id.indicator1)).setChecked(true);
        // Checking the second indicator must move the pager to index 1; the fling from there is
        // what leaves the tutorial.
        assertEquals(1, pager.getCurrentItem());
        // The left fling comes from the helper in NewCharacteristicActivityTest.
        NewCharacteristicActivityTest.flingLeft(activity);

        // getNextStartedActivity pops the first intent the activity started. The address check
        // shows the parcelable tag travelled under the same "devAddress" key it arrived under.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:01", ((BleConnStateData) map.getParcelableExtra("devAddress")).getAddress());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeLeavesWithoutTheMap() {
        Intent intent = new Intent().putExtra("szeureka_blefirst_start", true);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();

        activity.findViewById(R.id.iv_tutorial_close).performClick();

        assertTrue(activity.isFinishing());
        // null means the close path started nothing, not even the map.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
