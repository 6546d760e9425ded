package com.valrolio.rtrivr2.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.camera.PreviewView;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.tag.TagStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Runs every main-looper task due within the span, advancing the clock by it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsThePreviewAndTheTagsButtonTakesAPhoto() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ServiceController<BleProfileService> serviceController = Robolectric.buildService(BleProfileService.class).create();
        BleProfileService service = serviceController.get();
        TagStandIn tag = new TagStandIn(app, "C4:7E:01:02:0A:0C", true);
        // Starts the service's scan for a Cube through the local broadcast the add flow uses.
        Intent scan = new Intent("com.shenzhen.android.rtrivr2.addnewdevice_startscan");
        scan.putExtra("com.valrolio.rtrivr2.EXTRA_PRODUTTYPE", "Cube");
        LocalBroadcastManager.getInstance(app).sendBroadcast(scan);
        idle(500);
        tag.advertise();
        // Polls up to 20 times in 500 ms steps, ten seconds of looper time at most.
        for (int i = 0; i < 20 && service.getDeviceState(0) != 4; i++) {
            idle(500);
        }
        assertEquals(4, service.getDeviceState(0));
        service.setSelectedIndex(0);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back and is mounted at 90 degrees, so the screen must turn the preview
        // upright.
        ShadowCamera.addCameraInfo(0, back);

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        idle(100);
        CameraActivity activity = controller.get();
        // The camera is read from private fields by name, so renaming those fields breaks this
        // line.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraPreview"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The 640x480 sensor image, turned upright, keeps 3:4.
        View preview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // The tolerance is 1% of width times 4; for example a width of 411 expects a height near
        // 548.
        assertEquals(preview.getMeasuredWidth() * 4, preview.getMeasuredHeight() * 3, preview.getMeasuredWidth() * 4 / 100);

        // The button press reaches the screen through the service and triggers the shot.
        tag.pressButton();
        idle(100);

        // Only the one new photo is expected in the pictures folder.
        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        // A pause alone is expected to release the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        serviceController.destroy();
        // The preview repaints while its screen is up, and no longer once the screen is gone.
        assertTrue(repaintQueued());
        controller.stop().destroy();
        // Lets any repaint that was queued before destroy run out.
        idle(200);
        assertFalse(repaintQueued());
    }

    /** A repaint of the preview waits in the main thread's queue. */
    private static boolean repaintQueued() {
        // Walks the looper's private message list; a runnable whose class name starts with the
        // preview view's name, including its inner and anonymous classes, counts.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(PreviewView.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
