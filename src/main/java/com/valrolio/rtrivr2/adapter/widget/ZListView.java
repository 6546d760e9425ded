/*
 * Extends ListView to record the touch's raw Y position and, when a finger lifts, to call a
 * refresh hook if the list shows its first row or a load-more hook if it shows its last. Every
 * constructor creates a Scroller driven by a DecelerateInterpolator, and computeScroll polls it,
 * redrawing for as long as it reports an offset. The item count is re-read from getCount at the
 * start of each touch event, so the bottom check always compares against the current adapter size.
 */
package com.valrolio.rtrivr2.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

public class ZListView extends ListView {
    private boolean pullLoadEnable;
    private boolean pullRefreshEnable = true;
    private boolean hasAdapter = false;
    private Scroller scroller;
    private float lastTouchY;
    private int totalItemCount;


    public ZListView(Context context) {
        super(context);
        initScroller(context);
    }

    public ZListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public ZListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller(context);
    }


    /**
     * Shared by all three constructors so scroller is never null when computeScroll runs.
     */
    private void initScroller(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
    }


    @Override
    public void computeScroll() {
        // computeScrollOffset returns true while a scroll is unfinished; postInvalidate then
        // schedules another draw, which calls computeScroll again until the scroll ends.
        if (scroller.computeScrollOffset()) {
            postInvalidate();
        }
        super.computeScroll();
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Read on every event; 0 while no adapter is set.
        totalItemCount = getCount();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // The top check wins: a list whose rows all fit on screen (first 0, last count-1)
                // triggers only startRefresh.
                if (getFirstVisiblePosition() == 0) {//顶部
                    startRefresh();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {//底部
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /*
    getFirstVisiblePosition和getLastVisiblePosition分别获取第一个和最后一个的位置
     */

    /*
    刷新
     */
    private void startRefresh() {
    }

    /*
    加载
     */
    private void startLoadMore() {
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /**
     * enable or disable pull down refresh feature.
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Marks that setAdapter was called at least once; a null adapter still sets it, and
        // nothing resets it.
        if (!hasAdapter) {
            hasAdapter = true;
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(ListViewListener listener) {

    }

    public interface ListViewListener {

    }

}
