// Stand-in for the vendor OTA library's ble.ota.core.util.UuidParser: reads the service UUIDs out of a BLE
// advertisement (scan record).
package ble.ota.core.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class UuidParser {
    private static final long BASE_UUID_LSB = 0x800000805f9b34fbL;
    private static final long BASE_UUID_MSB_LOW = 0x0000_1000L;

    private UuidParser() {
    }

    /**
     * The 16-, 32- and 128-bit service UUIDs (complete or partial lists) of an advertisement, in the order they
     * appear. A record that ends early yields the UUIDs read up to there.
     */
    public static List<UUID> parseServiceUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        if (scanRecord == null) {
            return uuids;
        }
        int offset = 0;
        while (offset < scanRecord.length) {
            int length = scanRecord[offset] & 0xff;
            if (length == 0 || offset + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[offset + 1] & 0xff;
            int dataStart = offset + 2;
            int dataEnd = offset + 1 + length;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (int i = dataStart; i + 2 <= dataEnd; i += 2) {
                        uuids.add(fromShort((scanRecord[i] & 0xff) | (scanRecord[i + 1] & 0xff) << 8));
                    }
                    break;
                case 0x04:
                case 0x05:
                    for (int i = dataStart; i + 4 <= dataEnd; i += 4) {
                        long value = (scanRecord[i] & 0xffL) | (scanRecord[i + 1] & 0xffL) << 8
                                | (scanRecord[i + 2] & 0xffL) << 16 | (scanRecord[i + 3] & 0xffL) << 24;
                        uuids.add(fromShort(value));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (int i = dataStart; i + 16 <= dataEnd; i += 16) {
                        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, i, 16).order(ByteOrder.LITTLE_ENDIAN);
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                default:
                    break;
            }
            offset += 1 + length;
        }
        return uuids;
    }

    /** A 16- or 32-bit UUID on the Bluetooth base UUID. */
    private static UUID fromShort(long value) {
        return new UUID(value << 32 | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
    }
}
