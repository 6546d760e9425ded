// Stand-in for Google Play services maps' com.google.android.gms.maps.MapView: a view holding one GoogleMap. It
// draws no tiles, only a plain ground with each visible marker as a dot where the camera puts it; it shows the info window of a marker and the my-location button, pans the camera when dragged,
// and keeps the camera across onSaveInstanceState/onCreate. Its owner forwards the lifecycle calls to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "camera_latitude";
    private static final String KEY_LONGITUDE = "camera_longitude";
    private static final String KEY_ZOOM = "camera_zoom";

    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final FrameLayout infoWindowHolder;
    private final ImageButton myLocationButton;
    private boolean created;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        setWillNotDraw(false);
        setBackgroundColor(0xffdfe8d5);
        markerPaint.setColor(0xffd84315);

        infoWindowHolder = new FrameLayout(context);
        addView(infoWindowHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));

        myLocationButton = new ImageButton(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMyLocationButtonClicked();
            }
        });
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP));
    }

    /** Creates the map, taking the camera back from a bundle that onSaveInstanceState filled. */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            LatLng target = new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                    savedInstanceState.getDouble(KEY_LONGITUDE));
            map.restoreCamera(CameraPosition.fromLatLngZoom(target, savedInstanceState.getFloat(KEY_ZOOM)));
        }
        created = true;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    /** Hands the map to the callback on the main thread, once onCreate has run; the map then reports the camera idle once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas the library's MapView starts,
     * resumes, pauses and stops the map's rendering with them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
        pendingCallbacks.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.onLoaded();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360 * density;
        // Every visible marker is drawn as the same 10 dp dot, ignoring its icon and anchor, on a
        // flat grid rather than the library's Mercator projection; circles are not drawn at all.
        for (Marker marker : map.markers()) {
            if (marker.isVisible()) {
                float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - camera.target.longitude) * pixelsPerDegree);
                float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - camera.target.latitude) * pixelsPerDegree);
                canvas.drawCircle(x, y, 10 * density, markerPaint);
            }
        }
    }

    void setInfoWindow(View window) {
        infoWindowHolder.removeAllViews();
        if (window != null) {
            infoWindowHolder.addView(window);
        }
    }

    void setMyLocationButtonShown(boolean shown) {
        myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackDrag(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        return true;
    }

    /** Pans the camera while a finger drags the map; returns true once a drag is under way. */
    private boolean trackDrag(MotionEvent event) {
        float density = getResources().getDisplayMetrics().density;
        // Only a one-finger drag is handled: unlike the library, tapping a marker shows no info
        // window and there is no pinch or double-tap zoom.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean first = false;
                if (!dragging) {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                        break;
                    }
                    dragging = true;
                    first = true;
                }
                map.onGestureStep(first, (event.getX() - lastX) / density, (event.getY() - lastY) / density);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.onGestureEnd();
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }
}
