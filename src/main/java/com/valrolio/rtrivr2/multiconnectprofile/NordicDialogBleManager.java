package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.valrolio.rtrivr2.util.BleConstants;

/**
 * Class that manages the connection to the Nordic or Dialog Bluetooth Devices and writes their commands.
 */
public class NordicDialogBleManager extends BleManager<BleCallback> {

    /**
     * Set from the autoConnect argument and returned by isAutoConnect.
     */
    private boolean autoConnect;
    /**
     * These characteristics are filled in by GattCallback during service discovery and reset to
     * null by its onReset; null means not found, and the write helpers then return false.
     */
    BluetoothGattCharacteristic nordicWriteCharacteristic;
    BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic auxCharacteristic = null;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    /**
     * One callback per manager, built with this manager as its owner.
     */
    private final BleManager<BleCallback>.BaseGattCallback gattCallback = new GattCallback(this);
    private String chipType;
    /**
     * 0 means no settings command sent since the last reset; cmdSettingsMCU sets it to 1 (back to
     * 0 if its write fails) and GattCallback.onReset sets it back to 0.
     */
    int settingsStage;
    boolean mcuSettingEnabled;

    /**
     * public constructor for the NordicDialogBleManager
     *
     * @param context         current context of the application
     * @param autoConnect     value returned by isAutoConnect()
     * @param bleDevice       device the bluetooth device
     */
    public NordicDialogBleManager(Context context, boolean autoConnect, BluetoothDevice bleDevice) {
        // chipType starts empty, so the chip-specific commands send nothing until setChipType is
        // called.
        super(context);
        this.autoConnect = autoConnect;
        chipType = "";
        settingsStage = 0;
        mcuSettingEnabled = false;
    }

    @Override
    public BluetoothGattCharacteristic getReadCharacteristic() { return readCharacteristic; }

    @Override
    protected BleManager<BleCallback>.BaseGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public BluetoothGattCharacteristic getCommandCharacteristic() {
        return commandCharacteristic;
    }

    @Override
    public String getChipType() {
        return chipType;
    }

    @Override
    public BluetoothGattCharacteristic getAuxCharacteristic() {
        return auxCharacteristic;
    }

    /**
     * The write characteristic: the setup ends with the first command written to it.
     */
    @Override
    public BluetoothGattCharacteristic getProductTypeCharacteristic() {
        return writeCharacteristic;
    }

    @Override
    public boolean isAutoConnect() {
        return autoConnect;
    }

    @Override
    public void cmdReset() {
        if (!isConnected()) return;
        // only Dialog devices take the reset command
        if (!"NORDIC".equals(chipType) && "DIALOG".equals(chipType)) {
            // The command arrays live in BleConstants and are shared by every manager; the bytes
            // set here stay in them after the call.
            BleConstants.resetCommand[5] = computeChecksum(BleConstants.resetCommand);
            writeToCharacteristic(BleConstants.resetCommand);
        }
    }

    private boolean writeToCharacteristic(byte[] command) {
        // Returns false instead of writing while the write characteristic is undiscovered or has
        // been reset.
        if (writeCharacteristic != null) {
            writeCharacteristic.setWriteType(writeCharacteristic.getWriteType());
            writeCharacteristic.setValue(command);
            return write(writeCharacteristic);
        }
        return false;
    }

    @Override
    public void setChipType(String type) {
        chipType = type;
    }

    /**
     * Unlike cmdReset and cmdSetAlarm, there is no isConnected check here; the write result is
     * returned as is.
     */
    @Override
    public boolean cmdAlarmOn() {
        // Write 02 to the alarm command
        BleConstants.alarmCommand[5] = 2;
        BleConstants.alarmCommand[6] = computeChecksum(BleConstants.alarmCommand);
        return writeToCharacteristic(BleConstants.alarmCommand);
    }

    @Override
    public boolean cmdSetAlarm(int alertLevel) {

        if (!isConnected()) return false;

        if ("NORDIC".equals(chipType)) {
            // for the Nordic chips the value is written as a single unsigned byte
            if (null != nordicWriteCharacteristic) {
                nordicWriteCharacteristic.setWriteType(nordicWriteCharacteristic.getWriteType());
                // FORMAT_UINT8 keeps only the low byte of alertLevel, e.g. 258 is sent as 2.
                nordicWriteCharacteristic.setValue(alertLevel, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return write(nordicWriteCharacteristic);
            }

        } else if ("DIALOG".equals(chipType)) {
            // nothing is written for the Dialog devices
        }

        return false;
    }

    @Override
    public void readDeviceInfo() {
        // Only Dialog chips are read; for other chip types this does nothing.
        if ("DIALOG".equals(chipType)) read(getReadCharacteristic());
    }

    /**
     * Subtracts each byte from index 2 up to the next-to-last as unsigned and stores the low byte
     * in the last slot, so bytes 2 through last sum to 0 mod 256. Bytes 0 and 1 are left out.
     * Example: middle bytes 0x01, 0x02 give 0 - 3, stored as 0xFD.
     */
    private byte computeChecksum(byte[] command) {
        char checkSum = 0;
        // The cast binds before & 0xFF, so a negative byte counts as 128..255, not as a negative
        // value.
        for (int i = 2; i < command.length - 1; ++i) checkSum -= (char) command[i] & 0xFF;
        command[command.length - 1] = (byte) checkSum;
        return command[command.length - 1];
    }

    @Override
    public boolean cmdAlarmOff() {
        // Write 00 to the alarm command
        BleConstants.alarmCommand[5] = 0;
        BleConstants.alarmCommand[6] = computeChecksum(BleConstants.alarmCommand);
        return writeToCharacteristic(BleConstants.alarmCommand);
    }

    /**
     * Once settings have been sent, a repeat with the same on value is dropped even if connSetting
     * differs. A write that fails leaves them unsent, so the repeat goes out.
     */
    @Override
    public boolean cmdSettingsMCU(boolean on, boolean connSetting) {
        // ignore a repeated settings command once settings have been sent
        if (on == mcuSettingEnabled && settingsStage != 0) return false;
        // register settings state immediately
        mcuSettingEnabled = on;
        settingsStage = 1;
        // Layout: byte 5 is the on flag, byte 6 is the connection flag, and byte 7 is the
        // checksum.
        BleConstants.settingsCommand[5] = (byte) (on ? 1 : 0);
        BleConstants.settingsCommand[6] = (byte) (connSetting ? 1 : 0);
        BleConstants.settingsCommand[7] = computeChecksum(BleConstants.settingsCommand);
        boolean written = writeToCharacteristic(BleConstants.settingsCommand);
        if (written) {
            String message = "cmdSettingsMCU true: " + on + " " + connSetting;
        } else {
            String message = "cmdSettingsMCU false: " + on + " " + connSetting;
            settingsStage = 0;
        }
        return written;
    }

    @Override
    public boolean cmdLightState(int type) {
        // Any type other than 2 or 3 sends 1.
        switch (type) {
            case 2:
                BleConstants.lightCommand[5] = 2;
                break;
            case 3:
                BleConstants.lightCommand[5] = 3;
                break;
            default:
                BleConstants.lightCommand[5] = 1;
                break;
        }
        BleConstants.lightCommand[6] = computeChecksum(BleConstants.lightCommand);
        return writeToCharacteristic(BleConstants.lightCommand);
    }

    @Override
    public boolean cmdLed() {
        // Sent unchanged, with no checksum computed here.
        return writeToCharacteristic(BleConstants.ledCommand);
    }

    @Override
    public boolean cmdPlaySound(int id) {
        // Write the buzzer id to the buzzer command to play a sound
        switch (id) {
            // For any id outside 1 to 9, byte 5 keeps the value from the previous call, and the
            // command is still sent.
            case 1:
            case 2:
            case 3:
            case 4:
                BleConstants.buzzerCommand[5] = (byte) id;
                break;
            case 5:
                BleConstants.buzzerCommand[5] = 5;
                break;
            case 6:
                BleConstants.buzzerCommand[5] = 6;
                break;
            case 7:
                BleConstants.buzzerCommand[5] = 7;
                break;
            case 8:
                BleConstants.buzzerCommand[5] = 8;
                break;
            case 9:
                BleConstants.buzzerCommand[5] = 9;
                break;
        }
        BleConstants.buzzerCommand[6] = computeChecksum(BleConstants.buzzerCommand);
        return writeToCharacteristic(BleConstants.buzzerCommand);
    }

    /**
     * A single opcode byte, with no frame around it.
     */
    @Override
    public boolean sendOpcode(int opcode) {
        return writeToCharacteristic(new byte[]{(byte) opcode});
    }

    @Override
    public boolean sendVolume(int volume) {
        BleConstants.volumeCommand[5] = (byte) volume;
        BleConstants.volumeCommand[6] = computeChecksum(BleConstants.volumeCommand);
        return writeToCharacteristic(BleConstants.volumeCommand);
    }

    @Override
    public boolean cmdSetAlarmDelay(byte alarmDelayByte) {
        // The delay byte is stored unchanged, with the checksum following at index 6.
        BleConstants.alarmDelayCommand[5] = alarmDelayByte;
        BleConstants.alarmDelayCommand[6] = computeChecksum(BleConstants.alarmDelayCommand); // computes the checksum
        boolean written = writeToCharacteristic(BleConstants.alarmDelayCommand);
        if (written) {
            String message = "cmdSetAlarmDelay5s true: " + BleConstants.alarmDelayCommand[5];
        } else {
            String message = "cmdSetAlarmDelay5s false: " + BleConstants.alarmDelayCommand[5];
        }
        return written;
    }
}
