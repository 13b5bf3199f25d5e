package cz.solledor.nil.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Check that Google Play services can be used on the device.
 */
public final class GooglePlayService {

    public static final int REQUEST_RESOLVE = 9000;

    private GooglePlayService() {
    }

    /**
     * True when Play services are usable. Otherwise, if the user can fix it (install or update),
     * the system dialog offering the fix is shown.
     */
    public static boolean isAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(status)) {
            Dialog dialog = availability.getErrorDialog(activity, status, REQUEST_RESOLVE);
            if (dialog != null) {
                dialog.show();
            }
        }
        return false;
    }
}
