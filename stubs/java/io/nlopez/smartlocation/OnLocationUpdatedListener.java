// Stand-in for io.nlopez.smartlocation.OnLocationUpdatedListener of the SmartLocation library (not
// served here): only what the app calls.
package io.nlopez.smartlocation;

import android.location.Location;

/**
 * Receives the location that {@link SmartLocation.LocationControl#start} obtains.
 */
public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);
}
