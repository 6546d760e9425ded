package com.valrolio.rtrivr2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.util.bean.AccountBean;
import com.valrolio.rtrivr2.util.bean.BoundDevice;
import com.valrolio.rtrivr2.util.bean.DeviceConfig;
import com.valrolio.rtrivr2.util.bean.DeviceInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/**
 * The app's client (ApiClient, its interceptors and ApiService) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        ApiClient.init();
        assertTrue(ApiClient.getService().uploadReport(account("ann@example.com", "secret1")).execute().isSuccessful());
    }

    @After
    public void tearDown() {
        System.clearProperty("rtrivr2.baseUrl");
        server.stop();
    }

    @Test
    public void signInAcceptsTheRightPasswordOnly() throws Exception {
        Response<DeviceConfig> right = ApiClient.getService()
                .signIn("api/auth/signin?signinEmail=ann@example.com", account("ann@example.com", "secret1")).execute();
        assertTrue(right.isSuccessful());
        assertEquals("ann@example.com", right.body().getEmail());

        Response<DeviceConfig> wrong = ApiClient.getService()
                .signIn("api/auth/signin?signinEmail=ann@example.com", account("ann@example.com", "secret2")).execute();
        assertFalse(wrong.isSuccessful());
        assertTrue(wrong.errorBody().string().contains("Invalid username or password"));
    }

    @Test
    public void aNewTagIsUnboundUntilItIsLinked() throws Exception {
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

    private static AccountBean account(String email, String password) {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        return account;
    }
}
