// Stand-in for io.nlopez.smartlocation.location.config.LocationParams of the SmartLocation library
// (not served here): only the BEST_EFFORT preset the app uses.
package io.nlopez.smartlocation.location.config;

import android.location.Criteria;

/**
 * How accurate the requested location should be, as a {@link Criteria} accuracy.
 */
public class LocationParams {

    /** The most accurate provider that is switched on (GPS, else the network one). */
    public static final LocationParams BEST_EFFORT = new LocationParams(Criteria.ACCURACY_FINE);

    private final int accuracy;

    private LocationParams(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
