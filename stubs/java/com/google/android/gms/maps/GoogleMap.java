// Stand-in for Google Play services maps' com.google.android.gms.maps.GoogleMap. No tiles are drawn: the map
// keeps the markers, circles and camera it is given, shows info windows and the my-location button in its
// MapView, and calls the app's listeners back on the main thread as the library does (the camera idle once
// when the map has loaded, then after each move).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** Builds the view of a marker's info window. */
    public interface InfoWindowAdapter {
        /** The whole window, or null for the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        /** True when the listener has handled the click; false lets the camera move to the user's location. */
        boolean onMyLocationButtonClick();
    }

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private boolean loaded;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowOf(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                view.setInfoWindow(null);
            }
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    /** Removes every marker and circle, and the info window. */
    public void clear() {
        markers.clear();
        circles.clear();
        infoWindowMarker = null;
        view.setInfoWindow(null);
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    List<Marker> markers() {
        return markers;
    }

    /**
     * Circles are only kept in a list and the view is not invalidated; the stub's MapView draws
     * markers only, whereas the library draws the circle on the map.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Unlike the library, which moves the camera gradually, this jumps straight to the new
     * position and reports it exactly as moveCamera does.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.applyTo(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Shows the user's location layer; needs a location permission, as in the library. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Context context = view.getContext();
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        // Enabling only toggles the my-location button; unlike the library, no location dot is
        // drawn and no location updates start.
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.myLocationButtonClickListener = listener;
    }

    void updateMyLocationButton() {
        view.setMyLocationButtonShown(myLocationEnabled && uiSettings.myLocationButtonEnabled);
    }

    /** The my-location button: the app's listener first, then the camera goes to the last known location. */
    void onMyLocationButtonClicked() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location location = lastKnownLocation();
        if (location != null) {
            // The camera jumps to the newest last-known fix among the enabled providers, keeping
            // the zoom, instead of animating there as the library does; with no fix it stays put.
            moveTo(CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    /** A drag on the map view: the first step reports a gesture, each step pans the camera. */
    void onGestureStep(boolean first, float dxDp, float dyDp) {
        if (first) {
            reportMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
        // At zoom z the world is 256 * 2^z dp wide.
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2.0, camera.zoom));
        LatLng target = new LatLng(camera.target.latitude + dyDp * degreesPerDp,
                camera.target.longitude - dxDp * degreesPerDp);
        camera = CameraPosition.fromLatLngZoom(target, camera.zoom);
    }

    void onGestureEnd() {
        reportIdle();
    }

    /** The map has loaded (after its first onMapReady): as in the library, the camera is reported idle once. */
    void onLoaded() {
        if (!loaded) {
            loaded = true;
            handler.post(this::reportIdle);
        }
    }

    CameraPosition restoreCamera(CameraPosition position) {
        camera = position;
        return camera;
    }

    private void moveTo(CameraPosition position, final int reason) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = CameraPosition.fromLatLngZoom(position.target, zoom);
        view.invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportMoveStarted(reason);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportIdle();
            }
        });
    }

    private void reportMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void reportIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private void showInfoWindowOf(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    window = frame(contents);
                }
            }
        }
        if (window == null) {
            // The default window shows the title and snippet; without a title there is none.
            if (marker.getTitle() == null) {
                return;
            }
            window = frame(defaultContents(marker));
        }
        infoWindowMarker = marker;
        view.setInfoWindow(window);
    }

    private View frame(View contents) {
        LinearLayout frame = new LinearLayout(view.getContext());
        frame.setBackgroundColor(0xffffffff);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout contents = new LinearLayout(view.getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(view.getContext());
        title.setText(marker.getTitle());
        contents.addView(title);
        if (marker.getSnippet() != null && marker.getSnippet().length() > 0) {
            TextView snippet = new TextView(view.getContext());
            snippet.setText(marker.getSnippet());
            contents.addView(snippet);
        }
        return contents;
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }
}
