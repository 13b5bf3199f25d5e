// Stand-in for com.google.android.m4b.maps.model.TileOverlayOptions (Google Maps SDK for Business,
// not served here): a layer of tiles drawn over the base map, given by its tile provider.
package com.google.android.m4b.maps.model;

public final class TileOverlayOptions {
    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        return this;
    }
}
