/*
 * Holds the fixed UUIDs that the app's GATT code looks for on a tag, and the command frames it
 * writes. The frame arrays are public, static and not final. A sender patches the payload and
 * checksum bytes in place before writing, so every sender shares one array and finds whatever
 * values were last stored in it. The delay labels are built once, in the static block, when the
 * class loads.
 */
package com.valrolio.rtrivr2.util;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The tags' GATT services and characteristics, the command frames written to them and the
 * separation-alarm delay labels.
 */
public class BleConstants {

    /**
     * Service advertised by every tag; the scan filters on it.
     */
    public static final ParcelUuid BASE_SERVICE_UUID = ParcelUuid.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    // Standard services and characteristics (Bluetooth SIG numbers)
    public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Together with the next two, these are read from the device information service declared
     * above.
     */
    public static final UUID modelNumberUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerNameUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID immediateAlertUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    public static final UUID linkLossServiceUuid = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    /**
     * Alert Level, in both the Immediate Alert and the Link Loss service.
     */
    public static final UUID alertLevelUuid = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Read from the battery service on the line above.
     */
    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    public static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Vendor services and characteristics
    /**
     * Command service and its notifying characteristic (Dialog tags send their 55 AA frames on
     * it); legacyCommandServiceUuid/legacyCommandCharUuid are the same pair on older tags.
     */
    public static final UUID commandServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * On older tags the same role is played by the legacy pair below, so code looking for the
     * command characteristic may have to try both pairs.
     */
    public static final UUID commandCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID legacyCommandServiceUuid = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID legacyCommandCharUuid = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    /**
     * Write service and the characteristic the command frames and opcodes are written to.
     */
    public static final UUID writeServiceUuid = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    /**
     * Opcodes and frames are written here, and replies come back on the notifying characteristics.
     */
    public static final UUID writeCharUuid = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    /**
     * Second notifying characteristic of the write service.
     */
    public static final UUID writeNotifyCharUuid = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    /**
     * Aux service and characteristic; on Nordic tags its first byte is the firmware version.
     */
    public static final UUID auxServiceUuid = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    public static final UUID auxCharUuid = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");

    /**
     * Command frames: 0x55 0xAA, payload length, two type bytes, the payload, then the checksum
     * that makes bytes 2 through last sum to 0 mod 256. The senders fill in the payload and the
     * checksum before each write.
     */
    public static byte[] resetCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x00, (byte) 0x10, (byte) 0x01, (byte) 0xEF};
    /**
     * Worked check: in alarmCommand, bytes 2 onward are 01 30 01 00 CE, which sum to 0x100, that
     * is 0 mod 256. The length byte 01 matches its single payload byte, 00.
     */
    public static byte[] alarmCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x30, (byte) 0x01, (byte) 0x00, (byte) 0xCE};
    /**
     * This frame has two payload bytes, so its length byte is 02 and its checksum sits at index 7:
     * 02+F0+01+00+00+0D = 0x100.
     */
    public static byte[] settingsCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x02, (byte) 0xF0, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x0D};
    public static byte[] lightCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x40, (byte) 0x01, (byte) 0x01, (byte) 0xBD};
    public static byte[] buzzerCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x50, (byte) 0x01, (byte) 0x05, (byte) 0xA9};
    /**
     * Carries the separation-alarm delay in seconds.
     */
    public static byte[] alarmDelayCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x60, (byte) 0x01, (byte) 0x0C, (byte) 0x92};
    /**
     * Sent as is, so its checksum is part of the constant.
     */
    public static byte[] ledCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x70, (byte) 0x01, (byte) 0x01, (byte) 0x8D};
    /**
     * Any change to a payload byte must also change the last byte, so that bytes 2 onward still
     * sum to 0 mod 256.
     */
    public static byte[] volumeCommand = {(byte) 0x55, (byte) 0xAA, (byte) 0x01, (byte) 0x80, (byte) 0x01, (byte) 0x00, (byte) 0x7E};

    /**
     * Labels of the separation-alarm delay choices; the index is the delay in seconds.
     */
    public static final List<String> alarmDelayLabels = new ArrayList<>();

    static {
        // The bounds are inclusive, giving 61 labels, from "0 s" to "60 s", so a list position
        // equals the delay in seconds.
        for (int seconds = 0; seconds <= 60; seconds++) {
            alarmDelayLabels.add(seconds + " s");
        }
    }

    /**
     * Where the photo chosen for a tag is stored.
     */
    public static String imagePathFor(String mac) {
        // Colons are removed from the MAC, so 11:22:33:44:55:66 becomes 112233445566.png in the
        // myImage folder.
        return "/sdcard/myImage/" + mac.replace(":", "") + ".png";
    }
}
