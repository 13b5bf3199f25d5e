// Stand-in for com.google.android.m4b.maps.model.CircleOptions (Google Maps SDK for Business, not
// served here): centre and radius in metres of a circle, with getters to read back; its colours are
// not drawn.
package com.google.android.m4b.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
