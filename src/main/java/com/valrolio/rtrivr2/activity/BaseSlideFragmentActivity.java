package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valrolio.rtrivr2.util.AppPrefs;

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppPrefs.isRunInBackground(context)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
