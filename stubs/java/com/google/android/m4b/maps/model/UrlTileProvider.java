// Stand-in for com.google.android.m4b.maps.model.UrlTileProvider (Google Maps SDK for Business, not
// served here): a tile provider whose tiles (of the given pixel size) are loaded from the address
// getTileUrl gives for tile x, y at a zoom (null: no tile there).
package com.google.android.m4b.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
