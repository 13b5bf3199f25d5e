// Stand-in for io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider
// of the SmartLocation library (not served here). It does the work through Android's
// LocationManager (the fallback path) instead of Play services.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

/**
 * Asks the best enabled location provider for updates (one update with singleUpdate) and hands them
 * to the listener on the main thread. Without an enabled provider or without the location
 * permission no update comes.
 */
public class LocationGooglePlayServicesWithFallbackProvider {

    private static final String TAG = "LocationProvider";

    private final Context context;

    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
        this.context = context;
    }

    public void start(final OnLocationUpdatedListener listener, LocationParams params, boolean singleUpdate) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(params.getAccuracy());
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            Log.w(TAG, "no location provider enabled");
            return;
        }

        try {
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            if (singleUpdate) {
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            } else {
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }
}
