package eu.melrito.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    /**
     * True when an app with the package name is installed.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
