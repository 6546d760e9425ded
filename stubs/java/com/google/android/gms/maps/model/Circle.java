// Stand-in for Google Play services maps' com.google.android.gms.maps.model.Circle: a circle drawn on a map.
package com.google.android.gms.maps.model;

/**
 * Nothing draws this circle here, unlike the library, whose map shows it.
 */
public final class Circle {
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    public Circle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius must be non-negative");
        }
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        this.center = center;
    }

    /** Radius in metres. */
    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must be non-negative");
        }
        this.radius = radius;
    }
}
