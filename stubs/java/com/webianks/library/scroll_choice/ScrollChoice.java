// Stand-in for scroll-choice's com.webianks.library.scroll_choice.ScrollChoice: a wheel of text choices. It shows
// the chosen item between its neighbours; tapping a neighbour or dragging the wheel up or down by a row moves the
// choice, and each move the user makes reaches the OnItemSelectedListener.
package com.webianks.library.scroll_choice;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ScrollChoice extends LinearLayout {
    private static final int VISIBLE_ROWS = 3;

    public interface OnItemSelectedListener {
        void onItemSelected(ScrollChoice scrollChoice, int position, String name);
    }

    private final List<String> items = new ArrayList<>();
    private final TextView[] rows = new TextView[VISIBLE_ROWS];
    private int selected;
    private OnItemSelectedListener listener;
    private float downY;
    private float lastY;
    private boolean dragging;

    public ScrollChoice(Context context) {
        this(context, null);
    }

    public ScrollChoice(Context context, AttributeSet attrs) {
        // The wheel is always three TextViews here, whatever the attributes say; the library draws
        // its items itself and styles them from its own XML attributes.
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            final int offset = i - VISIBLE_ROWS / 2;
            TextView row = new TextView(context);
            row.setGravity(Gravity.CENTER);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveBy(offset);
                }
            });
            rows[i] = row;
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        render();
    }

    /** The choices, with the one at defaultIndex chosen (the listener is not called for it). */
    public void addItems(List<String> data, int defaultIndex) {
        items.clear();
        items.addAll(data);
        selected = items.isEmpty() ? 0 : Math.max(0, Math.min(items.size() - 1, defaultIndex));
        render();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void moveBy(int rowsDown) {
        int target = Math.max(0, Math.min(items.size() - 1, selected + rowsDown));
        if (items.isEmpty() || target == selected) {
            return;
        }
        selected = target;
        render();
        if (listener != null) {
            listener.onItemSelected(this, selected, items.get(selected));
        }
    }

    private void render() {
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int index = selected + i - VISIBLE_ROWS / 2;
            boolean inRange = index >= 0 && index < items.size();
            rows[i].setText(inRange ? items.get(index) : "");
            rows[i].setTypeface(null, i == VISIBLE_ROWS / 2 ? Typeface.BOLD : Typeface.NORMAL);
            rows[i].setAlpha(i == VISIBLE_ROWS / 2 ? 1f : 0.5f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rowHeight = Math.max(1, getHeight() / VISIBLE_ROWS);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up by a row brings the next item to the middle.
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                if (steps != 0) {
                    moveBy(steps);
                    lastY -= steps * rowHeight;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
