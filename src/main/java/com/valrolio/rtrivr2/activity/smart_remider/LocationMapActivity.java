/*
 * Lets the user pick a place and radius for a location reminder on a map, then returns the
 * reminder to the caller. The reminder arrives as a parcelable inside a bundle extra. When it is
 * absent, a new one is built with defaults; otherwise its stored coordinates become the starting
 * camera position. Each time the camera settles, currentLatLng is updated, the radius circle is
 * re-centred, and the centre is reverse-geocoded into the address field. Typing an address
 * geocodes it into a suggestion list, and tapping a row moves the camera. Save writes the name,
 * address, centre and radius into the reminder and returns it with RESULT_OK.
 */
package com.valrolio.rtrivr2.activity.smart_remider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.valrolio.rtrivr2.R;
import com.valrolio.rtrivr2.adapters.AddressAdapter;
import com.valrolio.rtrivr2.model.SmartReminderBean;
import com.valrolio.rtrivr2.permission.PermissionHelper;
import com.valrolio.rtrivr2.ui.ConfirmDialog2;
import com.valrolio.rtrivr2.ui.LightEditText;
import com.valrolio.rtrivr2.util.AddressFormatter;
import com.valrolio.rtrivr2.util.AddressLookup;
import com.valrolio.rtrivr2.util.AppPrefs;
import com.valrolio.rtrivr2.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Request code handed to LocationHelper. When a result with this code comes back OK,
     * onActivityResult retries the location request.
     */
    private static int REQUEST_LOCATION_SETTINGS = 20003;
    private String deviceAddress;
    private String userEmail;
    private ConfirmDialog2 locationDialog;
    private EditText nameInput;
    private AddressAdapter addressAdapter;
    private List<Address> addresses = new ArrayList<>();
    private ListView suggestionList;
    private LightEditText addressInput;
    private SeekBar radiusSeekBar;
    private GoogleMap map;
    private FragmentActivity activity;
    private InputMethodManager inputMethodManager;
    private Circle radiusCircle;
    private AddressLookup addressLookup;
    private ImageView clearButton;
    /**
     * Set only when an existing reminder is passed in. It then overrides any live location fix as
     * the starting centre.
     */
    private LatLng initialLatLng;
    /**
     * The centre the reminder will be saved at. The camera-idle listener updates it each time the
     * map settles.
     */
    private LatLng currentLatLng;
    private LocationCallback locationCallback;
    private SmartReminderBean reminder;
    /**
     * Starts as the reminder's stored address and is replaced by each reverse-geocode result. A
     * picked suggestion changes it only through the camera idle that follows its camera move.
     */
    private String addressName;

    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionResult(int requestCode) {
            // Acts only for request code 98, once the map exists and fine or coarse location is
            // granted. A result that arrives before onMapReady changes nothing.
            if (requestCode == 98 &&
                    map != null &&
                    (PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                map.setMyLocationEnabled(true);
            }
        }
    };
    public void doClick(View view){
        switch (view.getId()) {
            case 2131231053:
            case 2131231054:
                // The cancel ids return result code 2, which SmartReminderActivity ignores because
                // it acts only on RESULT_OK.
                setResult(2, new Intent());
                finish();
                break;

            case R.id.button_save:
                String name = nameInput.getText().toString().trim();
                // A blank name after trimming saves nothing and keeps the screen open.
                if("".equals(name)) {
                    return;
                }
                reminder.setLocationName(name);
                reminder.setAddressName(addressName);
                reminder.setLat(currentLatLng.latitude);
                reminder.setLon(currentLatLng.longitude);
                // The seek bar starts at a radius of 50
                int radiusValue = radiusSeekBar.getProgress() + 50;
                reminder.setRadius(radiusValue);
                Intent intent = new Intent();
                Bundle reminderBundle = new Bundle();
                reminderBundle.putParcelable("EXTRA_SMARTBEAN", reminder);
                // The reminder is wrapped in a bundle under the same key as the bundle extra
                // itself, which is how SmartReminderActivity unpacks it.
                intent.putExtra("EXTRA_SMARTBEAN", reminderBundle);

                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if(requestCode == REQUEST_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            requestLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleRequestResult(activity, requestCode, permissions, grantResults, permissionCallback);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_location_map);
        activity = this;
        deviceAddress = getIntent().getStringExtra("devAddress");
        userEmail = getIntent().getStringExtra("com.valrolio.rtrivr2.EXTRA_LOGIN_EMAIL");
        int reminderIndex = getIntent().getIntExtra("EXTRA_INDEX", -1);

        Bundle reminderBundle = getIntent().getBundleExtra("EXTRA_SMARTBEAN");
        // The caller always sends the bundle, but for a new reminder the parcelable inside it is
        // null, which selects the branch below.
        reminder = reminderBundle.getParcelable("EXTRA_SMARTBEAN");

        if(reminder == null) {
            reminder = new SmartReminderBean();
            // The id is stored as a string, but SmartReminderActivity parses it with
            // Integer.valueOf when broadcasting, so it must stay numeric.
            reminder.setIdTimeStamp(String.valueOf(AppPrefs.getSecondsOfDay()));
            reminder.setDeviceMac(deviceAddress);
            reminder.setUsername(userEmail);
            reminder.setLocationName("Home");
            reminder.setAddressName("");
            reminder.setIsEnable(1);
        } else {
            // Must be editing a reminder
            initialLatLng = new LatLng(reminder.getLat(), reminder.getLon());
        }

        addressName = reminder.getAddressName();

        // initViews must run first, because checkPermissionsAndServices reads addressInput and
        // suggestionList.
        initViews();

        checkPermissionsAndServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates still running when no fix came end with the screen.
        if(locationCallback != null) {
            LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
        }
    }

    /**
     * One callback instance is kept and reused, so the removeLocationUpdates calls inside it and
     * in onDestroy match the registered request. Both onMapReady and a successful settings result
     * call this method.
     */
    private void requestLocationUpdates() {
        if(locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // When editing, the first result of any kind returns the camera to the stored
                    // place, stops updates and restores the stored address text. The fix itself is
                    // ignored.
                    if(initialLatLng != null) {
                        LatLng latLng = new LatLng(initialLatLng.latitude, initialLatLng.longitude);
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                        LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);
                        addressInput.setText(reminder.getAddressName());
                    } else {
                        // For a new reminder, the first non-null location centres the map at zoom
                        // 17 and stops updates. An empty or null result leaves updates running.
                        if (locationResult != null) {
                            if (locationResult.getLocations().size() > 0) {
                                Location location = locationResult.getLocations().get(0);
                                if (location != null) {
                                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                                    LocationHelper.getInstance(activity).removeLocationUpdates(locationCallback);

                                }
                            }
                        }
                    }
                }
            };
        }
        LocationHelper.getInstance(activity)
                .requestLocationUpdates(activity, locationCallback, REQUEST_LOCATION_SETTINGS, true);
    }

    private void checkPermissionsAndServices() {

        // The answer comes back through onRequestPermissionsResult and PermissionHelper to
        // permissionCallback.
        if(!PermissionHelper.hasLocationPermission(activity)) {
            PermissionHelper.requestLocationPermission(LocationMapActivity.this, PermissionHelper.LOCATION_PERMISSION, permissionCallback);
        }

        // Either provider being on is enough to skip the dialog.
        if(!isLocationEnabled()) {
            showLocationSettingsDialog();
        }

        // Fetched here but used only in listeners set up in initViews, which fire on user taps
        // after onCreate has finished.
        inputMethodManager = (InputMethodManager)addressInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Until this adapter exists, the text watcher skips geocoding, so text set during setup
        // starts no lookup.
        addressAdapter = new AddressAdapter(activity, addresses);
        suggestionList.setAdapter(addressAdapter);

    }

    private void initViews() {


        nameInput = findViewById(R.id.et_smart_name);
        nameInput.setText( reminder.getLocationName());
        nameInput.setSelection(reminder.getLocationName().length());
        nameInput.clearFocus();

        suggestionList = findViewById(R.id.list_suggestion);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Reads the list assigned by the last geocode result, which is the same list the
                // adapter shows, so the position matches the row.
                Address address = addresses.get(position);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                radiusCircle.setCenter(latLng);
                addressInput.setText(AddressFormatter.format(address));
                // Hide ListView
                suggestionList.setVisibility(View.GONE);
                // Making the field non-focusable again sends the next tap to the click listener,
                // which reopens the list and the keyboard.
                addressInput.setFocusable(false);
                // Hide keyboard
               inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);


            }
        });

        addressLookup = new AddressLookup(activity);

        addressInput = findViewById(R.id.et_location_value);
        // The field starts non-focusable so that the first tap runs onClick, which shows the
        // suggestions and keyboard, instead of just taking focus.
        addressInput.setFocusable(false);
        addressInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestionList.setVisibility(View.VISIBLE);
                addressInput.setFocusable(true);
                addressInput.setFocusableInTouchMode(true);
                addressInput.requestFocus();
                addressInput.requestFocusFromTouch();
               inputMethodManager.showSoftInput(addressInput,0);

            }
        });



        clearButton = findViewById(R.id.iv_clear_address);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressInput.setText("");
            }
        });

        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(!TextUtils.isEmpty(editable)) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }

                // Every non-empty change starts a forward geocode, including text written by
                // reverse geocoding or by picking a suggestion. Results replace the addresses list
                // object, which the row-click handler then reads.
                if(addressAdapter != null && !TextUtils.isEmpty(editable)) {
                    addressLookup.geocode(editable.toString().trim(), new AddressLookup.AddressListener() {
                        @Override
                        public void onResults(List<Address> results) {
                            addresses = results;
                            addressAdapter.setAddresses(addresses);
                        }
                    });
                }


            }
        });

        radiusSeekBar = findViewById(R.id.radiusSeekBar);
        // Progress is the radius minus 50, the inverse of the save step: a stored radius of 200
        // puts the bar at 150.
        radiusSeekBar.setProgress(reminder.getRadius()-50);
        radiusSeekBar.setEnabled(true);
        radiusSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int radius = progress + 50;
                if(radiusCircle != null) {
                    // Before the first camera idle there is no circle, and the bar value is picked
                    // up when the circle is created.
                    radiusCircle.setRadius(radius);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then map is null, and permissionCallback
        // checks for that.
        mapFragment.getMapAsync(this);
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The non-short-circuit OR queries both providers; the result is true if either one is
        // enabled.
        return gpsEnabled | networkEnabled;
    }

    private void showLocationSettingsDialog() {

        // Dismissing any open dialog first keeps only one on screen.
        if(locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }

        locationDialog = new ConfirmDialog2(activity);
        locationDialog.setMessage(R.string.message_warning_gps_proivider);
        locationDialog.setPositiveButton(2131690070, new ConfirmDialog2.PositiveButtonListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Settings is opened with plain startActivity, so returning from here does not
                // reach onActivityResult. The REQUEST_LOCATION_SETTINGS path is LocationHelper's.
                activity.startActivity(intent);
                locationDialog.dismiss();
            }
        });
        locationDialog.setNegativeButton(R.string.no_thanks, new ConfirmDialog2.NegativeButtonListener() {
            @Override
            public void onClick() {
                locationDialog.dismiss();
            }
        });
        locationDialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        if(map != null) {
            // Only fine location is checked here. A grant of coarse location alone is handled in
            // permissionCallback.
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                // The my-location dot is shown, but its re-centre button is hidden.
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    currentLatLng = map.getCameraPosition().target;

                    // The circle is created on the first idle with the seek bar's current radius.
                    // After that it is only moved, and the seek bar changes its size.
                    if(radiusCircle == null) {
                        CircleOptions circleOptions = new CircleOptions()
                                .center(currentLatLng)
                                .radius(radiusSeekBar.getProgress() + 50)
                                .strokeWidth(2f)
                                .strokeColor(Color.parseColor("#B1AEA6"))
                                .fillColor(Color.parseColor("#59B1AEA6"));

                        radiusCircle = map.addCircle(circleOptions);
                    } else {
                        radiusCircle.setCenter(currentLatLng);
                    }

                    // Writing the address text also fires the text watcher, so the suggestion list
                    // refreshes for the new centre.
                    addressLookup.reverseGeocode(currentLatLng.latitude, currentLatLng.longitude, new AddressLookup.AddressListener() {
                        @Override
                        public void onAddressFound(String textAddress) {
                            addressInput.setText(textAddress);
                            addressName = textAddress;
                        }

                        @Override
                        public void onFailure(String errorMessage) {

                        }
                    });
                }

            });

            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Only user gestures cancel pending lookups. Camera moves started by code let
                    // them finish.
                    if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        addressLookup.cancelAll();
                    }
                }
            });

            // An edited reminder opens at its stored place, with or without a location fix.
            if(initialLatLng != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 17));
            }

            // Runs for both new and edited reminders. For an edited one, the first result just
            // repeats the move above and restores the address text.
            requestLocationUpdates();
        }
    }
}
