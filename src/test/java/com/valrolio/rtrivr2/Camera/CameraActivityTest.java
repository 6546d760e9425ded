package com.valrolio.rtrivr2.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraActivityTest {

    @Test
    public void showsThePreviewPutsTheTagsInCameraModeAndTakesAPhotoOnTheShutter() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Context context = RuntimeEnvironment.getApplication();
        final List<Boolean> cameraModes = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                cameraModes.add(intent.getBooleanExtra("com.shenzhen.android.rtrivr2.Camera", false));
            }
        }, new IntentFilter("BRAODCAST_CAMERA"));

        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraPreview"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The 640x480 sensor image, turned upright, fills the screen's width at 3:4.
        View preview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        assertEquals(preview.getMeasuredWidth() * 4, preview.getMeasuredHeight() * 3, preview.getMeasuredWidth() * 4 / 100);

        context.sendBroadcast(new Intent("com.shenzhen.android.rtrivr2.photomsg"));
        shadowOf(activity.getMainLooper()).idle();

        File[] photos = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        assertTrue(shadowOf(camera).isPreviewing());

        controller.pause();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(2, cameraModes.size());
        assertTrue(cameraModes.get(0));
        assertFalse(cameraModes.get(1));
    }
}
