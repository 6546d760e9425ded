/*
 * Robolectric test of the get-started screen: the tutorial link starts TutorialActivity, and a
 * downward drag finishes the activity only when it travels far enough.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.valrolio.rtrivr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetStartActivityTest {

    @Test
    public void opensTheTutorialAndADownwardDragCloses() {
        GetStartActivity activity = Robolectric.buildActivity(GetStartActivity.class).setup().get();

        activity.findViewById(R.id.tv_view_tutorial).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A drag from y 100 to y 160 (60 pixels down) leaves the screen open, while a drag from
        // 100 to 250 (150 pixels down) finishes it, so the closing distance lies between those two
        // values.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 160, 0));
        assertFalse(activity.isFinishing());
        activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 250, 0));
        assertTrue(activity.isFinishing());
    }
}
