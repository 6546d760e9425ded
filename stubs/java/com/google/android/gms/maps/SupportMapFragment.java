// Stand-in for Google Play services maps' com.google.android.gms.maps.SupportMapFragment: an androidx Fragment
// whose view is a MapView; it forwards its lifecycle to the view and hands out the map once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub overrides neither onInflate nor onLowMemory, so map attributes set in layout XML are
 * ignored and low-memory calls never reach the MapView; the library's fragment handles both.
 */
public class SupportMapFragment extends Fragment {
    private static final String KEY_MAP_STATE = "MapOptions";

    private MapView mapView;
    private Bundle mapState;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mapState = savedInstanceState.getBundle(KEY_MAP_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.onCreate(mapState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            mapView.getMapAsync(callback);
        }
        pendingCallbacks.clear();
        return mapView;
    }

    /** The map reaches the callback on the main thread once the fragment's view has been made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) {
            mapView.getMapAsync(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null) mapView.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            Bundle state = new Bundle();
            mapView.onSaveInstanceState(state);
            mapState = state;
        }
        if (mapState != null) {
            outState.putBundle(KEY_MAP_STATE, mapState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            Bundle state = new Bundle();
            mapView.onSaveInstanceState(state);
            mapState = state;
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }
}
