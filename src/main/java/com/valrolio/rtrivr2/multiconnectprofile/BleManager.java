/*
 * Keeps one GATT connection to a tag and runs its operations strictly one at a time. connect()
 * opens a GATT client using the subclass's callback. Once the link is up, services are discovered,
 * the subclass locates its characteristics, the chip type is set and the setup requests are
 * queued. Each GATT completion callback calls operationCompleted, which starts the next queued
 * request, and onDeviceReady fires once the setup queue has drained. A broadcast receiver,
 * registered for the life of each client, reports Bluetooth turning off and bond and name changes
 * of this device.
 */
package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valrolio.rtrivr2.util.BleConstants;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Manages the GATT connection to one tag: connects, finds its services through the GATT callback
 * of the subclass, runs reads, writes and notification requests one at a time, and reports what
 * happens to the BleCallback it is given.
 */
public abstract class BleManager<T extends BleCallback> {

    /**
     * Used to open the GATT client and to register the Bluetooth receiver.
     */
    protected final Context context;
    /**
     * Used without null checks in every callback, so it must be set before connect().
     */
    protected T callbacks;
    /**
     * The last device given to connect(); releaseGatt keeps it, so reconnect() still knows where
     * to go.
     */
    private BluetoothDevice device;
    /**
     * Null when no client is open; releaseGatt closes it and clears the field.
     */
    private BluetoothGatt gatt;
    /**
     * Set only when a successful STATE_CONNECTED arrives, and cleared by releaseGatt.
     */
    private boolean connected;
    /**
     * Set by disconnect(), so that the next link down is reported as a disconnect and not as a
     * link loss.
     */
    private boolean userDisconnected;
    /**
     * True from each connection until the service calls markSetupDone.
     */
    private boolean setupPending;
    /**
     * Only stored by requestRssi and read back through getReadRssiFlag.
     */
    private boolean readRssiFlag;
    /**
     * FIFO of pending operations, only ever cleared by releaseGatt.
     */
    private final Deque<Request> requestQueue = new LinkedList<>();
    /**
     * BluetoothGatt accepts only one outstanding operation, so this flag holds the queue back
     * until the running one reports completion.
     */
    private boolean operationInProgress;
    /**
     * True while the requests queued at service discovery run; onDeviceReady follows them.
     */
    private boolean initInProgress;
    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered, which throws.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter state events concern every device, so they are reported before the address
            // filter below.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the turning-off state is reported; a missing extra reads as ERROR and is
                // ignored.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_TURNING_OFF) {
                    callbacks.onBluetoothTurningOff(device);
                }
                return;
            }
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Events for other devices, and any event before a device is set, are ignored.
            if (changed == null || device == null || !device.getAddress().equals(changed.getAddress())) {
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Only the move to the bonded state is reported.
                if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                    callbacks.onDeviceBonded(device);
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                callbacks.onDeviceNameChanged(device.getAddress(), intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
            }
        }
    };

    public BleManager(Context context) {
        this.context = context;
    }

    public void setGattCallbacks(T callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Starts a connection; the result arrives through the callbacks. Returns false when no GATT
     * client could be opened.
     */
    public boolean connect(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // Closing the previous client and clearing its queue first means a manager never holds two
        // clients; the receiver, unregistered there, is registered again just below.
        releaseGatt();
        this.device = device;
        userDisconnected = false;
        setupPending = true;
        registerReceiver();
        // The flag given to the subclass's constructor is the autoConnect flag of the connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the LE transport is asked for explicitly, so a dual-mode device is
            // not reached over classic Bluetooth.
            gatt = device.connectGatt(context, isAutoConnect(), getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, isAutoConnect(), getGattCallback());
        }
        // Only opening the client is checked here; success or failure of the link itself arrives
        // later in onConnectionStateChange.
        return gatt != null;
    }

    /**
     * Connects again to the last device: on the open GATT client when there is one, else with a
     * new one.
     */
    public void reconnect() {
        // Does nothing while connected, or before any device has been given to connect().
        if (connected || device == null) {
            return;
        }
        userDisconnected = false;
        setupPending = true;
        if (gatt != null) {
            // Reuses the open client, keeping its callback; a released client is replaced by a
            // full connect().
            gatt.connect();
        } else {
            connect(device);
        }
    }

    public void disconnect() {
        disconnect("");
    }

    /**
     * Takes the link down; onDeviceDisconnected follows. Without a link the GATT client is just
     * closed.
     */
    public void disconnect(String reason) {
        String message = "disconnect: " + reason;
        // Set before any check, so even without a client the next link-down of this device counts
        // as a disconnect; connect() and reconnect() clear it again.
        userDisconnected = true;
        if (gatt == null) {
            return;
        }
        // With a live link the disconnect is reported later, when the STATE_DISCONNECTED callback
        // releases everything. Without one, for example while a connection attempt is still
        // pending, the client is closed at once and nothing is reported.
        if (connected) {
            callbacks.onDeviceDisconnecting(gatt.getDevice());
            gatt.disconnect();
        } else {
            close(reason);
        }
    }

    /**
     * Closes the GATT client without reporting anything.
     */
    public void close(String reason) {
        String message = "close: " + reason;
        // Also clears the queue and the connected flag and unregisters the receiver.
        releaseGatt();
    }

    public boolean isConnected() {
        return connected;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public boolean needsInitialSetup() {
        return setupPending;
    }

    public void markSetupDone() {
        setupPending = false;
    }

    /**
     * Remembers the flag and, when it is set, reads the RSSI at once.
     */
    public void requestRssi(boolean enable) {
        // The flag is kept even when there is no link; only the immediate read depends on one.
        readRssiFlag = enable;
        if (enable) {
            readRemoteRssi();
        }
    }

    public boolean getReadRssiFlag() {
        return readRssiFlag;
    }

    /**
     * The value arrives through onReadRemoteRssi.
     */
    public boolean readRemoteRssi() {
        // Bypasses the request queue; returns false without a link, otherwise whether the stack
        // accepted the read.
        return gatt != null && connected && gatt.readRemoteRssi();
    }

    /**
     * Writes the link-loss flags as one byte to the Link Loss service's alert level.
     */
    public boolean setFlags(int flags) {
        if (gatt == null) {
            return false;
        }
        // Without the Link Loss service or its Alert Level characteristic nothing is written and
        // false is returned.
        BluetoothGattService linkLossService = gatt.getService(BleConstants.linkLossServiceUuid);
        if (linkLossService == null) {
            return false;
        }
        BluetoothGattCharacteristic alertLevel = linkLossService.getCharacteristic(BleConstants.alertLevelUuid);
        if (alertLevel == null) {
            return false;
        }
        // The value is written as a single unsigned byte at offset 0; flags of 2 become the one
        // byte 0x02.
        alertLevel.setValue(flags, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        return write(alertLevel);
    }

    /**
     * Queues a read of the characteristic; false when there is no link or no characteristic.
     */
    protected boolean read(BluetoothGattCharacteristic characteristic) {
        // A null characteristic or a missing link makes enqueue return false, with nothing queued.
        return enqueue(Request.newReadRequest(characteristic));
    }

    /**
     * Queues a write of the characteristic's current value and write type.
     */
    protected boolean write(BluetoothGattCharacteristic characteristic) {
        // Checked here because getValue() is called before enqueue can reject a null
        // characteristic.
        if (characteristic == null) {
            return false;
        }
        return enqueue(Request.newWriteRequest(characteristic, characteristic.getValue()));
    }

    protected boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.newEnableNotificationsRequest(characteristic));
    }

    private boolean enqueue(Request request) {
        if (gatt == null || !connected || request.characteristic == null) {
            return false;
        }
        // True means queued, not done; the result arrives later through the callbacks.
        requestQueue.add(request);
        nextRequest();
        return true;
    }

    /**
     * Starts the next queued request unless one is running. A request that cannot start is
     * skipped.
     */
    private void nextRequest() {
        if (operationInProgress) {
            return;
        }
        // The queue is FIFO: requests start in the order they were added.
        Request request = requestQueue.poll();
        if (request == null) {
            // The setup run ends here, when its queue drains; onDeviceReady therefore fires once
            // per service discovery.
            if (initInProgress) {
                initInProgress = false;
                callbacks.onDeviceReady(device);
            }
            return;
        }
        operationInProgress = true;
        boolean started = false;
        // A local copy, so that the client used for the call cannot change halfway through.
        BluetoothGatt currentGatt = gatt;
        BluetoothGattCharacteristic characteristic = request.characteristic;
        if (currentGatt != null && characteristic != null) {
            switch (request.type) {
                case READ:
                    started = currentGatt.readCharacteristic(characteristic);
                    break;
                case WRITE:
                    // The value and write type come back from the request's copy, because later
                    // write() calls may have changed the shared characteristic since this request
                    // was queued.
                    characteristic.setValue(request.value);
                    characteristic.setWriteType(request.writeType);
                    started = currentGatt.writeCharacteristic(characteristic);
                    break;
                case ENABLE_NOTIFICATIONS:
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.clientConfigUuid);
                    // Notifications need both the local switch and a write of the client
                    // configuration descriptor; without the descriptor nothing starts and the
                    // request is skipped.
                    if (currentGatt.setCharacteristicNotification(characteristic, true) && descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        started = currentGatt.writeDescriptor(descriptor);
                    }
                    break;
            }
        }
        // A request answered at once by its callback has already moved the queue on.
        if (!started) {
            // Each failed start recurses once into the next request, so a run of failing requests
            // is drained in one call; an empty queue then ends the setup run as above.
            operationInProgress = false;
            nextRequest();
        }
    }

    private void operationCompleted() {
        // Called from every completion callback, success or failure, so one failed operation never
        // stalls the queue.
        operationInProgress = false;
        nextRequest();
    }

    private void registerReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 (TIRAMISU) registerReceiver takes an export flag; these actions come
            // from the Bluetooth stack outside the app.
            context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(bluetoothReceiver, filter);
        }
        receiverRegistered = true;
    }

    private void releaseGatt() {
        // Releases everything tied to one client. device, userDisconnected, setupPending and the
        // RSSI flag survive, so reconnect() and the disconnect-or-link-loss decision still work
        // afterwards.
        if (receiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        connected = false;
        operationInProgress = false;
        initInProgress = false;
        requestQueue.clear();
    }

    /**
     * Requests the characteristics the chip type needs at each connection: Dialog tags talk
     * through the command characteristic and their device information, Nordic tags through the
     * battery level and the aux characteristic.
     */
    private void addSetupRequests(BluetoothGatt gatt, Deque<Request> requests) {
        // These requests are appended after the subclass's initRequests, so they run last. Missing
        // characteristics go into the queue as nulls, bypassing enqueue's check, and nextRequest
        // skips them when their turn comes. With any other chip type nothing is added.
        if ("DIALOG".equals(getChipType())) {
            requests.add(Request.newEnableNotificationsRequest(getCommandCharacteristic()));
            BluetoothGattService deviceInfoService = gatt.getService(BleConstants.deviceInfoServiceUuid);
            if (deviceInfoService != null) {
                requests.add(Request.newReadRequest(deviceInfoService.getCharacteristic(BleConstants.modelNumberUuid)));
                requests.add(Request.newReadRequest(deviceInfoService.getCharacteristic(BleConstants.manufacturerNameUuid)));
            }
            requests.add(Request.newReadRequest(getReadCharacteristic()));
        } else if ("NORDIC".equals(getChipType())) {
            BluetoothGattService batteryService = gatt.getService(BleConstants.batteryServiceUuid);
            // Without a battery service both battery requests carry null and are skipped.
            BluetoothGattCharacteristic batteryLevel = batteryService != null ? batteryService.getCharacteristic(BleConstants.batteryLevelUuid) : null;
            requests.add(Request.newEnableNotificationsRequest(batteryLevel));
            requests.add(Request.newEnableNotificationsRequest(getAuxCharacteristic()));
            // The battery read is queued after notifications are on; onCharacteristicRead hands
            // its result on as a value update.
            requests.add(Request.newReadRequest(batteryLevel));
        }
    }

    /**
     * Receives the GATT events of the connection; the subclass finds its characteristics in
     * the is...Supported hooks and clears them in onReset.
     */
    public abstract class BaseGattCallback extends BluetoothGattCallback {

        /**
         * The result must be a non-null deque that accepts additions, because addSetupRequests
         * appends to it before it is copied into the queue.
         */
        protected abstract Deque<Request> initRequests(BluetoothGatt gatt);

        /**
         * onServicesDiscovered ignores the results of this hook and of the write and aux hooks;
         * they are called only so the subclass can find its characteristics.
         */
        protected abstract boolean isDeviceInfoServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isCommandServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isAlertServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isWriteServiceSupported(BluetoothGatt gatt);

        protected abstract boolean isAuxServiceSupported(BluetoothGatt gatt);

        /**
         * Called on every link-down, before releaseGatt, so the subclass can forget its
         * characteristics.
         */
        protected abstract void onReset();

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice remote = gatt.getDevice();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // The client that reports the connection becomes the current one.
                BleManager.this.gatt = gatt;
                connected = true;
                callbacks.onGattConnectionState(gatt, newState);
                callbacks.onDeviceStateChanged(remote, true);
                callbacks.onDeviceConnected(remote);
                // The connection callbacks run first; setup continues in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before releaseGatt clears connected: a drop that follows a failed
                // connection attempt was never connected, so it counts as a disconnect rather than
                // a link loss.
                boolean wasConnected = connected;
                onReset();
                releaseGatt();
                callbacks.onGattConnectionState(gatt, newState);
                callbacks.onDeviceStateChanged(remote, false);
                // Example: disconnect() was called, so userDisconnected is true and the callbacks
                // get onDeviceDisconnected. A drop of a live link the user did not ask for gives
                // onLinklossOccur instead.
                if (userDisconnected || !wasConnected) {
                    callbacks.onDeviceDisconnected(remote, status);
                } else {
                    callbacks.onLinklossOccur(remote, status);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any other state change that carries an error status is reported as a plain
                // error.
                callbacks.onError(remote, "connection state change failed", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callbacks.onError(gatt.getDevice(), "service discovery failed", status);
                return;
            }
            // All five hooks run on every discovery, before the chip type is chosen from two of
            // them.
            isDeviceInfoServiceSupported(gatt);
            boolean commandService = isCommandServiceSupported(gatt);
            boolean alertService = isAlertServiceSupported(gatt);
            isWriteServiceSupported(gatt);
            isAuxServiceSupported(gatt);
            // Dialog tags have the command service; Nordic tags are driven through the alert level.
            if (commandService) {
                // When neither service is found, setChipType is not called and the chip type stays
                // as it was before.
                setChipType("DIALOG");
            } else if (alertService) {
                setChipType("NORDIC");
            }
            Deque<Request> requests = initRequests(gatt);
            addSetupRequests(gatt, requests);
            requestQueue.addAll(requests);
            // Set after the queue has been filled, so even an empty setup queue ends in
            // onDeviceReady through nextRequest.
            initInProgress = true;
            nextRequest();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The battery level read counts as a value of the tag, like its notifications.
                if (BleConstants.batteryLevelUuid.equals(characteristic.getUuid())) {
                    callbacks.onCharacteristicValue(gatt, characteristic);
                } else {
                    callbacks.onCharacteristicRead(gatt, characteristic);
                }
            } else {
                callbacks.onError(gatt.getDevice(), "read failed", status);
            }
            // Always moves the queue on, whether the read succeeded or failed.
            operationCompleted();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks.onCharacteristicWrite(gatt, characteristic);
            } else {
                callbacks.onError(gatt.getDevice(), "write failed", status);
            }
            operationCompleted();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks.onDescriptorRead(gatt, descriptor);
            } else {
                callbacks.onError(gatt.getDevice(), "descriptor read failed", status);
            }
            operationCompleted();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks.onDescriptorWrite(gatt, descriptor);
            } else {
                callbacks.onError(gatt.getDevice(), "descriptor write failed", status);
            }
            operationCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so this does not call operationCompleted.
            callbacks.onCharacteristicValue(gatt, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed RSSI read is dropped without any report; RSSI reads are not queued, so
            // there is no queue to move on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks.onReadRemoteRssi(gatt, rssi);
            }
        }
    }

    /**
     * One GATT operation waiting in the queue.
     */
    public static final class Request {
        private enum Type {
            READ,
            WRITE,
            ENABLE_NOTIFICATIONS
        }

        /**
         * Picks the GATT call nextRequest makes for this request.
         */
        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        /**
         * The value to write, copied when the request is made, since the characteristic is
         * shared with later writes.
         */
        private final byte[] value;
        private final int writeType;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value != null ? value.clone() : null;
            // The write type is captured when the request is made, like the value; a null
            // characteristic gets the default type.
            this.writeType = characteristic != null ? characteristic.getWriteType() : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            return new Request(Type.WRITE, characteristic, value);
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }
    }

    /**
     * Read at the end of the Dialog setup requests.
     */
    public abstract BluetoothGattCharacteristic getReadCharacteristic();

    /**
     * Its notifications are switched on first in the Dialog setup requests.
     */
    public abstract BluetoothGattCharacteristic getCommandCharacteristic();

    /**
     * Its notifications are switched on in the Nordic setup requests.
     */
    public abstract BluetoothGattCharacteristic getAuxCharacteristic();

    /**
     * The characteristic whose write ends the connection setup.
     */
    public abstract BluetoothGattCharacteristic getProductTypeCharacteristic();

    /**
     * Asked for again at every connect(), and the client opened there uses whatever this returns.
     */
    protected abstract BaseGattCallback getGattCallback();

    /**
     * "NORDIC" or "DIALOG", set at service discovery.
     */
    public abstract String getChipType();

    /**
     * Called from onServicesDiscovered with "DIALOG" or "NORDIC"; getChipType must return that
     * same value for addSetupRequests to choose its requests.
     */
    public abstract void setChipType(String chipType);

    public abstract boolean isAutoConnect();

    public abstract void cmdReset();

    public abstract boolean cmdAlarmOn();

    public abstract boolean cmdAlarmOff();

    public abstract boolean cmdSetAlarm(int alertLevel);

    public abstract void readDeviceInfo();

    public abstract boolean cmdSettingsMCU(boolean on, boolean connSetting);

    public abstract boolean cmdLightState(int type);

    public abstract boolean cmdLed();

    public abstract boolean cmdPlaySound(int id);

    public abstract boolean cmdSetAlarmDelay(byte alarmDelayByte);

    public abstract boolean sendOpcode(int opcode);

    public abstract boolean sendVolume(int volume);
}
