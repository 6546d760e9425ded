// Stand-in for HelloDaemon's com.xdandroid.hellodaemon.DaemonEnv: remembers which service to keep alive and how
// often to wake it.
package com.xdandroid.hellodaemon;

import android.content.Context;

public final class DaemonEnv {
    static final int DEFAULT_WAKE_UP_INTERVAL = 6 * 60 * 1000;

    static Context sApp;
    static Class<? extends AbsWorkService> sServiceClass;
    static int sWakeUpInterval = DEFAULT_WAKE_UP_INTERVAL;
    static boolean sInitialized;

    private DaemonEnv() {
    }

    /**
     * Keeps the application context, the service class and the wake-up interval in milliseconds (null: 6 minutes).
     */
    public static void initialize(Context app, Class<? extends AbsWorkService> serviceClass, Integer wakeUpInterval) {
        sApp = app.getApplicationContext() != null ? app.getApplicationContext() : app;
        sServiceClass = serviceClass;
        if (wakeUpInterval != null) {
            sWakeUpInterval = wakeUpInterval;
        }
        sInitialized = true;
    }
}
