// Stand-in for the vendor OTA library's ble.ota.core.task.DfuTask: opens the GATT connection to the tag for a
// firmware update and reports what happens on it as local broadcasts, which the app's update steps act on.
// The connected BluetoothGatt is published as the task's progress (onProgressUpdate, main thread).
//
// Local broadcasts (LocalBroadcastManager), each with the extra "address" (the tag's address):
//   "ConnectionState"     "state": BluetoothProfile.STATE_*; once connected the task discovers the services.
//   "BluetoothGattUpdate" "step" 0 when the services are discovered ("error": the GATT status if that failed);
//                         otherwise "event" ("characteristicWrite", "characteristicRead", "characteristicChanged",
//                         "descriptorWrite"), "characteristic" (UUID text), "status" (GATT status, not for
//                         "characteristicChanged") and "value" (byte[], read or notified). A notification on
//                         UuidConstants.CONTROL_UUID also carries "memDevValue": its first byte, unsigned.
// Progress ("ProgressUpdate"/"ProgressComplete") is the app's to report, as only it knows the image.
package ble.ota.core.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.ota.core.util.UuidConstants;

public class DfuTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
    private final Context context;
    private final BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile boolean stopped;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Intent intent = update("ConnectionState");
            intent.putExtra("state", newState);
            send(intent);
            if (newState == BluetoothProfile.STATE_CONNECTED && !stopped) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Intent intent = update("BluetoothGattUpdate");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                intent.putExtra("step", 0);
            } else {
                intent.putExtra("error", status);
            }
            send(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Intent intent = event("characteristicWrite", characteristic);
            intent.putExtra("status", status);
            send(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            Intent intent = event("characteristicRead", characteristic);
            intent.putExtra("status", status);
            intent.putExtra("value", value);
            send(intent);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            Intent intent = event("characteristicChanged", characteristic);
            intent.putExtra("value", value);
            if (UuidConstants.CONTROL_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0) {
                intent.putExtra("memDevValue", value[0] & 0xff);
            }
            send(intent);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Intent intent = event("descriptorWrite", descriptor.getCharacteristic());
            intent.putExtra("status", status);
            send(intent);
        }
    };

    public DfuTask(Context context, BluetoothDevice device) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.device = device;
    }

    /** Connects to the tag; true when the connection was opened. */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (stopped) {
            return false;
        }
        BluetoothGatt opened = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (opened == null) {
            return false;
        }
        gatt = opened;
        if (stopped) {
            closeGatt();
            return false;
        }
        publishProgress(opened);
        return true;
    }

    /** Ends the task and closes its connection; nothing more is broadcast. */
    public void stop() {
        stopped = true;
        cancel(true);
        closeGatt();
    }

    private void closeGatt() {
        BluetoothGatt open = gatt;
        gatt = null;
        if (open != null) {
            open.disconnect();
            open.close();
        }
    }

    private Intent update(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("address", device.getAddress());
        return intent;
    }

    private Intent event(String event, BluetoothGattCharacteristic characteristic) {
        Intent intent = update("BluetoothGattUpdate");
        intent.putExtra("event", event);
        intent.putExtra("characteristic", characteristic.getUuid().toString());
        return intent;
    }

    private void send(Intent intent) {
        if (!stopped) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
