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
	
	public PreviewView(Context c, Bundle savedInstanceState, CameraPreview controller)  {
		super(c);
		this.controller = controller; 
		// The Handler binds to the looper of the constructing thread, so this view must be created
		// on a thread that has one.
		final Handler h = new Handler();
		// repaint every 100 ms
		final Runnable run = new Runnable() {
			public void run() {
				invalidate();
				h.postDelayed(this, 100);
			}
		};
		// The first run is synchronous. Each run then reposts itself while the view is in a
		// window: leaving it removes the run, and coming back starts it again.
		run.run();
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
				h.removeCallbacks(run);
				run.run();
			}

			public void onViewDetachedFromWindow(View v) {
				h.removeCallbacks(run);
			}
		});
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		this.controller.draw(canvas);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String msg = "widthSpec: " + widthMeasureSpec + " heightSpec: " + heightMeasureSpec;
        // computeMeasureSpec fills previewSize; both entries are passed on as measure specs, not
        // pixel sizes.
        controller.computeMeasureSpec(this.previewSize, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(previewSize[0], previewSize[1]);
    }
}
