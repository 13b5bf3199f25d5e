// Stand-in for com.google.android.m4b.maps.model.BitmapDescriptorFactory (Google Maps SDK for
// Business, not served here): makes marker images.
package com.google.android.m4b.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
