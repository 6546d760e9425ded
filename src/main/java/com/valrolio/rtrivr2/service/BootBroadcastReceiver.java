/*
 * Turns system broadcasts into work for BleProfileService. Each handled event builds a service
 * intent whose integer "buttonType" extra carries a code: -1 boot, 3 user present, 4 Wi-Fi down, 5
 * Wi-Fi connected, 1 Bluetooth on. Some events also send a LocalBroadcastManager broadcast to
 * in-process listeners, or send one instead of starting the service. The two private helpers
 * decide, per API level, whether the service is started; on O and later that depends on
 * AppPrefs.isRunInBackground and the static MyApplication.serviceInForeground flag. A
 * package-replaced event may instead post an update notification, driven by the
 * szeureka_bleinstall preferences.
 */
package com.valrolio.rtrivr2.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.NotificationHelper;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private String tag = BootBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction can be null; every comparison puts the constant first, so a null action
        // matches no branch and nothing happens.
        String action = intent.getAction();
        String message = "BootBroadcastReceiver " + action;

        // Boot and user-present use startServiceCompat, so on Android O and later they are dropped
        // unless the background preference is on and the service is not in the foreground.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent serviceIntent = new Intent(context, BleProfileService.class);
            // -1 marks boot; user present uses 3 and Bluetooth on uses 1.
            serviceIntent.putExtra("buttonType", -1);
            startServiceCompat(context, serviceIntent);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // Shutdown never starts the service. It only forwards this intent through LocalBroadcastManager.
            Intent broadcast = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_ACTION_SHUTDOWN");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Intent serviceIntent = new Intent(context, BleProfileService.class);
            serviceIntent.putExtra("buttonType", 3);
            startServiceCompat(context, serviceIntent);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State networkState = networkInfo.getState();
            // Only DISCONNECTED (code 4) and CONNECTED (code 5) act; states such as CONNECTING or
            // SUSPENDED fall through both tests and nothing is sent.
            if (networkState.equals(NetworkInfo.State.DISCONNECTED)) {
                Intent serviceIntent = new Intent(context, BleProfileService.class);
                serviceIntent.putExtra("buttonType", 4);

                Intent broadcast = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                // The broadcast carries the same code as the service intent, so the receiver sees
                // 4 for this disconnect whichever path runs.
                broadcast.putExtra("buttonType", 4);

                startServiceOrBroadcast(context, serviceIntent, broadcast);
            } else if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {

                Intent serviceIntent = new Intent(context, BleProfileService.class);
                serviceIntent.putExtra("buttonType", 5);

                Intent broadcast = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                broadcast.putExtra("buttonType", 5);

                startServiceOrBroadcast(context, serviceIntent, broadcast);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra defaults to WIFI_STATE_DISABLED, so it is handled as Wi-Fi off and
            // code 4 is sent.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            // ENABLING, ENABLED, DISABLING and UNKNOWN are ignored; Wi-Fi being switched off
            // shares code 4 and the network-change action with a network disconnect.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {

                Intent serviceIntent = new Intent(context, BleProfileService.class);
                serviceIntent.putExtra("buttonType", 4);

                Intent broadcast = new Intent("com.shenzhen.android.orbit.BROADCAST_NEWWORK_CHANGE");
                broadcast.putExtra("buttonType", 4);

                startServiceOrBroadcast(context, serviceIntent, broadcast);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra defaults to STATE_OFF, which sends the Bluetooth-off broadcast.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (bluetoothState == BluetoothAdapter.STATE_ON) {

                Intent serviceIntent = new Intent(context, BleProfileService.class);
                serviceIntent.putExtra("buttonType", 1);
                // Unlike the Wi-Fi cases, the broadcast below is sent whether or not
                // startServiceCompat started the service; TURNING_ON and TURNING_OFF send nothing.
                startServiceCompat(context, serviceIntent);

                Intent broadcast = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_ON");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                Intent broadcast = new Intent("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF");
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Both keys fall back to defaults when absent: version "0.0.0" and build 0.
            SharedPreferences installPrefs = context.getSharedPreferences("szeureka_bleinstall", Context.MODE_PRIVATE);
            String installVersion = installPrefs.getString("szeureka_version", "0.0.0");
            int installBuild = installPrefs.getInt("szeureka_build", 0);

            // Notifies only when some version was stored and the build is 0 or missing. For
            // example, version "2.1.0" with build 0 notifies, while the default "0.0.0" or any
            // non-zero build such as 3 posts nothing.
            if (!"0.0.0".equals(installVersion) && installBuild == 0) {
                String updateMessage = context.getResources().getString(R.string.szeureka_update);

                // The string passed here and the number given to showNotification below carry the same
                // digits. Change them together.
                NotificationHelper notificationHelper = new NotificationHelper(context, "2131165515", context.getResources().getString(R.string.szeureka_ticker));

                notificationHelper.buildSilentNotification(R.string.szeureka_title, "", 2);

                // Runs after buildSilentNotification, so these builder settings are applied on top
                // of it; setAutoCancel makes a tap on the notification dismiss it, and the same
                // update text serves as body and ticker.
                notificationHelper.getBuilder().setSmallIcon(R.drawable.icon000).setAutoCancel(true).setContentTitle(context.getResources().getString(R.string.szeureka_title)).setContentText(updateMessage)
                        .setTicker(updateMessage).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon000));
                notificationHelper.showNotification(2131165515);
            }
        }
    }

    /**
     * Before O the service is always started. On O and later it starts only when the background
     * preference is on and the service is not in the foreground; otherwise the intent is dropped.
     */
    private void startServiceCompat(Context context, Intent serviceIntent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppPrefs.isRunInBackground(context)) {
                // MyApplication.serviceInForeground is a static flag; while it is true, no further
                // startForegroundService call is made.
                if (!MyApplication.serviceInForeground) {
                    // A service started this way must call startForeground shortly after it
                    // starts, or the system stops the app.
                    context.startForegroundService(serviceIntent);
                }
            }
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * Like startServiceCompat, except that on O and later, with the background preference off, the
     * broadcast is sent instead. With the preference on and the service in the foreground, neither is
     * sent.
     */
    private void startServiceOrBroadcast(Context context, Intent serviceIntent, Intent broadcast) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (AppPrefs.isRunInBackground(context)) {
                if (!MyApplication.serviceInForeground) {
                    context.startForegroundService(serviceIntent);
                }
            } else {
                // LocalBroadcastManager delivers only to receivers registered with it inside this
                // process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            }
        } else {
            // Before O the preference is not consulted and the broadcast is never sent.
            context.startService(serviceIntent);
        }
    }
}
