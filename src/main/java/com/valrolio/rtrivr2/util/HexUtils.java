package com.valrolio.rtrivr2.util;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Implements frequently used hex utility functions.
 */
public class HexUtils {
    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the hex string representation of a characteristic's value.
     * @param characteristic The characteristic whose value is converted
     * @return the hex string representation of the value
     */
    public static String toHexString(BluetoothGattCharacteristic characteristic) {
        return toHexString(characteristic.getValue());
    }

    /**
     * Returns the hex string representation of a byte array.
     * @param bytes The byte array to be converted
     * @return the hex string representation of the byte array
     */
    public static String toHexString(final byte[] bytes) {
        // Null or empty input gives an empty string, without the prefix.
        if (bytes == null || bytes.length == 0)
            return "";
        final int n = bytes.length;
        // Each byte takes two digits, plus one dash between bytes, so n bytes need 3n-1 chars. For
        // example {0x0A, 0xFF} gives "(0x) 0A-FF".
        char[] c = new char[3*n-1];
        for (int j = 0; j < n; j++) {
            // Masking maps negative bytes to 0..255 so both shifts stay inside the 16-entry table.
            int v = bytes[j] & 0xFF;
            c[3*j] = hexDigits[v >>> 4];
            c[3*j+1] = hexDigits[v & 0xF];
            if (j != n-1)
                c[3*j+2] = '-';
        }
        return "(0x) " + new String(c);
    }
}
