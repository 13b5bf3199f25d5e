// Stand-in for io.nlopez.smartlocation.SmartLocation of the SmartLocation library (not served
// here): only what the app calls (with(context).location(provider), config, oneFix, start).
package io.nlopez.smartlocation;

import android.content.Context;

import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

/**
 * Entry point: {@code SmartLocation.with(context).location(provider)} gives a control that is
 * configured and then started with a listener.
 */
public class SmartLocation {

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location(LocationGooglePlayServicesWithFallbackProvider provider) {
        return new LocationControl(provider);
    }

    /**
     * A location request: the provider's updates go to the listener, all of them until the app
     * stops them, or a single one after oneFix().
     */
    public static class LocationControl {

        private final LocationGooglePlayServicesWithFallbackProvider provider;
        private LocationParams params = LocationParams.BEST_EFFORT;
        private boolean oneFix = false;

        private LocationControl(LocationGooglePlayServicesWithFallbackProvider provider) {
            this.provider = provider;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        public LocationControl oneFix() {
            this.oneFix = true;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            provider.start(listener, params, oneFix);
        }
    }
}
