/*
 * Walks the app's start sequence screen by screen. After each activity is set up and its main
 * looper run, the next activity it started is built from that same intent, for at most ten hops.
 * Services the app asked for are created before each screen, so that its bindings succeed. The
 * walk stops early when a screen starts nothing with a component, and the final screen's decor
 * view is drawn into a bitmap at its laid-out size and saved.
 */
package com.valrolio.rtrivr2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a person would: the manifest's application, then the launcher
 * activity, then each activity that the app itself starts, printing every screen with its visible
 * texts, and writes a PNG of the last screen to target/start.png. It plays the system's part: each
 * service that the app starts is created and its binder handed to the screens that bind it, and
 * media files play as if they had a length. It asserts nothing and is not part of the test
 * command (its name does not end in Test): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", application = com.valrolio.rtrivr2.application.MyApplication.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Services started by the application's onCreate must exist before the launcher binds
        // them.
        startServices();
        Activity activity = Robolectric.buildActivity(
                Class.forName("com.valrolio.rtrivr2.activity.StartFlashActivity").asSubclass(Activity.class))
                .setup().get();
        // The ten-hop limit ends the walk if screens keep starting each other.
        for (int step = 0; step < 10; step++) {
            ShadowLooper.idleMainLooper();
            print(activity);
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // An implicit intent, such as a browser view, has no component and ends the walk.
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("  -> starts " + next.getComponent().getClassName() + " " + next.getExtras());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Services started by the previous screen are created before the next one binds.
            startServices();
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // The sizes are kept at least 1 because createBitmap rejects zero, which a view that was
        // never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the stream throws if the target folder does not
        // exist.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("last screen drawn to " + out.getAbsolutePath());
    }

    /** Creates each service the app has asked for and lets bindService reach it. */
    private static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        Intent intent;
        // getNextStartedService takes each request off the queue, so a service started twice is
        // built twice.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // No flags and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            System.out.println("  service " + type.getName() + " started");
            // Later bindings to this component receive the binder this instance returned.
            shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  | " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
