// Stand-in for the vendor OTA library's ble.ota.core.util.UuidConstants: the firmware-update (SUOTA) service a
// tag advertises and the characteristics the update goes through.
package ble.ota.core.util;

import java.util.UUID;

public final class UuidConstants {
    /** The update service, 0xFEF5 (the Bluetooth SIG number of the SUOTA service). */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /** Memory device: where the image goes, and the start/end/reboot commands. */
    public static final UUID SETUP_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    /** Pin and image parameters of the memory device. */
    public static final UUID PARAMETER_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    /** Block (patch) length. */
    public static final UUID SIZE_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    /** Block (patch) data. */
    public static final UUID PAYLOAD_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    /** Service status: the tag notifies its progress and errors here. */
    public static final UUID CONTROL_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    private UuidConstants() {
    }
}
