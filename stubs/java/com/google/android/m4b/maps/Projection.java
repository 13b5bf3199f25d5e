// Stand-in for com.google.android.m4b.maps.Projection (Google Maps SDK for Business, not served
// here): converts between LatLng and pixels of the map view for the camera it was taken at, with
// a north-up Web Mercator world 256 dp wide at zoom 0 (2^zoom times that at other zooms), the
// camera target in the middle of the view.
package com.google.android.m4b.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.width = view.getWidth();
        this.height = view.getHeight();
        this.worldSize = worldSize(camera.zoom, view);
    }

    public Point toScreenLocation(LatLng location) {
        double px = (x(location.longitude) - x(camera.target.longitude)) * worldSize + width / 2.0;
        double py = (y(location.latitude) - y(camera.target.latitude)) * worldSize + height / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / worldSize;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(y), longitude(x));
    }

    /** Width of the whole world in pixels at a zoom. */
    static double worldSize(float zoom, View view) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Longitude to a world x from 0 (180° W) to 1 (180° E). */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a Mercator world y from 0 (north) to 1 (south). */
    static double y(double latitude) {
        double rad = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI);
    }

    static double longitude(double x) {
        double longitude = x * 360 - 180;
        // A world x past either edge comes round the other side.
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
