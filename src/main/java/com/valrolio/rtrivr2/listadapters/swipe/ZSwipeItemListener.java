/*
 * Callbacks for a swipe item's scroll deltas, state changes from old to current, opening, closing,
 * removal and clicks, each given the item.
 */
package com.valrolio.rtrivr2.listadapters.swipe;

import com.valrolio.rtrivr2.adapter.widget.ZSwipeItem;

public interface ZSwipeItemListener {
	void onSwipeItemScrolled(ZSwipeItem item, float deltaX, float deltaY);
	void onSwipeItemStateChanged(ZSwipeItem item, int oldSwipeState, int currentSwipeState);
	void onSwipeItemOpened(ZSwipeItem item);
	void onSwipeItemClosed(ZSwipeItem item);
	void onSwipeItemRemoved(ZSwipeItem item);
	void onSwipeItemClick(ZSwipeItem item);
}
