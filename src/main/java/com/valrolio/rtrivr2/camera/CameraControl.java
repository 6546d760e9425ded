/*
 * Declares the contract a camera backend offers to the rest of the app. It covers opening and
 * closing the camera, starting and stopping the preview, and starting, pausing, resuming and
 * stopping capture. It also covers settings such as flash, focus, scene mode, white balance, zoom,
 * bitrate and sizes, plus output naming, file and URI lookup, and state queries such as whether
 * the camera is open, ready, recording or in error. PreviewTarget.setPreviewDisplay receives an
 * instance of it, linking a preview surface to the backend.
 */
package com.valrolio.rtrivr2.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.util.Pair;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;

public interface CameraControl {

	void refreshPreview();

	boolean isOpen();

	boolean isMuted();

	void setMuted(boolean mute);

	String getStatus();

	boolean isVideoMode();

	boolean isFocusLocked();

	boolean isFlashOn();

	void setFlashOn(boolean on);

	Location getLocation();

	void setFlashMode(String value);

	Context getContext();

	void setSceneMode(String mode);

	String getSceneMode();

	boolean isFrontCamera();

	void setMaxDuration(long millis);

	long getMaxDuration();

	void setDuration(long millis);

	boolean isEnabled();

	void setEnabled(boolean enable);

	void applyProfile(CamcorderProfile profile);

	void setProfile(CamcorderProfile profile);

	void setVideoSize(int width, int height);

	void setPreviewSize(int width, int height);

	int getSensorOrientation();

	void switchCamera();

	void resumeCapture();

	void pauseCapture();

	void stopCapture();

	void drawOverlay(Canvas canvas);

	void openCamera();

	void closeCamera();

	void setOutputPath(String path);

	void setFileName(String file);

	void setTitle(String title);

	void saveToUri(int frames, Uri output, String path);

	String getOutputName();

	String getCurrentName();

	String getFlashMode();

	void setFocusMode(int mode);

	String getFocusMode();

	void selectDevice(String device);

	String getCameraId();

	void setBitrate(int bitrate);

	void setWhiteBalance(int balance);

	String getWhiteBalance();

	boolean isReady();

	boolean isPrepared();

	void setPictureSize(int width, int height);

	String getPictureSize();

	boolean isStabilized();

	void resetZoom();

	long getFreeSpace();

	long getRemainingTime();

	String getPath();

	String getDisplayName(boolean format);

	/**
	 * Resolving the output file, the output URI or a new video URI can fail with IOException, so
	 * callers must handle it.
	 */
	File getOutputFile() throws IOException;

	Uri getOutputUri() throws IOException;

	boolean isRecording();

	int getBrightness();

	void refresh();

	void setZoom(float value);

	int getZoomLevel();

	float getZoomRatio();

	void clearState();

	boolean isBusy();

	void setOrientation(int orientation);

	int getRotation();

	String getQuality();

	void setOption(String key, boolean value);

	void lockExposure();

	void reset();

	String getMode();

	Pair<Integer, Integer> getPreviewSize();

	boolean isSaving();

	boolean isError();

	void startPreview();

	void stopPreview();

	String getVersion();

	int getOrientation();

	void notifyListeners();
	
	/**
	 * The raw touch event is passed through as it is, and focusing on it is left to the
	 * implementation.
	 */
	void onTouchFocus(MotionEvent event);

	int getFrameCount();

	String getFormat();

	/**
	 * The photo arrives as a byte array, and the boolean reports the outcome of the save.
	 */
	boolean savePhoto(byte[] data);

	Uri createVideoUri() throws IOException;

	long getTimestamp();

}
