/*
 * Holds a latitude and longitude pair as mutable public doubles, with no range checks.
 */
package eu.melrito.model;

/**
 * A point in degrees.
 */
public class Coordinate {
    public double lat;
    public double lng;

    public Coordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
