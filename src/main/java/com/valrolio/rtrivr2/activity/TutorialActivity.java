/*
 * Shows a two-page swipeable tutorial whose radio-button indicator and pager keep each other in
 * step: checking a button moves the pager, and a page selection checks the matching button. Every
 * touch passes through a gesture detector before normal dispatch, so the fling check sees it
 * whichever child view handles it. A leftward fling on the last page and the back key both take
 * the same exit. That exit finishes the tutorial and, when the launching intent flagged a first
 * BLE start, first opens the map activity with the device extra passed on.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.domain.BleConnStateData;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {

    /**
     * Inflated page views in display order. The adapter holds this same list, and onFling uses its
     * size to find the last page.
     */
    private List<View> pages = new ArrayList<View>();
    private TutorialPagerAdapter pagerAdapter;
    private View firstPage;
    private View secondPage;
    private ViewPager viewPager;
    private RadioGroup pageIndicator;
    private Context context;
    /**
     * Entry i is the radio button for page i. selectIndicator indexes it by page position, so it
     * needs one entry per page.
     */
    private int[] indicatorIds = new int[] {R.id.indicator0,R.id.indicator1};
    private boolean bleFirstStart = false;
    private BleConnStateData device;
    /**
     * Set only in onPageSelected, so it stays -1 until the pager reports a selection, and no fling
     * can match the last page before then.
     */
    private int currentPage = -1;
    /**
     * Minimum horizontal travel in pixels for the exit fling, a sixth of the screen width: a 1080
     * px wide screen gives 180.
     */
    private int swipeThreshold;
    private GestureDetector gestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Once the detector has consumed a fling, cancel the event so child views
        // do not handle it as well.
        if (gestureDetector.onTouchEvent(ev)) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    // A horizontal fling to the left on the last page leaves the tutorial.
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            if(currentPage == pages.size() - 1) {
                // Only a mostly horizontal fling counts, with x travel larger than y travel.
                if (Math.abs(downEvent.getX() - upEvent.getX()) > Math.abs(downEvent.getY() - upEvent.getY())) {
                    if (downEvent.getX() - upEvent.getX() <= -swipeThreshold || downEvent.getX() - upEvent.getX() >= swipeThreshold) {
                        // Get swipe delta value in x axis.
                        float deltaX = downEvent.getX() - upEvent.getX();
                        // deltaX is down minus up, so a positive value means the finger moved
                        // left. Down at x=900 and up at x=600 gives 300, which passes a 180
                        // threshold and exits. A rightward fling gives -300 and falls through to
                        // false.
                        if (deltaX >= swipeThreshold) {
                            openMapAndFinish();
                            // Returning true makes dispatchTouchEvent cancel the event for the
                            // child views.
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Both listed ids only finish the tutorial, without the map hand-off that the back key and the
     * final fling perform.
     */
    public void doClick(View view) {
        switch (view.getId()) {
            case 2131231354:
            case 2131231355:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial2);

        // dispatchTouchEvent calls the detector on every touch, so it must exist before the first
        // touch arrives.
        gestureDetector = new GestureDetector(getBaseContext(), new SwipeGestureListener());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        swipeThreshold = displayMetrics.widthPixels / 6;

        context = this;
        bleFirstStart = getIntent().getBooleanExtra("szeureka_blefirst_start",false);
        device = getIntent().getParcelableExtra("devAddress");

        pageIndicator = (RadioGroup) findViewById(R.id.tutorialPageIndicator);
        pageIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId) {
                    case R.id.indicator0:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.indicator1:
                        viewPager.setCurrentItem(1);
                        break;
                }
            }
        });

        viewPager = (ViewPager)findViewById(R.id.vp_tutorial);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Pages are inflated without a parent. The adapter attaches each one to the pager
        // container when it comes into range.
        firstPage = inflater.inflate(R.layout.tut_page0,null);
        ImageView firstPageImage = (ImageView) firstPage.findViewById(R.id.iv_tut_page0);

        secondPage = inflater.inflate(R.layout.tut_page1,null);
        ImageView secondPageImage = (ImageView)secondPage.findViewById(R.id.iv_tut_page1);

        pages.add(firstPage);
        pages.add(secondPage);

        pagerAdapter = new TutorialPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String message = "onPageSelected: "+position;
                currentPage = position;
                selectIndicator(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                String message = "onPageScrolled: "+position+"; "+positionOffset+"; "+positionOffsetPixels;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                String message = "onPageScrollStateChanged: "+state;
            }
        });
        // Checks the first indicator at start, which also makes the group visible.
        selectIndicator(0);
    }

    // Opens the map when the tutorial was shown on the first BLE start, then closes the tutorial.
    private void openMapAndFinish() {
        if(bleFirstStart) {
            Intent mapIntent = new Intent();
            mapIntent.setClass(context, GoogleMapActivity.class);
            mapIntent.putExtra("devAddress", device);
            startActivity(mapIntent);
        }
        finish();
    }
    private void selectIndicator(int index) {
        pageIndicator.setVisibility(View.VISIBLE);
        ((RadioButton)findViewById(indicatorIds[index])).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same exit as the final fling, so a first-start user reaches the map either
        // way.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            openMapAndFinish();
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

    public class TutorialPagerAdapter extends PagerAdapter {

        private List<View> views;

        public TutorialPagerAdapter(List<View> views){
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view itself is returned as the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view lets it be added again when the page comes back into range, since
            // a view can have only one parent.
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
