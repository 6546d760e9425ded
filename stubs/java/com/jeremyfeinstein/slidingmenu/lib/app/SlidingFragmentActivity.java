// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity: an androidx
// FragmentActivity whose content view sits above a SlidingMenu. The menu's views can be found (and hold
// fragments) as soon as setBehindContentView has run; the menu is put in the window in onPostCreate.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;
    private boolean menuAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs even when setBehindContentView was never called, where the library throws
        // IllegalStateException in onPostCreate unless both views were set in onCreate; the menu's
        // open state saved in the bundle is not restored here.
        attachMenu();
    }

    /** The menu's view, inflated from a layout. */
    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(layoutResId);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /** Opens the menu when closed, closes it when open. */
    public void toggle() {
        slidingMenu.toggle();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null && slidingMenu != null && !menuAttached) {
            view = slidingMenu.findViewById(id);
        }
        return view;
    }

    /** Moves the content view into the sliding menu and puts the menu in its place. */
    private void attachMenu() {
        if (menuAttached) {
            return;
        }
        ViewGroup contentParent = super.findViewById(android.R.id.content);
        if (contentParent.getChildCount() > 0) {
            View content = contentParent.getChildAt(0);
            contentParent.removeView(content);
            slidingMenu.setContent(content);
        }
        contentParent.addView(slidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuAttached = true;
    }
}
