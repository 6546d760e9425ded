/*
 * Runs ApiClient against an AppServer started fresh for each test. setUp points the client at it
 * through the rtrivr2.baseUrl system property, builds the client, and signs up one account;
 * tearDown puts the property back and stops the server. The tests check a tag's binding state
 * before and after a link call, and that a Bluetooth name outside ASCII does not stop a request.
 */
package com.valrolio.rtrivr2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's client (ApiClient, its interceptors and ApiService) against the server stand-in. Sign-in with
 * the right and a wrong password goes through the app's screen and service: activity.NetSignInActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can restore or
     * clear the original value.
     */
    private final String baseUrl = System.getProperty("rtrivr2.baseUrl");
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        // init must come after the property is set, so the client picks up this test's server
        // address.
        ApiClient.init();
        // Every test therefore starts with an account already signed up on this server.
        assertTrue(ApiClient.getService().signUp(account("ann@example.com", "secret1")).execute().isSuccessful());
    }

    @After
    public void tearDown() {
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        server.stop();
    }

    @Test
    public void aNewTagIsUnboundUntilItIsLinked() throws Exception {
        // The same query is sent before and after linking, so the change from "unbound" to "bound"
        // comes from the status call alone.
        String query = "api/status/queryBinding?mac=C0:11:22:33:44:55&hardware=Dia_002";
        BoundDevice tag = new BoundDevice();
        tag.setMac("C0:11:22:33:44:55");
        assertEquals("unbound", ApiClient.getService().queryBinding(query, tag).execute().body().getState());

        // The session cookie from signing up goes with the status call (CookieInterceptor, UserAgentInterceptor).
        DeviceInfoBean link = new DeviceInfoBean();
        link.setStatus("link");
        assertTrue(ApiClient.getService()
                .updateDeviceStatus("api/devices/d1/status?LinkCubeWithMac=C0:11:22:33:44:55", link).execute().isSuccessful());
        assertEquals("bound", ApiClient.getService().queryBinding(query, tag).execute().body().getState());
    }

    /** The phone's Bluetooth name goes into the User-Agent header; a name outside ASCII is no bar. */
    @Test
    public void aPhoneNamedOutsideAsciiStillReachesTheServer() throws Exception {
        // OkHttp refuses header values with characters outside ASCII, so a successful sign-up
        // shows that the client converts or drops them before sending.
        BluetoothAdapter.getDefaultAdapter().setName("Téléphone de Zoé");
        assertTrue(ApiClient.getService().signUp(account("zoe@example.com", "secret1")).execute().isSuccessful());
    }

    /**
     * Builds the sign-up body with only the email and password set.
     */
    private static AccountBean account(String email, String password) {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        return account;
    }
}
