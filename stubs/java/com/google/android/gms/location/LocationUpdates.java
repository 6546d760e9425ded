// Part of the stand-in for Google Play services location (not a library class): hands a LocationRequest on to
// Android's LocationManager, so the platform's providers (and Robolectric's ShadowLocationManager) drive the fixes.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Executor;

abstract class LocationUpdates implements android.location.LocationListener {
    private final Context context;
    private final LocationManager manager;

    LocationUpdates(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    abstract void deliver(List<Location> locations);

    /** The provider whose power and accuracy match the request's priority. */
    static String providerFor(int priority) {
        // The library fuses every source; here each priority picks a single platform provider, so
        // BALANCED and LOW_POWER both use the network provider.
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    /** Starts the updates; without a location permission it throws SecurityException, as the library does. */
    void start(LocationRequest request, Looper looper) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
        String provider = providerFor(request.getPriority());
        final Handler handler = new Handler(looper);
        if (Build.VERSION.SDK_INT >= 31) {
            android.location.LocationRequest platformRequest =
                    new android.location.LocationRequest.Builder(request.getInterval())
                            .setMinUpdateIntervalMillis(request.getFastestInterval())
                            .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                            .setQuality(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                                    ? android.location.LocationRequest.QUALITY_HIGH_ACCURACY
                                    : request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                                    ? android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY
                                    : android.location.LocationRequest.QUALITY_LOW_POWER)
                            .build();
            manager.requestLocationUpdates(provider, platformRequest, new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            }, this);
        } else {
            // Before API 31, the platform receives only the fastest interval, as minTime; the
            // request's interval and max wait time are dropped.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, this, looper);
        }
    }

    void stop() {
        manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        deliver(java.util.Collections.singletonList(location));
    }

    @Override
    public void onLocationChanged(List<Location> locations) {
        deliver(locations);
    }
}
