/*
 * Connects NordicDialogBleManager to TagStandIn devices under Robolectric. Each test checks
 * battery reads, button presses, alarm and sound commands, settings sent before and after
 * connecting, and link loss. It reads both the recorded BleCallback calls and the tag's own state.
 * connect() is the shared path: it wires the recording callback, connects, and idles the main
 * looper so the connection sequence has run before the test looks.
 */
package com.valrolio.rtrivr2.multiconnectprofile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.util.BleConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tag connected through the manager the service creates, with a BleCallback in the service's
 * place that writes down each call ("method" or "method uuid value").
 */
@RunWith(RobolectricTestRunner.class)
public class NordicDialogBleManagerTest {

    /**
     * Kept as a string so it can be matched inside the recorded call text.
     */
    private static final String BATTERY = BleConstants.batteryLevelUuid.toString();

    private Context context;
    /**
     * One entry per callback invocation, in order; tests clear it after connecting to see only
     * what follows.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy handles every BleCallback method the same way. The handler returns null,
     * which suits void methods; a method returning a primitive would get a NullPointerException
     * from the proxy.
     */
    private final BleCallback service = (BleCallback) Proxy.newProxyInstance(BleCallback.class.getClassLoader(),
            new Class<?>[]{BleCallback.class}, (proxy, method, args) -> {
                StringBuilder call = new StringBuilder(method.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    if (arg instanceof BluetoothGattCharacteristic) {
                        BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) arg;
                        // Only the value's first byte is written, unsigned, so a byte 0x80 reads
                        // 128 rather than -128. Arguments other than characteristics and Integers
                        // are left out of the text.
                        call.append(' ').append(c.getUuid()).append(' ').append(c.getValue()[0] & 0xFF);
                    } else if (arg instanceof Integer) {
                        call.append(' ').append(arg);
                    }
                }
                calls.add(call.toString());
                return null;
            });

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private NordicDialogBleManager connect(TagStandIn tag) {
        NordicDialogBleManager manager = new NordicDialogBleManager(context, false, tag.getDevice());
        manager.setGattCallbacks(service);
        // connect must return true; idling the main looper then lets whatever the connection
        // posted to it run.
        assertTrue(manager.connect(tag.getDevice()));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void connectingReadsTheBatteryIntoTheCallback() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:0B", false);
        // Set before connecting, so the battery read during setup is what reports 57.
        tag.setBattery(57);

        NordicDialogBleManager manager = connect(tag);

        assertTrue(manager.isConnected());
        // The third TagStandIn argument picks the chip type: false here gives "NORDIC", and true
        // in alarmOnFrameReachesTheTag gives "DIALOG".
        assertEquals("NORDIC", manager.getChipType());
        assertTrue(calls.toString(), calls.contains("onCharacteristicValue " + BATTERY + " 57"));
        assertTrue(calls.contains("onDeviceReady"));
    }

    @Test
    public void buttonPressReachesTheBatteryValueCallback() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:0C", false);
        connect(tag);
        calls.clear();

        tag.pressButton();

        // 128 on the battery level is the press the service's find-phone branch acts on.
        assertEquals("[onCharacteristicValue " + BATTERY + " 128]", calls.toString());
    }

    @Test
    public void alarmOnFrameReachesTheTag() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:0D", true);
        NordicDialogBleManager manager = connect(tag);
        assertEquals("DIALOG", manager.getChipType());

        // Both the true return and the tag's own alarm flag are checked, so a write that returns
        // true but never reaches the tag still fails.
        assertTrue(manager.cmdAlarmOn());

        assertTrue(tag.isAlarmOn());
    }

    @Test
    public void eachSoundAskedForIsTheOneSent() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:10", true);
        NordicDialogBleManager manager = connect(tag);

        assertTrue(manager.cmdPlaySound(7));
        assertTrue(manager.cmdPlaySound(2));

        // Two sounds back to back: the tag must end on 2, the last one asked for, so the second
        // write is neither dropped nor overtaken by the first.
        assertEquals(2, tag.getRingtone());
    }

    @Test
    public void settingsRefusedBeforeTheLinkIsUpAreSentOnceItIs() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:11", true);
        NordicDialogBleManager manager = new NordicDialogBleManager(context, false, tag.getDevice());
        manager.setGattCallbacks(service);
        // Before connect the command returns false; the test repeats it after connecting, so
        // nothing relies on the refused call being held back and sent later.
        assertFalse(manager.cmdSettingsMCU(true, false));
        assertTrue(manager.connect(tag.getDevice()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.cmdSettingsMCU(true, false));
        // cmdSettingsMCU(true, false) leaves the tag with its disconnect alert on.
        assertTrue(tag.isDisconnectAlertOn());
    }

    @Test
    public void tagOutOfRangeIsALinkLossNotADisconnect() {
        TagStandIn tag = new TagStandIn(context, "C4:7E:01:02:0A:0E", false);
        NordicDialogBleManager manager = connect(tag);
        calls.clear();

        // The tag drops the link with STATUS_CONNECTION_TIMEOUT. The manager must report that
        // status through onLinklossOccur and must not also call onDeviceDisconnected.
        tag.goOutOfRange();

        assertFalse(manager.isConnected());
        assertTrue(calls.toString(), calls.contains("onLinklossOccur " + TagStandIn.STATUS_CONNECTION_TIMEOUT));
        assertFalse(calls.toString(), calls.toString().contains("onDeviceDisconnected"));
    }
}
