// Stand-in for com.google.android.m4b.maps.model.TileProvider (Google Maps SDK for Business, not
// served here): where a tile overlay gets its tiles. The stand-in map draws no tiles, so nothing
// is asked of it here; UrlTileProvider gives each tile's address.
package com.google.android.m4b.maps.model;

public interface TileProvider {
}
