// Stand-in for Google Play services maps' com.google.android.gms.maps.model.Marker: a marker placed on a map.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Wiring to the map that holds the marker (the stand-in's own, not part of the library's API). */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private boolean visible;
    private Object tag;

    public Marker(MarkerOptions options, Owner owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("Position must be specified in MarkerOptions");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A hidden marker also loses its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            owner.hideInfoWindow(this);
        }
    }

    /** Shows the info window when the marker is visible. */
    public void showInfoWindow() {
        if (visible) {
            owner.showInfoWindow(this);
        }
    }
}
