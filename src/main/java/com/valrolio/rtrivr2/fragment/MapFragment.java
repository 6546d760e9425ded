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
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.activity.DeviceListActivity;
import com.valrolio.rtrivr2.adapters.MarkerInfoAdapter;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.util.PlayServicesChecker;

import java.util.List;

/**
 * A map of device markers, fed by the host DeviceListActivity and by location updates.
 */
public class MapFragment extends Fragment implements
        com.google.android.gms.maps.e, com.google.android.gms.common.api.d_2.b_2,
        com.google.android.gms.common.api.d_2.c_2, com.google.android.gms.location.f
{
    private MapView mapView;
    private com.google.android.gms.maps.c_2 googleMap;
    private com.google.android.gms.common.api.d_2 apiClient;

    private final LocationRequest locationRequest = LocationRequest
            .l()
            .h(60000L)
            .g(10000L)
            .b(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .i(5000L);

    private Location lastLocation;
    private List<BleConnStateData> devices;

    private DeviceListActivity listActivity;

    /**
     * Returns the level that V() stores under the same preference file and key, or 16.0 when
     * nothing has been saved yet.
     */
    private float getSavedZoom(){

        SharedPreferences settings = n().getSharedPreferences(
                "szeureka_bleinstall", Context.MODE_PRIVATE);

        return settings.getFloat("szeureka_map level", 16.0f);
    }

    /**
     * Set only by cameraListener and never reset. Once the camera has moved, the current level
     * always wins over the saved one.
     */
    private boolean cameraMoved = false;
    /**
     * Returns early when there is no map or no devices.
     */
    private void drawDeviceMarkers() {
        // if no map available, do nothing
        if (googleMap == null) {
            return;
        }

        devices = listActivity.getDeviceList();

        if (devices == null || devices.size() <= 0) {
            return;
        }

        for (BleConnStateData data: devices) {
            // Devices in state 4 are placed at the last known location, so lastLocation must
            // already be set. Other devices use marker options supplied by the host and are
            // skipped when those are null.
            if (data.getConnState() == 4) {
                com.google.android.gms.maps.model.d_2 marker;
                MarkerOptions marks = new MarkerOptions();
                marks.a(true);
                marks.c(data.getName());
                LatLng lating = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                marks.a(lating);
                marks.a( com.google.android.gms.maps.model.b_2.a(R.drawable.orange_marker) );
                marks.a(0.5f, 0.0f);

                googleMap.a();
                marker = googleMap.a(marks);
                marker.a(data);


                float level = googleMap.b().c;
                if (!cameraMoved)
                    level = getSavedZoom();

                // Every drawn device repeats this camera call with its own position, so the one
                // for the last device in the list is applied last.
                googleMap.b(com.google.android.gms.maps.b_2.a(lating, level));
                marker.e();
            }
            else {
                MarkerOptions marks = listActivity.getMarkerOptions();
                if (marks != null) {
                    com.google.android.gms.maps.model.d_2 marker;
                    googleMap.a();

                    LatLng lating = new LatLng(marks.p().b, marks.p().c);
                    marker = googleMap.a(marks);
                    marker.a(data);

                    float level = googleMap.b().c;
                    if (!cameraMoved)
                        level = getSavedZoom();

                    googleMap.b(com.google.android.gms.maps.b_2.a(lating, level));
                    marker.e();
                }
            }
        }
    }

    com.google.android.gms.maps.c_2.c_3 cameraListener = new com.google.android.gms.maps.c_2.c_3() {
        @Override
        public void a(int reason) {
            cameraMoved = true;
        }
    };

    private void disconnectApiClient(){
        //断开谷歌APIclient连接
        if(this.apiClient != null){
            this.apiClient.b();
        }
    }

    /**
     * The client is built once and kept. disconnectApiClient leaves the field set, so later calls
     * only call a() on the same client.
     */
    private void connectApiClient(){
        if(this.apiClient == null){
            com.google.android.gms.common.api.d_2.a_2 dvr = new com.google.android.gms.common.api.d_2.a_2(g());
            dvr.a((com.google.android.gms.common.api.a_2) com.google.android.gms.location.g.c);
            dvr.a((com.google.android.gms.common.api.d_2.b_2) this);
            dvr.a((com.google.android.gms.common.api.d_2.c_2) this);
            this.apiClient = dvr.a();
        }

        if(this.apiClient != null){
            this.apiClient.a();
        }
    }

    @Override
    public void R() {
        super.R();
        mapView.a();
    }

    @Override
    public void V() {
        super.V();
        mapView.b();
        // The level is written with apply(), which returns before the write reaches disk.
        if (googleMap != null) {
            //保存已缩放图层去下次使用
            float level = googleMap.b().c;
            SharedPreferences settings = n().getSharedPreferences(
                    "szeureka_bleinstall", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("szeureka_map level", level);
            editor.apply();
        }

        disconnectApiClient();
    }

    @Override
    public void W(){
        super.W();
        mapView.c();
        connectApiClient();
    }

    @Override
    public void X(){
        super.X();
        mapView.d();
    }

    @Override
    public void Y(){
        super.Y();
        mapView.e();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        listActivity = (DeviceListActivity)g();
    }

    @Override
    public void d(Bundle connectionHint) {
        // Location updates are requested only when fine or coarse location permission is held;
        // with neither, no request is made.
        if (PermissionHelper.hasPermission(g(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(g(), Manifest.permission.ACCESS_COARSE_LOCATION)){
            com.google.android.gms.location.g.d.a(apiClient, locationRequest, this);
        }
    }

    @Override
    public void a(ConnectionResult result) {
    }

    @Override
    public void b(int cause) {  }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);

        // savedInstanceState must not be null here. The nested bundle is stored under its key
        // before mapView fills it, so a(...) finds it under "MapViewBundleKey" when the view is
        // recreated.
        Bundle mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            savedInstanceState.putBundle("MapViewBundleKey", mapViewBundle);
        }

        mapView.b(mapViewBundle);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        // When updateLocation returns true, the markers are redrawn. Otherwise the camera only
        // follows the new location.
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

            googleMap.a();
            LatLng latingDate = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            float level = googleMap.b().c;
            if (!cameraMoved)
                level = getSavedZoom();

            googleMap.b(com.google.android.gms.maps.b_2.a(latingDate, level));
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.activity_map, container, false);

        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey");
        }

        // 找寻地图容器对象
        mapView = (MapView)contentView.findViewById(R.id.liteMapView);
        mapView.a(mapViewBundle);

        // Without Play Services the map callback is never requested, so googleMap stays null and
        // every drawing path returns early.
        if (PlayServicesChecker.isPlayServicesAvailable(g())) {
            mapView.a(this);
        }

        return contentView;
    }

    @Override
    public void a(final com.google.android.gms.maps.c_2 googleMap){
        // Checked again so that no map is kept when Play Services are missing.
        if (!PlayServicesChecker.isPlayServicesAvailable(g())) {

            return;
        }

        this.googleMap = googleMap;

        // Uses the same permission pair as d(...).
        if (PermissionHelper.hasPermission(g(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(g(), Manifest.permission.ACCESS_COARSE_LOCATION)){
            this.googleMap.a(true);
        }

        this.googleMap.c().d(false);
        this.googleMap.c().b(false);
        this.googleMap.c().c(false);

        MarkerInfoAdapter adapter = new MarkerInfoAdapter(listActivity.getLayoutInflater());
        this.googleMap.a(adapter);
        this.googleMap.a(cameraListener);
    }

    @Override
    public void a(boolean arg0) {
        // Markers are drawn only when the flag is false.
        if (!arg0 ) {
            drawDeviceMarkers();
        }
    }
}
