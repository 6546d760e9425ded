package com.valrolio.rtrivr2.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location updates from Android's LocationManager, handed to a Play services LocationCallback as
 * one-fix LocationResults on the main thread. One instance serves the whole app.
 */
public class LocationHelper {
    private static LocationHelper instance;

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new LocationHelper(activity.getApplicationContext());
        }
        return instance;
    }

    /**
     * Fixes every second from GPS, or from the network when GPS is off. With both off and
     * askToEnable set, the location settings open instead, and their result returns to the
     * activity under requestCode. Without location permission nothing starts.
     */
    public void requestLocationUpdates(FragmentActivity activity, final LocationCallback callback, int requestCode,
                                       boolean askToEnable) {
        String provider = LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        if (!locationManager.isProviderEnabled(provider)) {
            if (askToEnable) {
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            }
            return;
        }
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
            listeners.put(callback, listener);
        } catch (SecurityException e) {
            // Location permission not granted: no updates.
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
