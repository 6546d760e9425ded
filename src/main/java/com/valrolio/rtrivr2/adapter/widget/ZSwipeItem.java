/*
 * An empty FrameLayout for swipeable list rows; its two constructors let it be built in code or
 * inflated from a layout with attributes.
 */
package com.valrolio.rtrivr2.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A list row that can be swiped open. The swipe listeners in listadapters.swipe name it; nothing
 * else in the app uses it yet.
 */
public class ZSwipeItem extends FrameLayout {

    public ZSwipeItem(Context context) {
        super(context);
    }

    public ZSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
