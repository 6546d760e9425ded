/*
 * A four-page intro shown in a ViewPager, with a row of radio buttons that mirrors the current
 * page in both directions: choosing a radio moves the pager, and selecting a page checks its
 * radio. Every touch goes through a gesture detector in dispatchTouchEvent before the views see
 * it. On the last page, a mostly horizontal leftward fling of at least a fifth of the screen width
 * leaves the intro. The back key also leaves it. Leaving opens the sign-in screen with the
 * first-start extra set, then finishes this activity.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrolio.rtrivr2.R;

import java.util.ArrayList;
import java.util.List;

public class NewCharacteristicActivity extends BaseActivity {

    /**
     * Built in onCreate; dispatchTouchEvent uses it, so no touch can arrive before it exists.
     */
    private GestureDetector gestureDetector;
    /**
     * Minimum horizontal travel in pixels for the exit fling, set to widthPixels / 5 (a 1080 px
     * wide screen gives 216).
     */
    private int swipeThreshold;
    private ViewPager viewPager;
    private View firstPage, secondPage, thirdPage, fourthPage;
    private List<View> pages = new ArrayList<View>();// 页卡视图集合
    /**
     * Entry i is the radio for page i; selectIndicator indexes it by page number, so it holds
     * exactly one id per page.
     */
    private int[] indicatorIds = {R.id.newchar_radio1, R.id.newchar_radio2,
            R.id.newchar_radio3, R.id.newchar_radio4};
    private ViewListPagerAdapter pagerAdapter;
    /**
     * Stays -1 until the pager reports a selection. Only the last index (pages.size() - 1, here
     * 3) enables the fling exit.
     */
    private int currentPage = -1;
    private RadioGroup pageIndicator;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the fling listener reports true, the event becomes ACTION_CANCEL, so the pager and
        // child views drop the gesture instead of finishing a scroll or a click on it.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newcharacteristic);

        gestureDetector = new GestureDetector(getBaseContext(), new FlingGestureListener());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a 1080 px wide display gives 1080 / 5 = 216 px.
        swipeThreshold = displayMetrics.widthPixels / 5;

        getIntent().getBooleanExtra("szeureka_blefirst_start", false);
        pageIndicator = ((RadioGroup) findViewById(R.id.indicator_group));
        // Radio N selects page N-1, so the indicator ids must stay in the same order as
        // indicatorIds and pages.
        pageIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.newchar_radio1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.newchar_radio2:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.newchar_radio3:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.newchar_radio4:
                        viewPager.setCurrentItem(3);
                        break;
                    default:
                        break;
                }
            }
        });

        // Only assigned after the radio listener is set, which is fine because that listener first
        // runs from selectIndicator(0) at the end of onCreate, after the adapter is attached.
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        LayoutInflater inflater = LayoutInflater.from(this);
        firstPage = inflater.inflate(R.layout.page_newchar_1, null);
        secondPage = inflater.inflate(R.layout.page_newchar_2, null);
        thirdPage = inflater.inflate(R.layout.page_newchar_3, null);
        fourthPage = inflater.inflate(R.layout.page_newchar_4, null);
        pages.add(firstPage);
        pages.add(secondPage);
        pages.add(thirdPage);
        pages.add(fourthPage);
        // The adapter keeps the same four inflated views for the activity's lifetime and adds or
        // removes them as the pager asks.
        pagerAdapter = new ViewListPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String message = "onPageSelected: " + position;
                // currentPage is the only input FlingGestureListener uses to decide whether the
                // exit fling is allowed.
                currentPage = position;
                // Checking the radio fires the group listener, which calls setCurrentItem for the
                // page that is already selected.
                selectIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                String message = "onPageScrollStateChanged: " + state;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                String message = "onPageScrolled: " + position + "; " + positionOffset + "; " + positionOffsetPixels;
            }
        });
        // Shows the indicator group and checks the first radio before any page event arrives;
        // currentPage keeps its -1 until the pager reports a selection.
        selectIndicator(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not simply close the intro; it goes to sign-in the same way as the exit fling,
        // and that finishes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateToSignIn();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Start the sign in screen, ending this intro
     */
    private void navigateToSignIn() {
        // The same handover for both exits: the first-start extra is set to true for the sign-in
        // screen.
        Intent signInIntent = new Intent(NewCharacteristicActivity.this, NetReadyCreateSignInActivity.class);
        signInIntent.putExtra("szeureka_blefirst_start", true);
        startActivity(signInIntent);
        // Finishing removes the intro from the back stack, so back on the sign-in screen does not
        // return here.
        finish();
    }

    /**
     * Serves pre-built views instead of creating pages. instantiateItem returns the view itself as
     * the page key, so isViewFromObject can compare by identity.
     */
    public class ViewListPagerAdapter extends PagerAdapter {
        private List<View> views;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A view can have only one parent, so this works only because destroyItem removes the
            // same view before the pager asks for it again.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * pageNumber must be within 0 to indicatorIds.length - 1 (0 to 3 here); anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private void selectIndicator(int pageNumber) {
        pageIndicator.setVisibility(View.VISIBLE);
        RadioButton indicatorButton = (RadioButton) findViewById(indicatorIds[pageNumber]);
        indicatorButton.setChecked(true);
    }

    /**
     * Gesture detector to handle flinging between intro screens.
     */
    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            // Positive when the finger ended to the left of where it went down: down at x = 900
            // and up at x = 600 gives 300, which passes a 216 px threshold.
            float xDiff = downEvent.getX() - upEvent.getX();
            float yDiff = downEvent.getY() - upEvent.getY();
            // On earlier pages the fling is not consumed, so the pager handles the swipe as a
            // normal page change.
            if (currentPage == pages.size() - 1) {
                // Only a mostly horizontal fling counts: a 300 px horizontal and 400 px vertical
                // move is ignored.
                if (Math.abs(xDiff) > Math.abs(yDiff)) {
                    // The whole condition reduces to xDiff >= swipeThreshold: the fling ended at
                    // least a fifth of the screen to the left of where it started.
                    if (((xDiff <= -swipeThreshold) || (xDiff >= swipeThreshold)) && (xDiff >= swipeThreshold)) {
                        navigateToSignIn();
                        return true;
                    }
                }
            }
            // Returning false leaves the event uncancelled for the pager and child views.
            return false;
        }
    }
}
