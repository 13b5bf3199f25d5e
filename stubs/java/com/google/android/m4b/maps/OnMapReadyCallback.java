// Stand-in for com.google.android.m4b.maps.OnMapReadyCallback (Google Maps SDK for Business, not
// served here): the callback SupportMapFragment.getMapAsync calls with the map.
package com.google.android.m4b.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
