// Stand-in for HelloDaemon's com.xdandroid.hellodaemon.AbsWorkService: a Service that runs its subclass's work
// hooks as its lifecycle calls for, and keeps the service alive with a repeating alarm (every DaemonEnv interval)
// until cancelJobAlarmSub() is called.
package com.xdandroid.hellodaemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public abstract class AbsWorkService extends Service {
    private static final int WAKE_UP_REQUEST_CODE = 1;

    private static boolean sKeepAlive;

    /** True when the work should stop; null counts as "no answer", which changes nothing. */
    public abstract Boolean shouldStopService(Intent intent, int flags, int startId);

    public abstract void startWork(Intent intent, int flags, int startId);

    public abstract void stopWork(Intent intent, int flags, int startId);

    /** True while the work runs; null counts as not running. */
    public abstract Boolean isWorkRunning(Intent intent, int flags, int startId);

    public abstract IBinder onBind(Intent intent, Void alwaysNull);

    /** The service was destroyed or its task removed (rootIntent is null when destroyed). */
    public abstract void onServiceKilled(Intent rootIntent);

    /**
     * Each start: stops the work (and the keep-alive alarm) when shouldStopService says so, else starts the work
     * unless it is already running, and keeps the service alive.
     */
    protected int onStart(Intent intent, int flags, int startId) {
        // No watchdog service is started and nothing is made foreground here; the library starts
        // its WatchDogService on every start.
        Boolean shouldStop = shouldStopService(intent, flags, startId);
        if (shouldStop != null) {
            if (shouldStop) {
                stopWork(intent, flags, startId);
                cancelJobAlarmSub();
            } else {
                Boolean running = isWorkRunning(intent, flags, startId);
                if (running == null || !running) {
                    startWork(intent, flags, startId);
                }
                scheduleWakeUp();
            }
        }
        return START_STICKY;
    }

    /** The service is gone: the subclass hears of it, and it is started again while kept alive. */
    protected void onEnd(Intent rootIntent) {
        onServiceKilled(rootIntent);
        if (!DaemonEnv.sInitialized || !sKeepAlive) {
            return;
        }
        try {
            DaemonEnv.sApp.startService(new Intent(DaemonEnv.sApp, DaemonEnv.sServiceClass));
        } catch (IllegalStateException notAllowedInBackground) {
            // The wake-up alarm brings it back.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return onStart(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        onStart(intent, 0, 0);
        return onBind(intent, null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onEnd(rootIntent);
    }

    @Override
    public void onDestroy() {
        onEnd(null);
    }

    /** Stops keeping the service alive: the wake-up alarm is cancelled and a killed service stays down. */
    public static void cancelJobAlarmSub() {
        sKeepAlive = false;
        if (!DaemonEnv.sInitialized) {
            return;
        }
        // Only the alarm is cancelled; the library also cancels its JobScheduler job and its
        // repeating timer subscription.
        AlarmManager alarms = (AlarmManager) DaemonEnv.sApp.getSystemService(ALARM_SERVICE);
        if (alarms != null) {
            alarms.cancel(wakeUpIntent());
        }
    }

    private static void scheduleWakeUp() {
        if (!DaemonEnv.sInitialized) {
            return;
        }
        sKeepAlive = true;
        AlarmManager alarms = (AlarmManager) DaemonEnv.sApp.getSystemService(ALARM_SERVICE);
        if (alarms != null) {
            // A plain repeating alarm keeps the service alive here; the library schedules the
            // wake-up from its WatchDogService, with JobScheduler on newer Android versions.
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + DaemonEnv.sWakeUpInterval, DaemonEnv.sWakeUpInterval, wakeUpIntent());
        }
    }

    private static PendingIntent wakeUpIntent() {
        Intent intent = new Intent(DaemonEnv.sApp, DaemonEnv.sServiceClass);
        return PendingIntent.getService(DaemonEnv.sApp, WAKE_UP_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
