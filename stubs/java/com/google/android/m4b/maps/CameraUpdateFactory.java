// Stand-in for com.google.android.m4b.maps.CameraUpdateFactory (Google Maps SDK for Business, not
// served here): makes the camera changes the app asks for. Zoom stays within 2 to 21; tilt and
// bearing are kept as they are.
package com.google.android.m4b.maps;

import android.view.View;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(c.target, clampZoom(zoom), c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(c.target, clampZoom(c.zoom + 1), c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition c = map.getCameraPosition();
                return new CameraPosition(target, clampZoom(zoom), c.tilt, c.bearing);
            }
        };
    }

    /**
     * Fits the bounds into the map view less the padding on each side. The map must have been laid
     * out: a map view without a size gives an IllegalStateException when this is applied.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                View view = map.getView();
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    throw new IllegalStateException("newLatLngBounds(bounds, padding) needs a laid-out map view; this one has no size yet");
                }
                return fit(map, bounds, view.getWidth(), view.getHeight(), padding);
            }
        };
    }

    /**
     * Fits the bounds into a box of the given size less the padding on each side, whatever the
     * size of the map view.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    /**
     * Centres the bounds and takes the highest zoom at which they fit; a single point takes the
     * highest zoom.
     */
    static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            // the bounds cross the 180th meridian
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);

        double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
                Math.max(1, height - 2 * padding) / (south - north));
        double zoom = Math.log(scale / Projection.worldSize(0, map.getView())) / Math.log(2);

        LatLng target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        CameraPosition c = map.getCameraPosition();
        return new CameraPosition(target, clampZoom((float) zoom), c.tilt, c.bearing);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
