// Stand-in for Google Play services maps' com.google.android.gms.maps.model.CircleOptions: what a new circle looks like.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's class, this stub has no getters and no z-index, visibility or clickable
 * settings.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10.0f;
    int strokeColor = 0xff000000;
    int fillColor = 0;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }
}
