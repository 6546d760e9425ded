/*
 * Abstract base for the firmware-update receivers. Its onReceive does nothing, so a subclass that
 * calls super loses nothing, and all handling of the intent's action and extras happens in the
 * subclass.
 */
package com.valrolio.suta.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the receivers of one firmware-update session. The update task reports the connection
 * ("ConnectionState"), the GATT events ("BluetoothGattUpdate") and the step handler the progress
 * ("ProgressUpdate", "ProgressComplete") as local broadcasts; each subclass handles one of them
 * after calling this method.
 */
public abstract class BluetoothGattReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is shared between the session's receivers; each subclass reads its own extras.
    }
}
