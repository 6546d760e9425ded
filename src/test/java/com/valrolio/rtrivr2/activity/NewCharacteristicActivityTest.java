/*
 * Checks the intro pager of NewCharacteristicActivity. It has four pages, and its radio dots
 * follow the current page in both directions. A left fling leads on to
 * NetReadyCreateSignInActivity, finishing the intro, only when made on the last page.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.valrolio.rtrivr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewCharacteristicActivityTest {

    /** A quick drag to the left across most of the screen. */
    static void flingLeft(Activity activity) {
        // All three events share the same down time t, so the activity sees them as one gesture.
        // It goes down at x 300, moves to 200 and lifts at 20 within 20 ms, a fast swipe of 280
        // pixels to the left.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 200, 0));
    }

    @Test
    public void dotsTurnThePagesAndAFlingOnTheLastLeadsToTheAccountChoice() {
        NewCharacteristicActivity activity = Robolectric.buildActivity(NewCharacteristicActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        // On the first page the fling starts no activity.
        flingLeft(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((RadioButton) activity.findViewById(R.id.newchar_radio4)).setChecked(true);
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertTrue(((RadioButton) activity.findViewById(R.id.newchar_radio3)).isChecked());
        // Back to the last page, where the same fling must now start the account choice.
        pager.setCurrentItem(3);

        flingLeft(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetReadyCreateSignInActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
