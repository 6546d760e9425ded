/*
 * Drives the old Camera API for one camera and draws its preview in software. open() picks a
 * camera, reads the preview size and registers this object as the preview callback. Each NV21
 * frame is converted pixel by pixel into one reused ARGB bitmap that draw() scales and rotates
 * onto the view's canvas. computeMeasureSpec sizes the view from the same frame size and sensor
 * orientation. takePicture writes a JPEG into the public pictures folder and then restarts the
 * preview.
 */
package com.valrolio.rtrivr2.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The back camera's preview as PreviewView draws it: every preview frame (NV21) is kept as a
 * bitmap, draw() puts the last one on the view's canvas, turned as the sensor is mounted, and
 * computeMeasureSpec() gives the view the preview's proportions. takePicture() saves a photo in
 * the pictures folder.
 */
public class CameraPreview implements Camera.PreviewCallback {

    private Camera camera;
    /**
     * Degrees the image must be turned to stand upright, copied from the chosen camera's
     * CameraInfo.
     */
    private int sensorOrientation;
    private int frameWidth;
    private int frameHeight;
    /**
     * Scratch buffer of one ARGB value per pixel, allocated with frame and refilled on every
     * frame.
     */
    private int[] pixels;
    /**
     * Null until the first full frame, so draw() shows only black until then.
     */
    private Bitmap frame;
    /**
     * Bitmap filtering smooths the scaling from the frame size to the view size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Opens the first back-facing camera (or the first camera) and starts its preview.
     */
    public void open() {
        // Camera 0 is the fallback when no camera faces back.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Example: camera 0 faces front and camera 1 faces back; i=0 picks 0, i=1 picks 1 and
            // then breaks. With only a front camera, camera 0 stays.
            if (i == 0 || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                sensorOrientation = info.orientation;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        camera = Camera.open(id);
        // The frame size is read once here, and the buffer size and data-length check below depend
        // on it.
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void close() {
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame arrives during
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Takes a photo; the JPEG goes to the pictures folder and the preview starts again.
     */
    public void takePicture() {
        if (camera == null) {
            return;
        }
        // The picture callback runs after the shot; the preview has stopped by then, which is why
        // it is started again below.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                savePhoto(data);
                // The camera may have been closed while the photo was being taken; in that case
                // the preview is not restarted.
                if (camera != null) {
                    camera.setPreviewCallback(CameraPreview.this);
                    camera.startPreview();
                }
            }
        });
    }

    public boolean savePhoto(byte[] data) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        // The name carries milliseconds, so two shots in the same second still get different
        // files.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(folder, name);
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (IOException e) {
            // Returns false on any I/O failure; takePicture ignores the result.
            return false;
        }
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        // An NV21 frame takes width*height*3/2 bytes; for 640x480 that is 460800, and shorter data
        // is skipped.
        if (data == null || data.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        if (frame == null) {
            // The bitmap is allocated once with the size read in open() and reused for every later
            // frame.
            pixels = new int[frameWidth * frameHeight];
            frame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        }
        // NV21: the Y plane, then V and U interleaved for each 2x2 block.
        int uvStart = frameWidth * frameHeight;
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                int luma = data[y * frameWidth + x] & 0xff;
                // One V,U pair covers a 2x2 block: for x=5, y=3 it sits at uvStart + 1*frameWidth
                // + 4, with V first and U after it.
                int uv = uvStart + (y >> 1) * frameWidth + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // The usual YUV to RGB factors; clamp keeps each channel within 0..255.
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                pixels[y * frameWidth + x] = Color.rgb(r, g, b);
            }
        }
        frame.setPixels(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
    }

    public void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        canvas.save();
        // Rotates around the view's centre by the sensor angle, so the drawn frame stands upright.
        canvas.rotate(sensorOrientation, width / 2f, height / 2f);
        Rect target;
        if (sensorOrientation % 180 != 0) {
            // Turned a quarter: the frame's width runs along the view's height.
            target = new Rect((width - height) / 2, (height - width) / 2, (width + height) / 2, (height + width) / 2);
        } else {
            target = new Rect(0, 0, width, height);
        }
        canvas.drawBitmap(frame, null, target, paint);
        canvas.restore();
    }

    /**
     * The largest size within the given specs that has the proportions of the turned preview,
     * as exact measure specs in outSize[0] (width) and outSize[1] (height).
     */
    public void computeMeasureSpec(int[] outSize, int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // With a quarter turn the preview's width and height trade places: 640x480 frames give a
        // 480x640 preview.
        int previewWidth = sensorOrientation % 180 != 0 ? frameHeight : frameWidth;
        int previewHeight = sensorOrientation % 180 != 0 ? frameWidth : frameHeight;
        int width = maxWidth;
        int height = maxHeight;
        // Before open() has set a frame size, the specs' full sizes are used unchanged.
        if (previewWidth > 0 && previewHeight > 0) {
            // The cross products compare the aspect ratios without division, and long keeps them
            // from overflowing. With 1080x1920 allowed and a 480x640 preview, 691200 is not
            // greater than 921600, so the height becomes 1080*640/480 = 1440.
            if ((long) maxWidth * previewHeight > (long) maxHeight * previewWidth) {
                width = maxHeight * previewWidth / previewHeight;
            } else {
                height = maxWidth * previewHeight / previewWidth;
            }
        }
        outSize[0] = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        outSize[1] = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
