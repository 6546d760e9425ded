package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;
import com.valrolio.rtrivr2.tag.TagUpdateStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private static final String ADDRESS = "C4:7E:01:02:0A:0B";

    private Application app;
    private BleProfileService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(BleProfileService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.onBind(new Intent(app, BleProfileService.class)));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A Dialog tag with this firmware, added through the service's add-tag scan. */
    private TagStandIn connectedTag(String firmware) {
        TagStandIn tag = new TagStandIn(app, ADDRESS, true);
        tag.setDeviceInfo("B2020", "Dialog Semi", firmware);
        Intent scan = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_startscan");
        scan.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", "Cube");
        LocalBroadcastManager.getInstance(app).sendBroadcast(scan);
        idle(500);
        tag.advertise();
        long t0 = System.currentTimeMillis();
        int n = 0;
        while (service.getDeviceState(0) != 4 && n < 200) { idle(100); n++; }
        System.out.println("connected after " + n * 100 + " ms sim, " + (System.currentTimeMillis() - t0) + " ms real");
        assertEquals(4, service.getDeviceState(0));
        return tag;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.messageView)).getText().toString();
    }

    @Test
    public void olderFirmwareIsUpdatedFromTheImageAfterTheUserAgrees() throws Exception {
        TagStandIn tag = connectedTag("FW10");
        service.renameDevice(0, "Keys");
        System.out.println("name " + service.getDevice(0).getName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        idle(500);

        // The service's periodic offer for slot 0, whose firmware 10 is older than CUBE1_012.img.
        Intent ready = new Intent("com.shenzhen.android.rtrivr2.ready_dfu");
        ready.putExtra("com.shenzhen.android.rtrivr2.extra_ready_dfu", 0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(ready);
        idle(300);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dfu_tip).replace("CUBE", "CUBE"), message(prompt));
        prompt.findViewById(R.id.primaryButton).performClick();
        idle(100);

        TagUpdateStandIn update = new TagUpdateStandIn(app, tag);
        update.advertise();
        idle(5000);

        assertEquals(app.getString(R.string.dfu_timeout), message(ShadowDialog.getLatestDialog()));
        InputStream image = app.getAssets().open("dialog_img/CUBE1_012.img");
        assertArrayEquals(image.readAllBytes(), update.getFirmwareImage());
    }
}
