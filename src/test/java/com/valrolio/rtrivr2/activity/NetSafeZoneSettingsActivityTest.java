/*
 * Robolectric tests of the safe-zone settings screen for one PairedTag. The zone's Wi-Fi networks
 * are kept as a string list under the tag's MAC plus SafeZoneWifi, and the screen adds the current
 * network, lists it and removes it. joinWifi sets the shadow Wi-Fi state that each test needs.
 * Other tests cover Wi-Fi that is enabled but not connected, an adapter given the same list twice,
 * and the refusal of an empty or already listed SSID.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.adapters.DeviceListAdapter;
import com.valrolio.rtrivr2.util.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetSafeZoneSettingsActivityTest {

    private PairedTag paired;

    /**
     * Preference key for this tag's safe-zone networks; the tests read and seed it directly with
     * PrefsHelper.
     */
    private static final String KEY = PairedTag.MAC + "SafeZoneWifi";

    /**
     * A null ssid turns Wi-Fi off and sets no connection info; any other value turns Wi-Fi on and
     * reports a connection to that ssid.
     */
    private static void joinWifi(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(ssid != null);
        if (ssid != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            // The SSID is set without quotes here, while the stored and listed value below carries
            // double quotes, the form in which WifiInfo reports a UTF-8 SSID.
            shadowOf(info).setSSID(ssid);
            shadowOf(wifi).setConnectionInfo(info);
        }
    }

    @After
    public void close() {
        paired.close();
    }

    @Test
    public void currentWifiIsAddedListedAndRemovedAndTheServiceIsTold() throws InterruptedException {
        paired = new PairedTag();
        joinWifi(paired.app, "Home");
        ActivityController<NetSafeZoneSettingsActivity> controller = Robolectric.buildActivity(
                NetSafeZoneSettingsActivity.class, paired.intent(NetSafeZoneSettingsActivity.class)).setup();
        NetSafeZoneSettingsActivity screen = controller.get();
        PairedTag.idle();

        // The zone is switched on before the add, after which the current network Home is saved
        // and shown as the only list row.
        screen.findViewById(R.id.toggle_safezone).performClick();
        screen.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(Collections.singletonList("\"Home\""), PrefsHelper.loadStringList(screen, KEY));
        ListView list = screen.findViewById(R.id.safezone_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("\"Home\"", list.getAdapter().getItem(0));
        // Told of the change, the service takes the tag's slot out of use (requeueDevice) to apply it.
        paired.device().setCameraOrDfuMode(true);
        // The flag is set just before the pause, so its being cleared after idling can only come
        // from the service acting on the change the screen reports when it pauses.
        controller.pause();
        PairedTag.idle();
        assertFalse(paired.device().isCameraOrDfuMode());

        controller.resume();
        PairedTag.idle();
        // The row's settings button removes the entry from both the list and the preferences; the
        // second pause checks that the removal is reported in the same way.
        list.getChildAt(0).findViewById(R.id.button_settings).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(Collections.emptyList(), PrefsHelper.loadStringList(screen, KEY));
        paired.device().setCameraOrDfuMode(true);
        controller.pause();
        PairedTag.idle();
        assertFalse(paired.device().isCameraOrDfuMode());
    }

    @Test
    public void wifiOnButNotConnectedOffersNoNetwork() throws InterruptedException {
        paired = new PairedTag();
        // The zone is switched on through preferences, and Wi-Fi is enabled with no connection
        // info, so the screen shows an empty network label and the add button stores nothing.
        paired.app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean(PairedTag.MAC + "SafeZoneState", true).commit();
        ((WifiManager) paired.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetSafeZoneSettingsActivity screen = Robolectric.buildActivity(NetSafeZoneSettingsActivity.class,
                paired.intent(NetSafeZoneSettingsActivity.class)).setup().get();
        PairedTag.idle();

        assertEquals("", ((TextView) screen.findViewById(R.id.safe_zone_wifi_info)).getText().toString());
        screen.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(Collections.emptyList(), PrefsHelper.loadStringList(screen, KEY));
    }

    @Test
    public void theListGivenAgainKeepsItsEntries() throws InterruptedException {
        paired = new PairedTag();
        NetSafeZoneSettingsActivity screen = Robolectric.buildActivity(NetSafeZoneSettingsActivity.class,
                paired.intent(NetSafeZoneSettingsActivity.class)).setup().get();
        DeviceListAdapter adapter = (DeviceListAdapter) ((ListView) screen.findViewById(R.id.safezone_list)).getAdapter();
        List<String> ssids = new ArrayList<>(Arrays.asList("\"Home\"", "\"Office\""));
        // Handing the adapter the very list it already holds must keep both entries, so the count
        // stays 2.
        adapter.setItems(ssids);
        adapter.setItems(ssids);
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void anEmptyOrListedSsidIsRefused() throws InterruptedException {
        paired = new PairedTag();
        // Home is already listed and the zone is on; with Wi-Fi off there is no current SSID, so
        // add must leave the list unchanged.
        PrefsHelper.saveStringList(paired.app, KEY, Arrays.asList("\"Home\""));
        paired.app.getSharedPreferences("szeureka_bleinstall", 0).edit().putBoolean(PairedTag.MAC + "SafeZoneState", true).commit();
        joinWifi(paired.app, null);
        NetSafeZoneSettingsActivity screen = Robolectric.buildActivity(NetSafeZoneSettingsActivity.class,
                paired.intent(NetSafeZoneSettingsActivity.class)).setup().get();

        screen.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(Collections.singletonList("\"Home\""), PrefsHelper.loadStringList(screen, KEY));

        // After joining Home, onResume is called directly so the screen picks up the current
        // network; adding it again must still leave a single entry.
        joinWifi(paired.app, "Home");
        screen.onResume();
        screen.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(Collections.singletonList("\"Home\""), PrefsHelper.loadStringList(screen, KEY));
    }
}
