// Stand-in for Google Play services maps' com.google.android.gms.maps.UiSettings: the map's own controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    /**
     * Unlike the library's, the compass, zoom-control and toolbar flags show or hide no control.
     */
    boolean compassEnabled = true;
    boolean zoomControlsEnabled = false;
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    /** The button shows only while the my-location layer is enabled too. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateMyLocationButton();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
