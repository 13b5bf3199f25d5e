/*
 * Logs an exception at error level under the Debug tag, with its stack trace.
 */
package eu.melrito.util;

import android.util.Log;

public class Debug {
    public static final String TAG = "Debug";

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
