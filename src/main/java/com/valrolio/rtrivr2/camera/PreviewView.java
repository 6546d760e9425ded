package com.valrolio.rtrivr2.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class PreviewView extends View

{
	private CameraPreview controller = null;
	private int[] previewSize = new int[2];
	
	public PreviewView(Context context, Bundle savedInstanceState, CameraPreview controller)  {
		super(context);
		this.controller = controller; 
		// The Handler binds to the looper of the constructing thread, so this view must be created
		// on a thread that has one.
		final Handler handler = new Handler();
		// repaint every 100 ms
		final Runnable repaint = new Runnable() {
			public void run() {
				invalidate();
				handler.postDelayed(this, 100);
			}
		};
		// The first run is synchronous. Each run then reposts itself while the view is in a
		// window: leaving it removes the run, and coming back starts it again.
		repaint.run();
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
				handler.removeCallbacks(repaint);
				repaint.run();
			}

			public void onViewDetachedFromWindow(View v) {
				handler.removeCallbacks(repaint);
			}
		});
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		this.controller.draw(canvas);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // computeMeasureSpec fills previewSize; both entries are passed on as measure specs, not
        // pixel sizes.
        controller.computeMeasureSpec(this.previewSize, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(previewSize[0], previewSize[1]);
    }
}
