// Stand-in for Google Play services location's com.google.android.gms.location.LocationServices: the entry points
// to fused location, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    /** The API to add to a GoogleApiClient for FusedLocationApi. */
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, LocationUpdates> requests = new HashMap<>();

        @Override
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationUpdates earlier = requests.remove(listener);
            if (earlier != null) {
                earlier.stop();
            }
            LocationUpdates updates = new LocationUpdates(client.getContext()) {
                @Override
                void deliver(List<Location> locations) {
                    // A disconnected client gets no more fixes: its request ends here.
                    if (!client.isConnected()) {
                        stop();
                        requests.remove(listener, this);
                        return;
                    }
                    for (Location location : locations) {
                        listener.onLocationChanged(location);
                    }
                }
            };
            // Fixes go to the main thread here whichever thread made the request; the library
            // calls the listener on the calling thread, which must be a prepared looper thread.
            updates.start(request, Looper.getMainLooper());
            requests.put(listener, updates);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
