/*
 * Two extra UUIDs of the firmware-update service, for status and data, which the update screen
 * matches while scanning that service's characteristics.
 */
package com.valrolio.rtrivr2.util;

import java.util.UUID;

/**
 * Characteristics of the firmware-update service that the update screen looks for besides the
 * update library's own.
 */
public class BleUuids {
    public static final UUID STATUS_UUID = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
}
