/*
 * The common base of the app's screens: it keeps the screen as a context, sets the status bar
 * colour from a resource, and starts the BLE service in the way the Android version and the
 * background preference allow.
 */
package com.valrolio.rtrivr2.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.valrolio.rtrivr2.util.AppPrefs;

/**
 * Base of the app's screens: the status bar colour and the start of the BLE service that most
 * screens bind to.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * The screen itself, set in onCreate.
     */
    protected Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses call super.onCreate first, so this is set before any of their own setup code
        // runs.
        activityContext = this;
    }

    /**
     * colorRes is a colour resource id, not a colour value.
     */
    public void setStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Starts the service before a screen binds to it, so it keeps running after the unbind. From
     * O on, with the background-run preference on, it is started as a foreground service, which
     * then shows its notification.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        // startForegroundService exists only from Android O; a service started that way must move
        // itself to the foreground soon afterwards, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppPrefs.isRunInBackground(context)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
