package cz.solledor.nil.util;

import android.app.Activity;

/**
 * Receiver of a Permission check.
 */
public interface PermissionCallback {

    /**
     * Called once all permissions of the check are granted.
     */
    void permissionCallback();

    /**
     * The activity that asks for the permissions.
     */
    Activity getActivity();
}
