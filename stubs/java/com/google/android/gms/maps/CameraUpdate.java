// Stand-in for Google Play services maps' com.google.android.gms.maps.CameraUpdate: a camera move to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update, from the camera before it. */
    CameraPosition applyTo(CameraPosition current) {
        // The current camera is ignored; positions here have no bearing or tilt.
        return CameraPosition.fromLatLngZoom(target, zoom);
    }
}
