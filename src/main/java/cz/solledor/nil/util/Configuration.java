package cz.solledor.nil.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import cz.solledor.nil.App;

import java.util.Locale;

/**
 * Settings kept in the app's default SharedPreferences, the same file the preference screens
 * write.
 */
public final class Configuration {

    private Configuration() {
    }

    public static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return getPreferences(ctx).getBoolean(key, defValue);
    }

    public static int getInt(Context ctx, String key, int defValue) {
        return getPreferences(ctx).getInt(key, defValue);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return getPreferences(ctx).getString(key, defValue);
    }

    public static void set(Context ctx, String key, String value) {
        getPreferences(ctx).edit().putString(key, value).apply();
    }

    public static void set(Context ctx, String key, int value) {
        getPreferences(ctx).edit().putInt(key, value).apply();
    }

    public static void set(Context ctx, String key, boolean value) {
        getPreferences(ctx).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context ctx, String key) {
        getPreferences(ctx).edit().remove(key).apply();
    }

    /**
     * True when every bit of flag is set in the int stored under key.
     */
    public static boolean isFlagSet(Context ctx, String key, int flag) {
        return (getInt(ctx, key, 0) & flag) == flag;
    }

    /**
     * Language code of the device locale, e.g. "en" or "cs".
     */
    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the app is built debuggable.
     */
    public static boolean isDebugBuild(Context ctx) {
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean hasCamera() {
        return App.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
