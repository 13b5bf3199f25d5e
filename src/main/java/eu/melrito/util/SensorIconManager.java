/*
 * Maps a sensor icon name to the drawable resource shown for it. Matching is exact and
 * case-sensitive, and any name not listed falls back to the unknown-sensor icon, so an
 * unrecognized name still yields a usable resource id.
 */
package eu.melrito.util;

import seven.solution.R;

public class SensorIconManager {

    /**
     * type must be non-null, because a switch on a null String throws NullPointerException; an
     * empty string takes the default branch.
     */
    public static int getResource(String type) {
        int resId;
        switch (type) {
            case "es-temperature":
                resId = R.drawable.ic_sensor_es_temperature;
                break;
            case "es-humidity":
                resId = R.drawable.ic_sensor_es_humidity;
                break;
            case "es-dead-band":
                resId = R.drawable.ic_sensor_es_dead_band;
                break;
            case "es-surface":
                resId = R.drawable.ic_sensor_es_surface;
                break;
            case "es-thermometer":
                resId = R.drawable.ic_sensor_es_thermometer;
                break;
            case "es-ruler":
                resId = R.drawable.ic_sensor_es_ruler;
                break;
            case "es-range":
                resId = R.drawable.ic_sensor_es_range;
                break;
            case "es-pump":
                resId = R.drawable.ic_sensor_es_pump;
                break;
            case "es-setting":
                resId = R.drawable.ic_sensor_es_setting;
                break;
            case "es-pressure":
                resId = R.drawable.ic_sensor_es_pressure;
                break;
            case "es-tank":
                resId = R.drawable.ic_sensor_es_tank;
                break;
            case "es-battery2":
                resId = R.drawable.ic_sensor_es_battery2;
                break;
            case "es-lighting":
                resId = R.drawable.ic_sensor_es_lighting;
                break;
            case "es-voltage":
                resId = R.drawable.ic_sensor_es_voltage;
                break;
            case "es-battery-voltage":
                // The drawable name here is shortened to battery_volt, unlike the other cases,
                // whose drawable names follow the type string.
                resId = R.drawable.ic_sensor_es_battery_volt;
                break;
            // Both the hyphen and underscore spellings select the same rotation icon; every other
            // case accepts one spelling.
            case "3d-rotation":
            case "3d_rotation":
                resId = R.drawable.ic_sensor_3d_rotation;
                break;
            case "es-tachometer":
                resId = R.drawable.ic_sensor_es_tachometer;
                break;
            case "es-timer":
                resId = R.drawable.ic_sensor_es_timer;
                break;
            case "es-pedal":
                resId = R.drawable.ic_sensor_es_pedal;
                break;
            case "es-heartbeat":
                resId = R.drawable.ic_sensor_es_heartbeat;
                break;
            // Unlisted names end here, including known names in a different letter case such as
            // ES-PUMP.
            default:
                resId = R.drawable.ic_sensor_es_unknown;
                break;
        }
        return resId;
    }
}
