/*
 * Relays the delete intent of a notification into the app-local close-alarm broadcast, copying its
 * "type" extra unchanged.
 */
package com.valrolio.rtrivr2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Delete intent of the alarm notifications ("phonealarm_notification_cancelled"): dismissing the
 * notification stops its alarm. "type" is the device slot, or the id of the find-phone
 * notification; the service's close-alarm broadcast cleans up a slot in range and clears the
 * shared alarm for any other value.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"phonealarm_notification_cancelled".equals(intent.getAction())) {
            return;
        }
        // A missing extra becomes -1 and is forwarded as is.
        int type = intent.getIntExtra("type", -1);
        Intent closeAlarm = new Intent("com.shenzhen.android.orbit.proximity.BROADCAST_CLOSE_ALARM");
        closeAlarm.putExtra("com.shenzhen.android.orbit.proximity.EXTRA_CLOSE_INDEX_ALARM", type);
        // LocalBroadcastManager delivers only inside this process, so only receivers the app
        // registered there see the close request.
        LocalBroadcastManager.getInstance(context).sendBroadcast(closeAlarm);
    }
}
