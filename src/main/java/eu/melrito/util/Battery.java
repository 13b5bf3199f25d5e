package eu.melrito.util;

import android.graphics.drawable.Drawable;

import cz.solledor.nil.App;

import seven.solution.R;

/**
 * Battery icons for a charge level in percent (0 to 100).
 */
public class Battery {

    public static Drawable getBattery(Integer batteryLevel) {
        return App.getContext().getResources().getDrawable(getBatteryResourceId(batteryLevel));
    }

    /**
     * Five steps: below 10 % empty, then a quarter, a half, three quarters and full from 90 %.
     */
    public static int getBatteryResourceId(Integer batteryLevel) {
        int level = batteryLevel;
        if (level < 10) {
            return R.drawable.ic_battery_level_0;
        } else if (level < 35) {
            return R.drawable.ic_battery_level_25;
        } else if (level < 65) {
            return R.drawable.ic_battery_level_50;
        } else if (level < 90) {
            return R.drawable.ic_battery_level_75;
        }
        return R.drawable.ic_battery_level_100;
    }
}
