// Stand-in for com.google.android.m4b.maps.model.LatLngBounds (Google Maps SDK for Business, not
// served here): the box between a south-west and a north-east corner.
package com.google.android.m4b.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
