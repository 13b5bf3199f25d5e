// Stand-in for com.google.android.m4b.maps.model.BitmapDescriptor (Google Maps SDK for Business,
// not served here): a marker image, kept as the drawable resource it was made from.
package com.google.android.m4b.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
