/*
 * Base of parcelable unit notices: subclasses supply position, coordinates and time, while the
 * type code picks the notice's icon key, display name and drawable from two parallel tables. Every
 * lookup first clamps the code with getTypeIndex, so any int, including negative or future codes,
 * lands on a valid row, with row 0 standing for an unknown event. The two tables are read at the
 * same index, so a new type needs an entry at the same position in both, and keeping their lengths
 * equal keeps the clamp, which uses TYPE_KEYS' length, inside TYPE_RESOURCES as well.
 */
package eu.melrito;

import android.content.Context;
import android.os.Parcelable;

import seven.solution.R;

/**
 * Event notice of a unit (a trip-book notice or an alert). The type code chooses the name and the
 * icon.
 */
public abstract class BaseNotice implements Parcelable {

    /**
     * Icon keys of the notice types for BaloonLayout; the index is the type code. Code 0 and codes
     * outside the table are an unknown event.
     */
    public static final String[] TYPE_KEYS = {
            /*  0 */ "uknown",
            /*  1 */ "alarm_emm",
            /*  2 */ "alarm_meter",
            /*  3 */ "batery",
            /*  4 */ "begin_trip",
            /*  5 */ "crosed_any_geo",
            /*  6 */ "crosed_geo",
            /*  7 */ "data_limit",
            /*  8 */ "data_not_rec",
            /*  9 */ "data_rec",
            /* 10 */ "doesnot_ent_geo",
            /* 11 */ "ent_or_leav_geo",
            /* 12 */ "ent_any_geo",
            /* 13 */ "ent_geo",
            /* 14 */ "event_geo",
            /* 15 */ "fuel_lost",
            /* 16 */ "input_data",
            /* 17 */ "invalid_data",
            /* 18 */ "is_not_in_geo",
            /* 19 */ "lea_any_geo",
            /* 20 */ "lea_geo",
            /* 21 */ "lecense",
            /* 22 */ "low_sms",
            /* 23 */ "not_out_ignition",
            /* 24 */ "no_emm_data",
            /* 25 */ "no_event",
            /* 26 */ "not_left_geo",
            /* 27 */ "not_start",
            /* 28 */ "off_of_route",
            /* 29 */ "on_route",
            /* 30 */ "route_end",
            /* 31 */ "route_start",
            /* 32 */ "power_down",
            /* 33 */ "power_up",
            /* 34 */ "reminder",
            /* 35 */ "service",
            /* 36 */ "sleep_end",
            /* 37 */ "sleep_start",
            /* 38 */ "sos",
            /* 39 */ "speed_limit",
            /* 40 */ "stop_in_group",
            /* 41 */ "stoped",
            /* 42 */ "stoped_more_than",
            /* 43 */ "tech_control",
            /* 44 */ "traveled_from_refuel",
            /* 45 */ "unauthor_rider",
            /* 46 */ "voltage_degrease",
            /* 47 */ "pet_reminder"
    };

    /**
     * Name (string) and icon (drawable) of each notice type, indexed as TYPE_KEYS.
     */
    public static final int[][] TYPE_RESOURCES = {
            /*  0 */ {R.string.notice_type_uknown, R.drawable.ic_notice_unknown},
            /*  1 */ {R.string.notice_type_alarm_emm, R.drawable.ic_notice_alarm_emm},
            /*  2 */ {R.string.notice_type_alarm_meter, R.drawable.ic_notice_alarm_meter},
            /*  3 */ {R.string.notice_type_batery, R.drawable.ic_notice_battery},
            /*  4 */ {R.string.notice_type_begin_trip, R.drawable.ic_notice_begin_trip},
            /*  5 */ {R.string.notice_type_crosed_any_geo, R.drawable.ic_notice_crossed_any_geofence},
            /*  6 */ {R.string.notice_type_crosed_geo, R.drawable.ic_notice_crossed_geofence},
            /*  7 */ {R.string.notice_type_data_limit, R.drawable.ic_notice_data_limit},
            /*  8 */ {R.string.notice_type_data_not_rec, R.drawable.ic_notice_data_not_received},
            /*  9 */ {R.string.notice_type_data_rec, R.drawable.ic_notice_data_receive},
            /* 10 */ {R.string.notice_type_doesnot_ent_geo, R.drawable.ic_notice_doesnot_enter_geofence},
            /* 11 */ {R.string.notice_type_ent_or_leav_geo, R.drawable.ic_notice_enter_or_leave_geofence},
            /* 12 */ {R.string.notice_type_ent_any_geo, R.drawable.ic_notice_enters_any_geofence},
            /* 13 */ {R.string.notice_type_ent_geo, R.drawable.ic_notice_enters_geofence},
            /* 14 */ {R.string.notice_type_event_geo, R.drawable.ic_notice_event_received},
            /* 15 */ {R.string.notice_type_fuel_lost, R.drawable.ic_notice_fuel_lost},
            /* 16 */ {R.string.notice_type_input_data, R.drawable.ic_notice_input_data},
            /* 17 */ {R.string.notice_type_invalid_data, R.drawable.ic_notice_invalid_data},
            /* 18 */ {R.string.notice_type_is_not_in_geo, R.drawable.ic_notice_is_not_in_geofence},
            /* 19 */ {R.string.notice_type_lea_any_geo, R.drawable.ic_notice_leaves_any_geofence},
            /* 20 */ {R.string.notice_type_lea_geo, R.drawable.ic_notice_leaves_geofence},
            /* 21 */ {R.string.notice_type_lecense, R.drawable.ic_notice_license},
            /* 22 */ {R.string.notice_type_low_sms, R.drawable.ic_notice_low_sms_count},
            /* 23 */ {R.string.notice_type_not_out_ignition, R.drawable.ic_notice_motion_without_ignition},
            /* 24 */ {R.string.notice_type_no_emm_data, R.drawable.ic_notice_no_emm_data},
            /* 25 */ {R.string.notice_type_no_event, R.drawable.ic_notice_no_event},
            /* 26 */ {R.string.notice_type_not_left_geo, R.drawable.ic_notice_not_left_geofence},
            /* 27 */ {R.string.notice_type_not_start, R.drawable.ic_notice_not_start},
            /* 28 */ {R.string.notice_type_off_of_route, R.drawable.ic_notice_off_of_route},
            /* 29 */ {R.string.notice_type_on_route, R.drawable.ic_notice_on_route},
            /* 30 */ {R.string.notice_type_route_end, R.drawable.ic_notice_on_route_end},
            /* 31 */ {R.string.notice_type_route_start, R.drawable.ic_notice_on_route_start},
            /* 32 */ {R.string.notice_type_power_down, R.drawable.ic_notice_power_down},
            /* 33 */ {R.string.notice_type_power_up, R.drawable.ic_notice_power_up},
            /* 34 */ {R.string.notice_type_reminder, R.drawable.ic_notice_reminder},
            /* 35 */ {R.string.notice_type_service, R.drawable.ic_notice_service},
            /* 36 */ {R.string.notice_type_sleep_end, R.drawable.ic_notice_sleep_mode_end},
            /* 37 */ {R.string.notice_type_sleep_start, R.drawable.ic_notice_sleep_mode_start},
            /* 38 */ {R.string.notice_type_sos, R.drawable.ic_notice_sos},
            /* 39 */ {R.string.notice_type_speed_limit, R.drawable.ic_notice_speed_limit},
            /* 40 */ {R.string.notice_type_stop_in_group, R.drawable.ic_notice_stop_in_group},
            /* 41 */ {R.string.notice_type_stoped, R.drawable.ic_notice_stopped},
            /* 42 */ {R.string.notice_type_stoped_more_than, R.drawable.ic_notice_stopped_more_than},
            /* 43 */ {R.string.notice_type_tech_control, R.drawable.ic_notice_technical_control},
            /* 44 */ {R.string.notice_type_traveled_from_refuel, R.drawable.ic_notice_traveled_from_refueling},
            /* 45 */ {R.string.notice_type_unauthor_rider, R.drawable.ic_notice_unauthorized_rider},
            /* 46 */ {R.string.notice_type_voltage_degrease, R.drawable.ic_notice_voltage_decrease},
            /* 47 */ {R.string.notice_type_pet_reminder, R.drawable.ic_notice_pet_reminder}
    };

    /**
     * Raw type code as received; it is never checked on assignment, only clamped when read.
     */
    public int type;

    public abstract Double getLat();

    public abstract Double getLng();

    public abstract int getTime();

    public abstract String getPosition();

    /**
     * Returns type when it is a row index of the tables and 0 otherwise. With 48 entries: 5 gives
     * 5, 47 gives 47, 48 gives 0, 0 gives 0 and -3 gives 0.
     */
    public static int getTypeIndex(int type) {
        return type > 0 && type < TYPE_KEYS.length ? type : 0;
    }

    /**
     * Resources of a notice type: [0] the name (string), [1] the icon (drawable).
     */
    public static int[] getTypeResource(int type) {
        // Returns the table's own row, not a copy, so writing into the returned array changes it
        // for every notice of that type.
        return TYPE_RESOURCES[getTypeIndex(type)];
    }

    public int getIcon() {
        // Column 1 is the drawable. Example: type 38 gives ic_notice_sos, while type 99 falls back
        // to row 0 and gives ic_notice_unknown.
        return getTypeResource(type)[1];
    }

    public String getTypeName(Context context) {
        // The name is resolved through the given context, so it follows that context's resources
        // and locale. An out-of-range type gives the string of row 0.
        return context.getString(getTypeResource(type)[0]);
    }

    public String getIconNameForBaloonLayout() {
        // Returns the TYPE_KEYS entry exactly as spelled there, using the same clamped index as
        // the icon and name, so an out-of-range type gives the entry at index 0.
        return TYPE_KEYS[getTypeIndex(type)];
    }
}
