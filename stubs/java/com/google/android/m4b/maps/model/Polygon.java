// Stand-in for com.google.android.m4b.maps.model.Polygon (Google Maps SDK for Business, not served
// here): an area added to a GoogleMap with its options, shown or hidden.
package com.google.android.m4b.maps.model;

public final class Polygon {
    private final PolygonOptions options;
    private boolean visible = true;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public PolygonOptions getOptions() {
        return options;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
