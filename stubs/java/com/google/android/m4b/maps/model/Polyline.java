// Stand-in for com.google.android.m4b.maps.model.Polyline (Google Maps SDK for Business, not served
// here): a line added to a GoogleMap with its options.
package com.google.android.m4b.maps.model;

import com.google.android.m4b.maps.GoogleMap;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
