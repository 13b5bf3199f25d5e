// Stand-in for com.google.android.m4b.maps.model.Circle (Google Maps SDK for Business, not served
// here): a circle added to a GoogleMap with its options.
package com.google.android.m4b.maps.model;

import com.google.android.m4b.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    private final CircleOptions options;

    public Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public CircleOptions getOptions() {
        return options;
    }

    public void remove() {
        map.getCircles().remove(this);
    }
}
