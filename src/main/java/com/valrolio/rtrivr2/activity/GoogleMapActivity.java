/*
 * Shows the selected Bluetooth tag on a Google map together with its online status, signal
 * reading, distance word and battery icon, and hosts a sliding menu that lists the devices.
 * BleProfileService is started and bound in onResume and unbound in onPause; once it connects, its
 * selected index and device list seed the screen and the local broadcast receiver is registered.
 * Broadcasts, EventBus events and fused location fixes then update the views and redraw the single
 * marker. Every redraw clears the map first, and lastMarkerState, userZoomed and the zoom level
 * stored in SharedPreferences decide when the marker and camera move. Most handlers return early
 * while bleService or map is null, so nothing changes before the service connects or while Play
 * services are missing.
 */
package com.valrolio.rtrivr2.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valrolio.rtrivr2.Camera.CameraActivity;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.adapters.MarkerInfoAdapter;
import com.valrolio.rtrivr2.application.MyApplication;
import com.valrolio.rtrivr2.domain.BleConnStateData;
import com.valrolio.rtrivr2.domain.BleDeviceManager;
import com.valrolio.rtrivr2.fragment.DeviceListFragment;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.service.BleProfileService;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.util.BleDevice;
import com.valrolio.rtrivr2.util.BleSession;
import com.valrolio.rtrivr2.util.PlayServicesChecker;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own location listener, map-ready callback, API client callback target and
 * my-location button listener, so all of these callbacks share the fields below.
 */
public class GoogleMapActivity
        extends BaseSlideFragmentActivity
        implements LocationListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Connect state used for the last marker drawing; it starts at 0, and the redraw rules compare
     * the current state against it.
     */
    private int lastMarkerState;
    private GoogleMap map;
    private GoogleApiClient apiClient;
    /**
     * The only marker this screen adds; each redraw calls map.clear() and stores the newly added
     * marker here.
     */
    private Marker marker;
    /**
     * Latest fused location fix; when the device state is 4 the marker is placed here instead of
     * at the service's position.
     */
    private Location currentLocation;
    private DeviceListFragment deviceListFragment;
    private Context context;

    /**
     * Set by cameraMoveListener, which ignores the move reason, so camera animations started by
     * this class set it as well; once true, redraws keep the current zoom instead of the saved
     * one.
     */
    private boolean userZoomed = false;
    private TextView statusText;
    private ImageView batteryIcon;
    private TextView rssiText;
    private TextView distanceText;
    private ProgressBar progressBar;
    private RelativeLayout pulseLayout;
    private Animation pulseAnimation;

    private SlidingMenu slidingMenu;

    private BleProfileService bleService;
    /**
     * Records what bindService returned, so unbindBleService only unbinds after a bind that
     * succeeded.
     */
    private boolean serviceBound = false;
    /**
     * Limits the notification-policy dialog to the first onResume of this activity instance.
     */
    private boolean policyChecked = false;

    private ConfirmDialog2 policyDialog;
    /**
     * Kept in step with selectedIndex; the index is looked up from the service by MAC address, and
     * -1 means nothing is selected.
     */
    private BleConnStateData selectedDevice;
    private int selectedIndex;
    /**
     * Set when SettingsActivity returns RESULT_OK and cleared at the next service connection,
     * which then forces a marker redraw.
     */
    private boolean returnedFromSettings = false;

    /**
     * Returning false lets the map run its default my-location behaviour, moving the camera to the
     * user's position.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * Asks for a fix every 60 s, accepts them as often as every 10 s at balanced power, and lets
     * delivery be held back for at most 5 s.
     */
    private final LocationRequest locationRequest = LocationRequest.create()
            .setInterval(60 * 1000)
            .setFastestInterval(10 * 1000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMaxWaitTime(5 * 1000);
    /**
     * Registered in onServiceConnected with createEventFilter and unregistered in onPause and
     * onDestroy. Bluetooth-off and delete actions are handled first; other actions need a device
     * index extra and a bound service.
     */
    private BroadcastReceiver bleEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Handled before the service check, so the views reset even while unbound.
            if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF".equals(action)) {
                resetDeviceUi();
                return;
            }
            if ("com.valrolio.rtrivr2.delete_device".equals(action)) {
                // Nothing to update for a deleted device.
                return;
            }

            // The extra carries an index into the service's device list, not a device object; -1
            // is used when it is missing.
            int deviceIndex = intent.getIntExtra("com.valrolio.rtrivr2.EXTRA_DEVICE_OBJECT", -1);
            if (deviceIndex == -1 || bleService == null) {
                return;
            }

            // Events for a device other than the selected one are not shown here; the device is
            // posted on EventBus as a state-update request, and this method returns.
            if (deviceIndex != selectedIndex) {
                BleDeviceManager targetDevice = bleService.getDevice(deviceIndex);
                sendDeviceStateUpdate(targetDevice);
                return;
            }

            // Re-fetched from the service so the cached object carries the state that the
            // broadcast reports.
            selectedDevice = bleService.getDevice(deviceIndex);
            int alertState = bleService.getAlarmStatus(deviceIndex);
            // Done before the null check, so the blink follows the alarm state even when the
            // lookup returns no device.
            updatePulseAnimation(alertState);
            if (selectedDevice == null) {
                return;
            }

            // An action with no branch below, such as the FINBUTTON state in the filter, still
            // gets the device refresh and pulse update above.
            if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE".equals(action)) {
                updateDeviceState(selectedDevice);
                int signalQuality = bleService.getSignalQuality(deviceIndex);
                updateRssi(signalQuality);
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE".equals(action)) {
                // Here the value comes from the broadcast extra, not the service; if the extra is
                // missing, -1 passes to updateRssi and is shown as a number with the far label.
                int signalQuality = intent.getIntExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_RSSI_VALUE", -1);
                updateDeviceState(selectedDevice);
                updateRssi(signalQuality);
            } else if ("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL".equals(action)) {
                int batteryLevel = intent.getIntExtra("com.shenzhen.android.rtrivr2.proximity.EXTRA_BATT_VALUE", -1);
                updateBatteryIcon(batteryLevel);
            }
        }
    };

    /**
     * Returns null while the service is unbound, so callers must handle null.
     */
    public List<BleConnStateData> getDeviceList() {
        if (bleService == null) {
            return null;
        }
        return bleService.getActiveDevices();
    }

    /**
     * When unbound it only starts binding and drops this selection; onServiceConnected then
     * selects whatever index the service holds.
     */
    public void selectDevice(BleConnStateData target) {
        if (bleService == null) {
            bindBleService();
            return;
        }
        // A null target clears every marker, sets the index to -1 and shows the offline views.
        if (target == null) {
            if (map != null)
                map.clear();
            selectedDevice = null;
            selectedIndex = -1;
            updateDeviceState(selectedDevice);
            return;
        }
        // Devices are compared by address, so choosing the device that is already selected
        // refreshes the views but leaves the marker and camera alone.
        boolean isDifferentDevice = selectedDevice == null ||
                !target.getAddress().equals(selectedDevice.getAddress());
        selectedDevice = target;
        // The index is handed to the service so it survives rebinding, because onServiceConnected
        // reads it back with getSelectedIndex.
        selectedIndex = bleService.getDeviceIndexByMac(selectedDevice.getAddress());
        bleService.setSelectedIndex(selectedIndex);
        int signalQuality = bleService.getSignalQuality(selectedIndex);
        updateDeviceStatus(selectedDevice, signalQuality);
        // The battery icon is only shown when the service reports state 4 for this index;
        // otherwise it is hidden.
        if (bleService.getDeviceState(selectedIndex) == 4) {
            updateBatteryIcon(selectedDevice.getBatteryPercent());
        } else {
            batteryIcon.setVisibility(View.INVISIBLE);
        }
        int alertState = bleService.getAlarmStatus(selectedIndex);
        if (alertState > 0) {
            pulseLayout.startAnimation(pulseAnimation);
        } else {
            pulseLayout.clearAnimation();
        }
        if (isDifferentDevice) {
            refreshMarkerOnUi();
        }
    }

    /**
     * Same steps as selectDevice, but a null target is ignored and toggle() opens or closes the
     * sliding menu at the end.
     */
    public void selectDeviceAndToggleMenu(BleConnStateData target) {
        if (bleService == null) {
            bindBleService();
            return;
        }
        if (target == null) {
            return;
        }
        boolean isDifferentDevice = selectedDevice == null ||
                !target.getAddress().equals(selectedDevice.getAddress());
        selectedDevice = target;
        selectedIndex = bleService.getDeviceIndexByMac(selectedDevice.getAddress());
        bleService.setSelectedIndex(selectedIndex);
        int signalQuality = bleService.getSignalQuality(selectedIndex);
        updateDeviceStatus(selectedDevice, signalQuality);
        if (bleService.getDeviceState(selectedIndex) == 4) {
            updateBatteryIcon(selectedDevice.getBatteryPercent());
        } else {
            batteryIcon.setVisibility(View.INVISIBLE);
        }
        int alertState = bleService.getAlarmStatus(selectedIndex);
        if (alertState > 0) {
            pulseLayout.startAnimation(pulseAnimation);
        } else {
            pulseLayout.clearAnimation();
        }
        if (isDifferentDevice) {
            refreshMarkerOnUi();
        }
        toggle();
    }

    /**
     * Maps a percentage to one of eleven icons by falling through thresholds: 96 gives full, 95 or
     * 93 give the 92 icon, 45 gives the 40 icon, and 35 gives the 30 icon.
     */
    public void updateBatteryIcon(final int level) {
        //If there is any change in battery level, activity will update battery icon
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A negative level, such as the -1 default from the receiver, hides the icon.
                if (level < 0) {
                    batteryIcon.setVisibility(View.INVISIBLE);
                } else {
                    batteryIcon.setVisibility(View.VISIBLE);
                    if (level > 95) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_full);
                    } else if (level >= 92) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_92);
                    } else if (level >= 89) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_89);
                    } else if (level >= 85) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_85);
                    } else if (level >= 80) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_80);
                    } else if (level >= 74) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_74);
                    } else if (level >= 68) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_68);
                    } else if (level >= 60) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_60);
                    } else if (level >= 50) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_50);
                    } else if (level >= 40) {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_40);
                    } else {
                        batteryIcon.setImageResource(R.drawable.icon_nav_battery_30);
                    }
                }
            }
        });
    }

    /**
     * Hide marker from map and show Offline OnScreen Layout
     */
    public void hideMarkerAndReset() {
        // The marker is only hidden, not removed; the next redraw clears it.
        if (marker != null)
            marker.setVisible(false);
        resetDeviceUi();
    }

    public void openAboutPage() {
        Intent aboutIntent = new Intent();
        aboutIntent.setClass(context, AboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * openScanScreen does the checks: a bound service, the connection limit, and Bluetooth being
     * on.
     */
    public void startScan() {
        openScanScreen();
    }

    /**
     * Click events of map activity
     */
    public void doClick(View view) {
        // Dispatches on the view id; ids that are not listed fall through and do nothing.
        switch (view.getId()) {
            case R.id.btn_locate:
                if (map != null && marker != null) {
                    // Jumps straight to the marker at a fixed zoom of 16, without the saved zoom
                    // or animation; nothing happens before the map and a marker exist.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f));
                }
                break;
            case R.id.layout_locate:
                if (map != null && marker != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16f));
                }
                break;
            case R.id.iv_button_ring:
            case R.id.iv_button_ring_center:
            case R.id.layout_start_ring:
                if (bleService != null && selectedDevice != null &&
                        selectedDevice.getAddress() != null) {
                    // All three ring views send the selected address to the service.
                    bleService.onDeviceSelected(selectedDevice.getAddress());
                }
                break;
            case R.id.device_setting:
                if (bleService != null && selectedDevice != null &&
                        selectedDevice.getAddress() != null) {
                    // The device is re-fetched by MAC so that SettingsActivity gets the service's
                    // current copy; request code 100 is matched in onActivityResult.
                    selectedDevice = bleService.getDeviceByMac(selectedDevice.getAddress());
                    Intent settingsIntent = new Intent();
                    settingsIntent.putExtra("devAddress", selectedDevice);
                    String profileName = bleService.getDeviceName(selectedDevice.getAddress());
                    settingsIntent.putExtra("profilename", profileName);
                    int ringtone = bleService.getRingtone(selectedDevice.getAddress());
                    settingsIntent.putExtra("ringtone", ringtone);
                    String category = bleService.getCategory(selectedDevice.getAddress());
                    settingsIntent.putExtra("category", category);

                    settingsIntent.setClass(context, SettingsActivity.class);
                    startActivityForResult(settingsIntent, 100);
                }
                break;
            case R.id.camera:
                // Only opens the camera when permission is already granted; otherwise the system
                // request appears and, because the callback is empty, the user has to tap again.
                if (checkAndRequestCameraPermission()) {
                    Intent cameraIntent = new Intent();
                    cameraIntent.putExtra("devAddress", selectedDevice);
                    cameraIntent.setClass(context, CameraActivity.class);
                    startActivity(cameraIntent);
                }
                break;
            case R.id.button_setting_menu:
                toggle();
                break;
        }
    }

    /**
     * If camera permission is not granted, requestCameraPermission will show the system request.
     *
     * @return true if the permission is already granted, otherwise false.
     */
    private boolean checkAndRequestCameraPermission() {
        // Returns true at once when the permission is held, so no request is shown.
        if (PermissionHelper.hasCameraPermission(context))
            return true;
        PermissionHelper.requestCameraPermission(
                this,
                PermissionHelper.CAMERA_PERMISSION,
                permissionCallback
        );
        return false;
    }

    /**
     * Shared by the camera, storage and location requests; its body is empty, so a grant result
     * triggers no follow-up here.
     */
    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionResult(int requestCode) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 100 sets the flag; the Bluetooth enable request (code 2)
        // gets no handling beyond super.
        if (RESULT_OK == resultCode) {
            if (requestCode == 100) {
                //From SettingsActivity
                returnedFromSettings = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_super_map);
        setStatusBarColor(R.color.PrimaryGreen);
        Intent intent = getIntent();
        selectedDevice = intent.getParcelableExtra("devAddress");
        selectedIndex = -1;
        initContentAndMenu(savedInstanceState);

        // From API 29 up, the center background takes a weighted share (5.8) of the height instead
        // of a fixed one, and the center layout is made visible.
        if (Build.VERSION.SDK_INT > 28) {
            LinearLayout centerBgLayout = findViewById(R.id.layout_center_bg);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            param.weight = 5.8f;
            centerBgLayout.setLayoutParams(param);
            LinearLayout centerLayout = findViewById(R.id.layout_center);
            centerLayout.setVisibility(View.VISIBLE);
        }

        initViews();

        // Asks the user to turn Bluetooth on, then asks for permissions; the EventBus registration
        // is paired with the unregister in onDestroy.
        if (!MyApplication.isBluetoothEnabled()) {
            requestBluetoothEnable();
        }

        requestLocationPermission();
        EventBus.getDefault().register(this);
    }

    void initViews() {
        // Without Play services getMapAsync is never called, map stays null, and every map branch
        // in this class skips.
        if (PlayServicesChecker.isPlayServicesAvailable(context)) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }
        rssiText = findViewById(R.id.tv_rssi);
        distanceText = findViewById(R.id.tv_distance);
        batteryIcon = findViewById(R.id.iv_battery);
        statusText = findViewById(R.id.tv_status);
        progressBar = findViewById(R.id.pb_loading);
        pulseLayout = findViewById(R.id.layout_start_ring);
        // Blinking effect while the device is alerting
        pulseAnimation = new AlphaAnimation(1.0f, 0.0f);
        pulseAnimation.setDuration(500);
        pulseAnimation.setInterpolator(new LinearInterpolator());
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
    }

    private void initContentAndMenu(Bundle savedInstanceState) {
        // Restores the fragment saved under "mContent" in onSaveInstanceState, so a recreated
        // activity does not add a second list.
        if (savedInstanceState != null) {
            deviceListFragment = (DeviceListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
        }
        if (deviceListFragment == null) {
            deviceListFragment = new DeviceListFragment();
        }
        // The fragment goes into the menu frame that lies behind the sliding content.
        setBehindContentView(R.layout.menu_frame);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.menu_frame, deviceListFragment);
        transaction.commit();

        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(null);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // A scale of 0 keeps the menu still while the content slides over it.
        slidingMenu.setBehindScrollScale(0.0f);
        // Each time the menu closes, the fragment gets the service's current device list; nothing
        // happens while unbound.
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            //When close sliding menu, the device list has to update.
            @Override
            public void onClose() {
                if(bleService != null){
                    String closeMessage = "setOnOpenedListener: "+bleService.getActiveDevices().size();
                    deviceListFragment.setDevices(bleService.getActiveDevices());
                }
            }
        });
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(map!=null){
            float zoom = map.getCameraPosition().zoom;
            SharedPreferences sharedPreferences =
                    getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putFloat("szeureka_map level", zoom);
            edit.apply();
        }
        // LocalBroadcastManager returns without error when the receiver is not registered, which
        // is the case after onPause has already run.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(bleEventReceiver);

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (!PlayServicesChecker.isPlayServicesAvailable(context)){
            return;
        }
        this.map = googleMap;

        if (map != null) {
            if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                map.setMyLocationEnabled(true);
                map.setOnMyLocationButtonClickListener(this);
            }
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setInfoWindowAdapter(new MarkerInfoAdapter(getLayoutInflater()));
            map.setOnCameraMoveStartedListener(cameraMoveListener);
        }
    }

    /**
     * Any camera move start counts, whether a gesture or an animation started by this class.
     */
    GoogleMap.OnCameraMoveStartedListener cameraMoveListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            userZoomed = true;
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        String locationMessage = "setCurrLocation " + location.getLatitude() +" "+ location.getLongitude();

        currentLocation = location;
        // The service gets the location even when the map is not ready.
        if (bleService != null) {
            bleService.updateLocation(location);
        }
        if (map == null) {
            return;
        }
        if (bleService == null) {
            return;
        }

        // With no devices, the map is cleared and the camera is centered on the phone at the saved
        // zoom, or at the current zoom once the user has moved the camera.
        if (bleService.getActiveDevices().size() == 0) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(),
                    currentLocation.getLongitude());
            map.clear();
            float cameraZoom = map.getCameraPosition().zoom;
            if(!userZoomed){
                cameraZoom = getSavedZoomLevel();
            }
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, cameraZoom));
        } else if (selectedIndex >= 0 && selectedDevice != null &&
                selectedDevice.getAddress() != null) {
            // Position and state come from the service by address; when there are no marker
            // options, nothing is drawn.
            MarkerOptions options = bleService.getMarkerOptions(selectedDevice.getAddress());
            int markerState = bleService.getConnectState(selectedDevice.getAddress());
            if (options != null) {
                //First time state or updated connection state
                if (markerState != lastMarkerState || lastMarkerState == 4) {
                    // For any state other than 4, the marker is drawn at the position stored in
                    // the service's options.
                    if (markerState != 4) {
                        map.clear();
                        LatLng markerLatLng = new LatLng(options.getPosition().latitude,
                                options.getPosition().longitude);
                        marker = map.addMarker(options);
                        marker.setTag(selectedDevice);
                        float cameraZoom = map.getCameraPosition().zoom;
                        if(!userZoomed){
                            cameraZoom = getSavedZoomLevel();
                        }
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                        marker.showInfoWindow();
                    } else {
                        // For state 4 the marker sits at the phone's location, with its top-center
                        // point on the location (anchor 0.5, 0).
                        if(markerState!=lastMarkerState && currentLocation != null) {
                            MarkerOptions phoneMarkerOptions = new MarkerOptions();
                            phoneMarkerOptions.visible(true);
                            phoneMarkerOptions.title(selectedDevice.getName());
                            LatLng markerLatLng = new LatLng(currentLocation.getLatitude(),
                                    currentLocation.getLongitude());
                            phoneMarkerOptions.position(markerLatLng);
                            phoneMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
                            phoneMarkerOptions.anchor(0.5f,0f);
                            map.clear();
                            marker = map.addMarker(phoneMarkerOptions);
                            marker.setTag(selectedDevice);
                            float cameraZoom = map.getCameraPosition().zoom;
                            if(!userZoomed){
                                cameraZoom = getSavedZoomLevel();
                            }
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                            marker.showInfoWindow();
                        }
                    }
                    // This is updated even when the state-4 branch drew nothing because
                    // currentLocation was null, so that state alone will not redraw it later.
                    lastMarkerState = markerState;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectApiClient();
        MyApplication.isBluetoothEnabled();

        bindBleService();

        if (!policyChecked) {
            policyChecked = true;
            showNotificationPolicyDialog();
        }

    }

    /**
     * Requests storage permission when isRingtoneOnExternal is true and location permission
     * otherwise; each call requests at most one of the two.
     */
    private void requestLocationPermission() {
        //Storage permission for ringtone
        if (isRingtoneOnExternal()) {
            if (PermissionHelper.hasStoragePermission(context)) {
                return;
            }
            PermissionHelper.requestStoragePermission(this, PermissionHelper.STORAGE_PERMISSION, permissionCallback);

        } else {
            if (PermissionHelper.hasLocationPermission(context)) {
                return;
            }
            PermissionHelper.requestLocationPermission(this, PermissionHelper.LOCATION_PERMISSION, permissionCallback);
        }
    }

    /**
     * The client is built once and reused; connect() runs on every resume, and the disconnect
     * happens in onPause.
     */
    private void connectApiClient() {
        if (apiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Unbinding first stops repeated calls from stacking bindings. The service is also started,
     * not only bound, before BIND_AUTO_CREATE binding; the -1 buttonType extra goes with both.
     */
    private void bindBleService() {
        unbindBleService();
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("buttonType", -1);
        serviceIntent.setClass(context, BleProfileService.class);
        startServiceCompat(context, serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Falls back to 16 when no zoom has been saved yet.
     */
    private float getSavedZoomLevel() {
        SharedPreferences sharedPreferences = getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
        return sharedPreferences.getFloat("szeureka_map level", 16.0f);
    }

    /**
     * On connection it picks index 0 when the service has no selection but devices exist, shows
     * that device's state, pulse and signal, clears its pending alert, registers the receiver and
     * syncs the menu list.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            bleService = ((BleProfileService.LocalBinder) rawBinder)
                    .getService();
            selectedIndex = bleService.getSelectedIndex();
            List<BleConnStateData> devices = bleService.getActiveDevices();
            if (selectedIndex < 0 && devices.size() > 0) {
                selectedIndex =0;
                bleService.setSelectedIndex(selectedIndex);
            }
            selectedDevice = bleService.getDevice(selectedIndex);
            bleService.setUiActive(true);
            updateDeviceState(selectedDevice);
            int alertState = bleService.getAlarmStatus(selectedIndex);
            updatePulseForDevice(selectedDevice, alertState);
            int signalQuality = bleService.getSignalQuality(selectedIndex);
            updateRssi(signalQuality);
            // Clears the selected device's pending-alert flag now that this screen is showing it.
            if (bleService.isAlertPending(selectedIndex)) {
                bleService.setAlertPending(selectedIndex, false);
            }

            //On screen orientation change, all receivers would be unregistered in onPause.
            //So here register again.
            LocalBroadcastManager.getInstance(context).registerReceiver(bleEventReceiver,
                    createEventFilter());
            // Runs after the receiver is registered, so broadcasts caused by the sync reach this
            // screen.
            syncDeviceList();
            // The flag from onActivityResult forces one redraw even when the connect state has not
            // changed.
            if (returnedFromSettings) {
                returnedFromSettings = false;
                updateMarkerForDevice(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Runs when the service's process dies unexpectedly, not on unbindService; the
            // selection index is reset to -1.
            selectedIndex = -1;
            bleService.setUiActive(false);
            bleService.releaseResources();
            bleService = null;
        }
    };

    /**
     * Any state other than 4 shows the offline views. In state 4 the sentinel -200 shows dashes;
     * otherwise, for example, 60 or more shows close, 45 shows near and 29 shows far, and the
     * status is set to online.
     */
    private void updateDeviceStatus(final BleConnStateData dev, final int signalQuality) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dev == null || dev.getConnState() != 4) {
                    statusText.setText(R.string.s_offline);
                    batteryIcon.setVisibility(View.INVISIBLE);
                    rssiText.setText(R.string.hint_rssi_dash);
                    distanceText.setText(R.string.hint_rssi_dash);
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (signalQuality == -200) {
                        rssiText.setText(R.string.hint_rssi_dash);
                        distanceText.setText(R.string.hint_rssi_dash);
                    } else {
                        rssiText.setText("" + signalQuality);
                        if (signalQuality >= 60) {
                            distanceText.setText(R.string.close);
                        } else if (signalQuality >= 30) {
                            distanceText.setText(R.string.near);
                        } else {
                            distanceText.setText(R.string.far);
                        }
                        statusText.setText(R.string.s_online);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Reads selectedDevice when the runnable runs, not when it is posted. It uses the same
     * thresholds as updateDeviceStatus but never changes the status text.
     */
    private void updateRssi(int signalQuality) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedDevice == null || selectedDevice.getConnState() != 4) {
                    rssiText.setText(R.string.hint_rssi_dash);
                    distanceText.setText(R.string.hint_rssi_dash);
                } else {
                    if (signalQuality == -200) {
                        rssiText.setText(R.string.hint_rssi_dash);
                        distanceText.setText(R.string.hint_rssi_dash);
                    } else {
                        rssiText.setText("" + signalQuality);
                        if (signalQuality >= 60) {
                            distanceText.setText(R.string.close);
                        } else if (signalQuality >= 30) {
                            distanceText.setText(R.string.near);
                        } else {
                            distanceText.setText(R.string.far);
                        }
                    }
                }
            }
        });
    }

    /**
     * A device with no name is shown as offline. When the state is not 4, refreshConnectionState
     * may also redraw the marker; in state 4 the battery icon comes from the device's stored
     * percentage.
     */
    private void updateDeviceState(final BleConnStateData dev) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dev == null || dev.getName() == null || bleService == null) {
                    rssiText.setText(R.string.hint_rssi_dash);
                    distanceText.setText(R.string.hint_rssi_dash);
                    statusText.setText(R.string.s_offline);
                    batteryIcon.setVisibility(View.INVISIBLE);
                } else {
                    int connState = dev.getConnState();
                    int deviceIndex = bleService.getDeviceIndexByMac(dev.getAddress());
                    int alertState = bleService.getAlarmStatus(deviceIndex);
                    updatePulseAnimation(alertState);
                    if (connState != 4) {
                        refreshConnectionState();
                        rssiText.setText(R.string.hint_rssi_dash);
                        distanceText.setText(R.string.hint_rssi_dash);
                        statusText.setText(R.string.s_offline);
                        batteryIcon.setVisibility(View.INVISIBLE);
                    } else {
                        statusText.setText(R.string.s_online);
                        progressBar.setVisibility(View.GONE);
                        int batteryValue = dev.getBatteryPercent();
                        updateBatteryIcon(batteryValue);
                    }
                }
            }
        });
    }

    /**
     * The request is posted on EventBus; this activity's BleSession subscriber ignores this
     * command, so other subscribers have to act on it.
     */
    private void sendDeviceStateUpdate(BleConnStateData device) {
        BleSession bleSession = new BleSession();
        bleSession.setCommand("request update device state");
        bleSession.setConnState(device);
        EventBus.getDefault().post(bleSession);
    }

    /**
     * Only these six actions reach bleEventReceiver.
     */
    private static IntentFilter createEventFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BATTERY_LEVEL");
        // This action has no branch of its own in bleEventReceiver, but for the selected device it
        // still refreshes the device and the pulse.
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_FINBUTTON_STATE");
        intentFilter.addAction("com.shenzhen.android.rtrivr2.proximity.BROADCAST_BLUETOOTH_OFF");
        intentFilter.addAction("com.valrolio.rtrivr2.delete_device");
        return intentFilter;
    }

    /**
     * Posted to the UI thread because broadcast handlers also call it; the map marker is left as
     * it is.
     */
    private void resetDeviceUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(R.string.s_offline);
                batteryIcon.setVisibility(View.INVISIBLE);
                rssiText.setText(R.string.hint_rssi_dash);
                distanceText.setText(R.string.hint_rssi_dash);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scanning is refused while unbound or when the active device count has reached
     * BleProfileService.maxConnections, for example 4 devices against a limit of 4.
     */
    private void openScanScreen() {
        if (bleService == null) {
            return;
        }
        if (bleService.getActiveDevices().size() >= BleProfileService.maxConnections) {
            Toast.makeText(context, R.string.device_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MyApplication.isBluetoothEnabled()) {
            Intent scanIntent = new Intent();
            scanIntent.setClass(context, ReadyScanActivity.class);
            startActivity(scanIntent);
        } else {
            requestBluetoothEnable();
        }
    }

    /**
     * Request code 2 gets no handling of its own in onActivityResult.
     */
    private void requestBluetoothEnable() {
        Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(bluetoothIntent, 2);
    }

    /**
     * Any alert state above 0 starts the blink; 0 or less stops it.
     */
    private void updatePulseAnimation(final int alertState) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertState > 0) {
                    pulseLayout.startAnimation(pulseAnimation);
                } else {
                    pulseLayout.clearAnimation();
                }
            }
        });
    }

    /**
     * Forces a redraw even if the state has not changed, so a newly selected device always gets
     * its marker.
     */
    private void refreshMarkerOnUi() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshMarker(true);
            }
        });
    }

    /**
     * Reads the state for selectedIndex, not the device's address; only a state other than 4 leads
     * to a marker redraw.
     */
    private void refreshConnectionState() {
        if (bleService != null) {
            int currentState = bleService.getDeviceState(selectedIndex);
            boolean isConnected = currentState == 4;
            handleConnectionChange(isConnected);
        }
    }

    /**
     * When not connected, it redraws without forcing, so the marker only changes if the state
     * differs from lastMarkerState or that was 4.
     */
    private void handleConnectionChange(final boolean isConnected) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    return;
                }
                refreshMarker(false);
            }
        });
    }

    /**
     * Unlike refreshMarker, a missing selection or address hides the current marker. forceUpdate
     * bypasses the state-change check, which lets the return from settings redraw even in an
     * unchanged state.
     */
    private void updateMarkerForDevice(boolean forceUpdate) {
        if (bleService == null || map == null) {
            return;
        }
        if (selectedDevice == null || selectedDevice.getAddress() == null) {
            if (marker != null) {
                marker.setVisible(false);
            }
            return;
        }
        MarkerOptions markerOptions = bleService.getMarkerOptions(selectedDevice.getAddress());
        int currentState = bleService.getConnectState(selectedDevice.getAddress());
        if (markerOptions != null) {
            boolean stateChanged = currentState != lastMarkerState;
            // Example: lastMarkerState 4, current 4, forceUpdate false enters here, but the
            // state-4 branch needs a change or a force, so nothing is drawn.
            if (stateChanged || lastMarkerState == 4 || forceUpdate) {
                if (currentState != 4) {
                    map.clear();
                    LatLng markerLatLng = new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
                    marker = map.addMarker(markerOptions);
                    marker.setTag(selectedDevice);
                    float cameraZoom = map.getCameraPosition().zoom;
                    if (!userZoomed) {
                        cameraZoom = getSavedZoomLevel();
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                    marker.showInfoWindow();
                } else if ((currentState != lastMarkerState || forceUpdate) && currentLocation != null) {
                    // Here the phone marker uses the ring icon anchored at its center, unlike the
                    // top-anchored icon in onLocationChanged.
                    MarkerOptions phoneMarkerOptions = new MarkerOptions();
                    phoneMarkerOptions.visible(true);
                    phoneMarkerOptions.title(selectedDevice.getName());
                    LatLng markerLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    phoneMarkerOptions.position(markerLatLng);
                    phoneMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_ring_marker));
                    phoneMarkerOptions.anchor(0.5f, 0.5f);
                    map.clear();
                    marker = map.addMarker(phoneMarkerOptions);
                    marker.setTag(selectedDevice);
                    float cameraZoom = map.getCameraPosition().zoom;
                    if (!userZoomed) {
                        cameraZoom = getSavedZoomLevel();
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                    marker.showInfoWindow();
                }
                // Updated whenever the redraw check passes, even if the state-4 branch drew
                // nothing.
                lastMarkerState = currentState;
            }
        }
    }

    /**
     * Same redraw rules as updateMarkerForDevice, but it expects the address of a set
     * selectedDevice; without a selected device it does nothing.
     */
    private void refreshMarker(boolean forceUpdate) {
        // Called with false from handleConnectionChange and with true from refreshMarkerOnUi; both
        // run on the UI thread.
        if (bleService != null && map != null && selectedDevice != null) {
            MarkerOptions markerOptions = bleService.getMarkerOptions(selectedDevice.getAddress());
            int currentState = bleService.getConnectState(selectedDevice.getAddress());
            if (markerOptions != null) {
                if (currentState != lastMarkerState || lastMarkerState == 4 || forceUpdate) {
                    if (currentState != 4) {
                        map.clear();
                        LatLng markerLatLng = new LatLng(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
                        marker = map.addMarker(markerOptions);
                        marker.setTag(selectedDevice);
                        float cameraZoom = map.getCameraPosition().zoom;
                        if (!userZoomed) {
                            cameraZoom = getSavedZoomLevel();
                        }
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                        marker.showInfoWindow();
                    } else if ((currentState != lastMarkerState || forceUpdate) && currentLocation != null) {
                        MarkerOptions phoneMarkerOptions = new MarkerOptions();
                        phoneMarkerOptions.visible(true);
                        phoneMarkerOptions.title(selectedDevice.getName());
                        LatLng markerLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        phoneMarkerOptions.position(markerLatLng);
                        phoneMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_ring_marker));
                        phoneMarkerOptions.anchor(0.5f, 0.5f);
                        map.clear();
                        marker = map.addMarker(phoneMarkerOptions);
                        marker.setTag(selectedDevice);
                        float cameraZoom = map.getCameraPosition().zoom;
                        if (!userZoomed) {
                            cameraZoom = getSavedZoomLevel();
                        }
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, cameraZoom));
                        marker.showInfoWindow();
                    }
                    lastMarkerState = currentState;
                }
            }
        }
    }

    /**
     * A null device always stops the blink, whatever the alert state.
     */
    private void updatePulseForDevice(final BleConnStateData dev, final int alertState) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dev == null) {
                    pulseLayout.clearAnimation();
                } else if (alertState > 0) {
                    pulseLayout.startAnimation(pulseAnimation);
                } else {
                    pulseLayout.clearAnimation();
                }
            }
        });
    }

    /**
     * Expects a bound service, which holds at its only call site in onServiceConnected; each
     * device goes through the service's handler before the list is given to the menu.
     */
    private void syncDeviceList() {
        List<BleConnStateData> devices = bleService.getActiveDevices();
        int index = 0;
        while (index < devices.size()) {
            BleConnStateData device = devices.get(index);
            bleService.handleConnStateData(device);
            index++;
        }
        deviceListFragment.setDevices(devices);
    }

    @Override
    public void onPause() {
        if(map!=null){
            float zoom = map.getCameraPosition().zoom;
            SharedPreferences sharedPreferences =
                    getSharedPreferences("szeureka_bleinstall", MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putFloat("szeureka_map level",zoom);
            edit.apply();
        }
        super.onPause();
        unbindBleService();
        disconnectApiClient();
        //Local receiver should be declared unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleEventReceiver);
    }

    private void disconnectApiClient() {
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    /**
     * bleService is cleared here because an explicit unbind does not trigger
     * onServiceDisconnected.
     */
    private void unbindBleService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bleService = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", deviceListFragment);
    }

    /**
     * True when the URI is null or contains "external"; this choice decides between the storage
     * and location requests.
     */
    private boolean isRingtoneOnExternal() {
        String ringtoneUrl = getRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        return ringtoneUrl == null || ringtoneUrl.contains("external");
    }

    /**
     * Tries the default URI for the type, then the first valid ringtone; exceptions from either
     * are ignored so the next step still runs.
     */
    private String getRingtoneUri(int ringtoneType) {
        Uri ringtoneUri = null;
        try {
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        } catch (Exception e) {
        }
        if (ringtoneUri == null) {
            try {
                ringtoneUri = RingtoneManager.getValidRingtoneUri(context);
            } catch (Exception e) {
            }
        }
        if (ringtoneUri == null || ringtoneUri.toString() == null) {
            return "";
        }
        return ringtoneUri.toString();
    }

    /**
     * Only on API 24 and above, and only when notification policy access is missing; a dialog that
     * is already showing is dismissed first so that two never stack.
     */
    private void showNotificationPolicyDialog() {
        if (Build.VERSION.SDK_INT > 23) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                if (policyDialog != null && policyDialog.isShowing()) {
                    policyDialog.dismiss();
                }
                policyDialog = new ConfirmDialog2(context);
                policyDialog.setMessage(R.string.noti_permission_title);
                policyDialog.setPositiveButton(R.string.btn_go, new ConfirmDialog2.PositiveButtonListener() {
                    @Override
                    public void onClick() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        context.startActivity(intent);
                        policyDialog.dismiss();
                    }
                });
                policyDialog.setNegativeButton(R.string.btn_cancel, new ConfirmDialog2.NegativeButtonListener() {
                    @Override
                    public void onClick() {
                        policyDialog.dismiss();
                    }
                });
                policyDialog.show();
            }
        }
    }

    /**
     * Runs on the main thread, so UI changes can be made directly. Events are ignored while the
     * service is unbound, including the logout result, which the service posts as a BleDevice
     * with the key in its command and the result in its result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleDevice event){

        String command = event.getCommand();
        if(command == null )return;
        if(bleService == null)return;
        if("logout result".equals(command)){
            int response = event.getResult();
            // Only a result of 0 leaves this screen for StartFlashActivity and finishes it; other
            // results are ignored.
            if(response == 0){
                Intent startIntent = new Intent();
                startIntent.setClass(context, StartFlashActivity.class);
                startActivity(startIntent);
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BleSession event){

        // Each command only acts when its address matches the selected device, and events are
        // dropped while the service is unbound.
        String command = event.getCommand();
        if(command == null )return;
        if(bleService == null)return;
        if("broad disconnect device lost address".equals(command)){
            if(selectedDevice == null)return;
            String address = event.getDeviceAddress();
            if(address == null)return;
            // Lost and connected events lead to the same refresh; the connection state read from
            // the service decides whether the marker changes.
            if(selectedDevice.getAddress().equals(address)){
                refreshConnectionState();
            }

        }else if("broad connect device current address".equals(command)){
            if(selectedDevice == null)return;
            String address = event.getDeviceAddress();
            if(address == null)return;
            if(selectedDevice.getAddress().equals(address)){
                refreshConnectionState();
            }
        }else if("result broadcast fcm info".equals(command)){
            String sourceAddress = event.getDeviceAddress();
            if(selectedDevice == null || sourceAddress == null)return;
            String currentAddress = selectedDevice.getAddress();
            if(sourceAddress.equals(currentAddress)){
                // The device is replaced with the service's copy before the views and the
                // connection state are refreshed.
                selectedDevice = bleService.getDeviceByMac(sourceAddress);
                updateDeviceState(selectedDevice);
                refreshConnectionState();
            }
        }
    }
}
