/*
 * Runs BleProfileService together with an AppServer for screens that talk to the network. The
 * constructor starts the server, points the rtrivr2.baseUrl property at it, creates the service
 * and registers its binder with Robolectric. register() and waitFor() are static, so PairedTag
 * uses them too. register() goes through the app's ApiClient, so it must only be called after the
 * property points at a running server.
 */
package com.valrolio.rtrivr2.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valrolio.rtrivr2.network.ApiClient;
import com.valrolio.rtrivr2.server.AppServer;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.util.bean.AccountBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's service, bindable by the screens (Robolectric binds a service only when told its binder),
 * talking to the server stand-in. close() stops both.
 */
final class ServiceWithServer {
    final Application app = RuntimeEnvironment.getApplication();
    final AppServer server;
    final BleProfileService service;
    private final ServiceController<BleProfileService> controller;
    /**
     * Field initialisers run before the constructor body, so this holds the property's value from
     * before the constructor changed it, and close() restores exactly that.
     */
    private final String baseUrl = System.getProperty("rtrivr2.baseUrl");

    ServiceWithServer() throws IOException {
        server = AppServer.start();
        System.setProperty("rtrivr2.baseUrl", server.baseUrl());
        // Any ringtone the app asks for plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(BleProfileService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleProfileService.class),
                service.onBind(new Intent(app, BleProfileService.class)));
    }

    /** An account on the server the app is pointed at, made through the app's client. */
    static void register(String email, String password) throws IOException {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        // init() comes before getService(), so the client is built for the base URL currently set.
        // The sign-up must succeed or the test fails right here.
        ApiClient.init();
        assertTrue(ApiClient.getService().signUp(account).execute().isSuccessful());
    }

    void close() {
        // The service is destroyed first, then the property is restored, cleared if it was unset,
        // and last the server is stopped.
        controller.destroy();
        if (baseUrl == null) System.clearProperty("rtrivr2.baseUrl"); else System.setProperty("rtrivr2.baseUrl", baseUrl);
        server.stop();
    }

    /** Runs the main looper until the server's answers have come back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 20 ms sleep plus a 100 ms looper idle, about two seconds of
        // sleeping in all. If the condition is still false afterwards, the final assertTrue fails
        // the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
