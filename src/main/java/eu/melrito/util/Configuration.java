package eu.melrito.util;

import android.content.Context;
import android.util.SparseArray;

import eu.melrito.model.Coordinate;
import eu.melrito.model.Group;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import libs.org.json.JSONArray;

import seven.solution.R;

/**
 * Application settings kept in the default shared preferences (through
 * cz.solledor.nil.util.Configuration) or in the resources.
 */
public class Configuration {
    public static final String LAST_GROUPS = "last.groups";
    public static final int LAST_GROUPS_SIZE = 10;

    /**
     * Recently used groups, id to name, the most recent first. Stored as [[id, name], ...].
     */
    public static LinkedHashMap<Integer, String> getLast10Groups(Context context) {
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        JSONArray array = new JSONArray(cz.solledor.nil.util.Configuration.getString(context, LAST_GROUPS, "[]"));
        for (int i = 0; i < array.length(); i++) {
            JSONArray group = array.getJSONArray(i);
            groups.put(group.getInt(0), group.getString(1));
        }
        return groups;
    }

    public static void saveLast10Groups(Context context, LinkedHashMap<Integer, String> groups) {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, String> entry : groups.entrySet()) {
            JSONArray group = new JSONArray();
            group.put(entry.getKey().intValue());
            group.put(entry.getValue());
            array.put(group);
        }
        cz.solledor.nil.util.Configuration.set(context, LAST_GROUPS, array.toString());
    }

    /**
     * Moves the group to the front of the recent groups; the oldest beyond ten drop out.
     */
    public static void rememberGroup(Context context, Group group) {
        LinkedHashMap<Integer, String> old = getLast10Groups(context);
        old.remove(group.getId());

        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        groups.put(group.getId(), group.getName());
        for (Map.Entry<Integer, String> entry : old.entrySet()) {
            if (groups.size() >= LAST_GROUPS_SIZE) {
                break;
            }
            groups.put(entry.getKey(), entry.getValue());
        }
        saveLast10Groups(context, groups);
    }

    public static void clearLast10Group(Context context) {
        cz.solledor.nil.util.Configuration.remove(context, LAST_GROUPS);
    }

    /**
     * Demo account nick, "none" when the build offers no demo login.
     */
    public static String getDemoNick(Context context) {
        return context.getString(R.string.demo_nick);
    }

    public static String getDemoPass(Context context) {
        return context.getString(R.string.demo_pass);
    }

    /**
     * Document types, id to name, from the [[id, name], ...] array the unit list stores under
     * "doc.types".
     */
    public static SparseArray<String> getDocTypeArray(Context context) {
        SparseArray<String> docTypes = new SparseArray<>();
        JSONArray array = new JSONArray(cz.solledor.nil.util.Configuration.getString(context, "doc.types", "[]"));
        for (int i = 0; i < array.length(); i++) {
            JSONArray docType = array.getJSONArray(i);
            docTypes.put(docType.getInt(0), docType.getString(1));
        }
        return docTypes;
    }

    /**
     * Name of an expense type code (expenses_values); an unknown code is shown as it is.
     */
    public static String getExpenseName(Context context, String expenseType) {
        String[] values = context.getResources().getStringArray(R.array.expenses_values);
        String[] names = context.getResources().getStringArray(R.array.expenses);
        for (int i = 0; i < values.length && i < names.length; i++) {
            if (values[i].equalsIgnoreCase(expenseType)) {
                return names[i];
            }
        }
        return expenseType;
    }

    /**
     * Name of a fuel type code (fueltype_values); "" for an unknown code.
     */
    public static String getFuel(Context context, int fuelType) {
        int[] values = context.getResources().getIntArray(R.array.fueltype_values);
        String[] names = context.getResources().getStringArray(R.array.fueltype);
        for (int i = 0; i < values.length && i < names.length; i++) {
            if (values[i] == fuelType) {
                return names[i];
            }
        }
        return "";
    }

    /**
     * First day of the week of the user's locale, numbered as Calendar.DAY_OF_WEEK (1 = Sunday).
     */
    public static int getFirstDayOfWeek(Context context) {
        return Calendar.getInstance(context.getResources().getConfiguration().locale).getFirstDayOfWeek();
    }

    /**
     * Unix time (s) of the unit's last watch notification, 0 when there was none.
     */
    public static int getLastNotifTimeByUnitId(Context context, int unitId) {
        return cz.solledor.nil.util.Configuration.getInt(context, "wear.last.notif.time." + unitId, 0);
    }

    public static void setLastNotifTimeForUnit(Context context, int unitId, int time) {
        cz.solledor.nil.util.Configuration.set(context, "wear.last.notif.time." + unitId, time);
    }

    /**
     * Position of the unit's last watch notification, null when there was none.
     */
    public static Coordinate getLastCoordinateByUnitId(Context context, int unitId) {
        String value = cz.solledor.nil.util.Configuration.getString(context, "wear.last.coordinate." + unitId, null);
        if (value == null) {
            return null;
        }
        String[] latLng = value.split(";");
        return new Coordinate(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
    }

    public static void setLastCoordinateForUnit(Context context, int unitId, Coordinate coordinate) {
        cz.solledor.nil.util.Configuration.set(context, "wear.last.coordinate." + unitId, coordinate.lat + ";" + coordinate.lng);
    }
}
