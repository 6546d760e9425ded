// Stand-in for Google Play services location's com.google.android.gms.location.FusedLocationProviderClient.
// The library returns a Task from both calls; here they return nothing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    /** Shared by all clients, as the one fused provider behind them is. */
    private static final Map<LocationCallback, LocationUpdates> requests = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Sends fixes to the callback on the looper's thread (the caller's when null) until removed. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationUpdates updates = new LocationUpdates(context) {
            @Override
            void deliver(List<Location> locations) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        };
        updates.start(request, looper != null ? looper : Looper.myLooper());
        requests.put(callback, updates);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationUpdates updates = requests.remove(callback);
        if (updates != null) {
            updates.stop();
        }
    }
}
