package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.LoginRequest;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CubeAlexaCateoryActivityTest {

    private final String baseUrl = System.getProperty("rtrivr2.baseUrl");
    private AppServer server;
    private PairedTag paired;
    private ActivityController<CubeAlexaCateoryActivity> controller;

    @After
    public void close() {
        controller.close();
        paired.close();
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        server.stop();
    }

    private static void post(String command, LoginRequest profile) {
        BleDevice event = new BleDevice("");
        event.setAddress(command);
        event.setProfile(profile);
        EventBus.getDefault().post(event);
    }

    @Test
    public void aPickedCategoryGoesToTheServerAndItsAnswerIsReturned() throws Exception {
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        paired = new PairedTag();
        // The tag is bound to the account on the server; the service signs in and fetches the account's tags.
        AccountBean ann = new AccountBean();
        ann.setEmail("ann@example.com");
        ann.setPassword("secret1");
        ApiClient.init();
        assertTrue(ApiClient.getService().uploadReport(ann).execute().isSuccessful());
        DeviceInfoBean link = new DeviceInfoBean();
        link.setStatus("link");
        assertTrue(ApiClient.getService().updateDeviceStatus("api/devices/d1/status?LinkCubeWithMac=" + PairedTag.MAC, link)
                .execute().isSuccessful());
        post("request login", new LoginRequest("ann@example.com", "secret1"));
        ServiceWithServer.waitFor(() -> "ann@example.com".equals(AppPrefs.getEmail(paired.app)));
        EventBus.getDefault().removeStickyEvent(BleDevice.class);
        post("request get devices list", null);
        ServiceWithServer.waitFor(() -> EventBus.getDefault().getStickyEvent(BleDevice.class) != null
                && "get devices list result".equals(EventBus.getDefault().getStickyEvent(BleDevice.class).getAddress()));

        String keys = paired.app.getString(2131689607);
        controller = Robolectric.buildActivity(CubeAlexaCateoryActivity.class, new Intent()
                .putExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_MAC_ADDRESS", PairedTag.MAC).putExtra("AlexaCategory", keys)).setup();
        CubeAlexaCateoryActivity activity = controller.get();
        PairedTag.idle();
        ListView list = activity.findViewById(R.id.zListView);
        list.getChildAt(2).findViewById(R.id.choice_container).performClick();

        String bags = paired.app.getString(2131689589);
        ServiceWithServer.waitFor(() -> server.device(PairedTag.MAC).has("category"));
        assertEquals(bags, server.device(PairedTag.MAC).get("category").getAsString());
        // The server's answer reaches the screen on the main thread (its toast tells of it).
        ServiceWithServer.waitFor(() -> paired.app.getString(2131689537).equals(ShadowToast.getTextOfLatestToast()));
        activity.onBackPressed();
        assertEquals(bags, shadowOf(activity).getResultIntent().getStringExtra("AlexaCategory"));
    }
}
