// Stand-in for Google Play services location's com.google.android.gms.location.FusedLocationProviderApi (the
// GoogleApiClient way to get fixes, LocationServices.FusedLocationApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Has no removeLocationUpdates, and requests return nothing rather than a PendingResult.
 */
public interface FusedLocationProviderApi {
    /**
     * Sends fixes to the listener on the main thread while the client stays connected. Asking again with the
     * same listener replaces the earlier request.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
