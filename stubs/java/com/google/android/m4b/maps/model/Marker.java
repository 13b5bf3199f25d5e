// Stand-in for com.google.android.m4b.maps.model.Marker (Google Maps SDK for Business, not served
// here): a marker added to a GoogleMap with its options; showing its info window is recorded on
// the map (GoogleMap.getInfoWindowMarker()).
package com.google.android.m4b.maps.model;

import com.google.android.m4b.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** The options the marker was added with (icon, anchor, ...). */
    public MarkerOptions getOptions() {
        return options;
    }

    /** Opens this marker's info window and closes any other one on the map. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.hideInfoWindow(this);
        map.getMarkers().remove(this);
    }
}
