/*
 * A lazily created singleton wraps two things: the platform LocationManager, used only to check
 * that a provider is on, and the fused location client, which delivers the fixes. A screen passes
 * its own callback to requestLocationUpdates and must pass that same object to
 * removeLocationUpdates to stop the updates.
 */
package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Fused location updates for the screens, delivered on the main thread. One instance serves the
 * whole app.
 */
public class LocationHelper {
    /**
     * Built from the application context, so it does not keep the first calling activity alive.
     */
    private static LocationHelper instance;

    private final LocationManager locationManager;
    private final FusedLocationProviderClient locationClient;

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * synchronized, so two threads cannot each create an instance. After the first call, the
     * activity passed in is ignored.
     */
    public static synchronized LocationHelper getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new LocationHelper(activity.getApplicationContext());
        }
        return instance;
    }

    /**
     * High-accuracy fixes about every second. With GPS and network location both off and
     * askToEnable set, the location settings open instead, and their result returns to the
     * activity under requestCode. Without location permission nothing starts.
     */
    public void requestLocationUpdates(FragmentActivity activity, LocationCallback callback, int requestCode,
                                       boolean askToEnable) {
        // Either provider being on is enough to go ahead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (askToEnable) {
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            }
            // Returns without starting updates even after the settings screen has been opened, so
            // the caller has to request again when the result arrives.
            return;
        }
        LocationRequest request = LocationRequest.create()
                .setInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            // The main looper makes the callback run on the UI thread, whichever thread made this
            // call.
            locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Location permission not granted: no updates.
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        locationClient.removeLocationUpdates(callback);
    }
}
