// Stand-in for com.google.android.m4b.maps.model.CameraPosition (Google Maps SDK for Business, not
// served here): where the map camera looks (target), its zoom, tilt and bearing.
package com.google.android.m4b.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
