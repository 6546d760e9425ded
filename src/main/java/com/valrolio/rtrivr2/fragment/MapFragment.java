/*
 * Shows a map with device markers and follows the phone's location through the fused location API.
 * This fragment's lifecycle calls are forwarded to the MapView; onResume connects the API client,
 * whose onConnected starts location updates when a location permission is held, and onPause saves
 * the zoom level and disconnects. Each location fix goes to the host DeviceListActivity, and its
 * answer decides whether the map redraws the device markers or only recenters on the fix. The
 * saved zoom is used until the camera first starts moving, after which the current zoom is kept.
 */
package com.valrolio.rtrivr2.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.DeviceListActivity;
import com.valrolio.rtrivr2.adapters.MarkerInfoAdapter;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.PlayServicesChecker;

import java.util.List;

public class MapFragment extends Fragment implements
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private MapView mapView;
    private GoogleMap googleMap;
    private GoogleApiClient apiClient;

    /**
     * Asks for updates about every 60 s, never faster than every 10 s, at balanced power accuracy,
     * with a maximum wait of 5 s, which is shorter than the interval.
     */
    private final LocationRequest locationRequest = LocationRequest
            .create()
            .setInterval(60000L)
            .setFastestInterval(10000L)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(5000L);

    /**
     * Null until the first fix; until then drawDeviceMarkers skips devices whose state is 4.
     */
    private Location lastLocation;
    private List<BleConnStateData> devices;

    /**
     * Set in onCreate by casting the host, which therefore must be a DeviceListActivity.
     */
    private DeviceListActivity listActivity;

    /**
     * Returns the level that onPause() stores under the same preference file and key, or 16.0 when
     * nothing has been saved yet.
     */
    private float getSavedZoom(){

        SharedPreferences settings = requireContext().getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE);

        return settings.getFloat("szeureka_map level", 16.0f);
    }

    /**
     * Set only by cameraListener and never reset, so once true it stays true for this fragment
     * instance.
     */
    private boolean cameraMoved = false;
    private void drawDeviceMarkers() {
        // if no map available, do nothing
        if (googleMap == null) {
            return;
        }

        // Reads the host's list again on every draw.
        devices = listActivity.getDeviceList();

        // An empty or missing list returns before clear(), so markers already on the map stay.
        if (devices == null || devices.size() <= 0) {
            return;
        }

        googleMap.clear();
        for (BleConnStateData data: devices) {
            // State 4 puts the marker at the phone's last fix; any other state uses the host's
            // marker options and draws nothing when those are null.
            if (data.getConnState() == 4) {
                // Before the first location fix there is no place to draw it at.
                if (lastLocation == null) {
                    continue;
                }
                Marker marker;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.visible(true);
                markerOptions.title(data.getName());
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                markerOptions.position(latLng);
                markerOptions.icon( BitmapDescriptorFactory.fromResource(R.drawable.orange_marker) );
                // Anchors the top centre of the icon on the position.
                markerOptions.anchor(0.5f, 0.0f);

                marker = googleMap.addMarker(markerOptions);
                marker.setTag(data);


                float level = googleMap.getCameraPosition().zoom;
                // Before any camera move the saved level is used (16.0 if none was saved); after
                // one the current zoom is kept, so a camera at 12 stays at 12.
                if (!cameraMoved)
                    level = getSavedZoom();

                // Each marker animates the camera to itself, and a new animation replaces the one
                // still running, so with several markers the last one drawn decides where the
                // camera ends.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, level));
                marker.showInfoWindow();
            }
            else {
                MarkerOptions markerOptions = listActivity.getMarkerOptions();
                if (markerOptions != null) {
                    Marker marker;

                    // The camera target is taken from the host's marker options position.
                    LatLng latLng = new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
                    marker = googleMap.addMarker(markerOptions);
                    marker.setTag(data);

                    float level = googleMap.getCameraPosition().zoom;
                    if (!cameraMoved)
                        level = getSavedZoom();

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, level));
                    marker.showInfoWindow();
                }
            }
        }
    }

    GoogleMap.OnCameraMoveStartedListener cameraListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            cameraMoved = true;
        }
    };

    private void disconnectApiClient(){
        //断开谷歌APIclient连接
        if(this.apiClient != null){
            // The client field is kept, so connectApiClient reuses the same client.
            this.apiClient.disconnect();
        }
    }

    /**
     * The client is built once and kept. disconnectApiClient leaves the field set, so later calls
     * only call connect() on the same client.
     */
    private void connectApiClient(){
        if(this.apiClient == null){
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            this.apiClient = builder.build();
        }

        if(this.apiClient != null){
            this.apiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each lifecycle call is forwarded to mapView, as MapView requires.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The level is saved only once the map is ready; before that the stored value stays.
        if (googleMap != null) {
            //保存已缩放图层去下次使用
            float level = googleMap.getCameraPosition().zoom;
            SharedPreferences settings = requireContext().getSharedPreferences(
                    "szeureka_bleinstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("szeureka_map level", level);
            editor.apply();
        }

        disconnectApiClient();
    }

    @Override
    public void onResume(){
        super.onResume();
        mapView.onResume();
        // Reconnecting leads to onConnected, which requests location updates again.
        connectApiClient();
    }

    @Override
    public void onStart(){
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listActivity = (DeviceListActivity)getActivity();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Either location permission is enough to request updates; with neither, no fixes arrive.
        if (PermissionHelper.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)){
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnectionSuspended(int cause) {  }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // savedInstanceState must not be null here. The nested bundle is stored under its key
        // before mapView fills it, so onCreate(...) finds it under "MapViewBundleKey" when the view is
        // recreated.
        Bundle mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            savedInstanceState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        // updateLocation's result picks the path: true redraws all markers, false clears the map
        // and only recenters on the fix.
        if (listActivity.updateLocation(lastLocation)) {
            // if no map available, do nothing
            if (googleMap == null) {
                return;
            }

            // draw the device list
            drawDeviceMarkers();
        }
        else  {
            // if no map available, do nothing
            if (googleMap == null) {
                return;
            }

            // Clearing removes every marker, leaving only the recentred camera.
            googleMap.clear();
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            float level = googleMap.getCameraPosition().zoom;
            if (!cameraMoved)
                level = getSavedZoom();

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, level));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_map, container, false);

        Bundle mapViewBundle = null;
        // savedInstanceState is null on a first creation, so mapView is created with a null
        // bundle.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        // 找寻地图容器对象
        mapView = contentView.findViewById(R.id.liteMapView);
        mapView.onCreate(mapViewBundle);

        // Without Play Services the map is never requested, googleMap stays null, and the draw
        // paths return early.
        if (PlayServicesChecker.isPlayServicesAvailable(getActivity())) {
            mapView.getMapAsync(this);
        }

        return contentView;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap){
        // Checked again when the map arrives, so googleMap is only set when Play Services is still
        // available.
        if (!PlayServicesChecker.isPlayServicesAvailable(getActivity())) {

            return;
        }

        this.googleMap = googleMap;

        // Uses the same permission pair as onConnected(...).
        if (PermissionHelper.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)){
            // The my-location layer is shown only with a permission; its button is hidden below.
            this.googleMap.setMyLocationEnabled(true);
        }

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        MarkerInfoAdapter adapter = new MarkerInfoAdapter(listActivity.getLayoutInflater());
        this.googleMap.setInfoWindowAdapter(adapter);
        // cameraListener sets cameraMoved on the first camera move.
        this.googleMap.setOnCameraMoveStartedListener(cameraListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Markers are redrawn whenever the fragment becomes visible again.
        if (!hidden ) {
            drawDeviceMarkers();
        }
    }
}
