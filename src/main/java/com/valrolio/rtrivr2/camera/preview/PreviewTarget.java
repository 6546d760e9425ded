/*
 * A surface that shows the camera preview: it is given a CameraControl, a MediaRecorder and a
 * transform Matrix, and it exposes its View.
 */
package com.valrolio.rtrivr2.camera.preview;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

import com.valrolio.rtrivr2.camera.CameraControl;

public interface PreviewTarget {
	
	void setPreviewDisplay(CameraControl control);

	void setVideoRecorder(MediaRecorder recorder);

	View getView();

	void setTransform(Matrix matrix);
}
