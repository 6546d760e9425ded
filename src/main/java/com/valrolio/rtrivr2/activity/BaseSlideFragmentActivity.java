/*
 * Gives the sliding-menu screen the same status bar and service-start helpers as BaseActivity,
 * which it cannot extend because it already derives from SlidingFragmentActivity.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the screen with a sliding side menu. It carries the same helpers as BaseActivity.
 */
public class BaseSlideFragmentActivity extends SlidingFragmentActivity {

    /**
     * colorRes is a colour resource id, not a colour value.
     */
    public void setStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Same as BaseActivity.startServiceCompat.
     */
    public void startServiceCompat(Context context, Intent intent) {
        // An instance method here, unlike the static one it calls, so the version and preference
        // check stays in one place.
        BaseActivity.startServiceCompat(context, intent);
    }
}
