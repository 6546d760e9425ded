/*
 * Shows a live camera preview and, while the screen is in front, switches the tags into camera
 * mode and takes a picture each time the shutter broadcast arrives. onCreate builds one
 * CameraPreview and gives it to the PreviewView that fills the container. onResume opens the
 * camera, starts listening for the shutter action and turns camera mode on. onPause undoes these
 * steps in reverse order.
 */
package com.valrolio.rtrivr2.Camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.BaseActivity;
import com.valrolio.rtrivr2.camera.CameraPreview;
import com.valrolio.rtrivr2.camera.PreviewView;

/**
 * The camera opened from the map screen: it shows the camera preview and, while it is in front,
 * puts the tags in camera mode, so that a press on a tag's button takes a photo (the service then
 * sends "photomsg" instead of ringing the phone).
 */
public class CameraActivity extends BaseActivity {

    /**
     * Built in onCreate and shared by the preview view, the shutter receiver and the lifecycle
     * methods; it holds an open camera only between onResume and onPause.
     */
    private CameraPreview cameraPreview;

    private final BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; takePicture returns at once when the camera is closed, so a
            // late shutter does nothing.
            cameraPreview.takePicture();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        cameraPreview = new CameraPreview();
        FrameLayout container = findViewById(R.id.camera_preview);
        container.addView(new PreviewView(this, savedInstanceState, cameraPreview), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened before the receiver is registered, so every shutter the receiver
        // gets finds an open camera.
        cameraPreview.open();
        // The service sends the shutter with sendBroadcast, so the receiver is a global one.
        IntentFilter filter = new IntentFilter("com.shenzhen.android.rtrivr2.photomsg");
        // The registerReceiver form with an export flag exists from Android 13 (TIRAMISU); older
        // versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(photoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(photoReceiver, filter);
        }
        sendCameraMode(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Camera mode goes off first, so the tags stop asking for photos before the receiver is
        // removed and the camera is released.
        sendCameraMode(false);
        unregisterReceiver(photoReceiver);
        cameraPreview.close();
    }

    private void sendCameraMode(boolean on) {
        // A local broadcast, seen only inside this process; its boolean extra carries on or off.
        Intent intent = new Intent("BRAODCAST_CAMERA");
        intent.putExtra("com.shenzhen.android.rtrivr2.Camera", on);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
