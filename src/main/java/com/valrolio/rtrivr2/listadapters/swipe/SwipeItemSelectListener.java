/*
 * Callback that receives a swipe list item once it is selected.
 */
package com.valrolio.rtrivr2.listadapters.swipe;

import com.valrolio.rtrivr2.adapter.widget.ZSwipeItem;

public interface SwipeItemSelectListener {

    void onSwipeItemSelected(ZSwipeItem swipeItem);
}
