/*
 * The fleet server stand-in's data: the data set of stubs/server/fleet.json, with its track points
 * placed relative to the day the server starts, and what the app changes. Part of the stand-in for
 * the fleet server (see FleetServer).
 * fuelings/expenses (OtherEndpoints.saveFueling/saveExpenses): per unit id,
 * R3/R4 records as carTripList shows them, times in UTC; `other` holds OtherEndpoints' state.
 * Each unit's "gps" object in the data set (model, firmware, imei, phone, gprs, shortTitle, fuel1,
 * fuel2, consumptionFuel) is what saveGpsUnit writes (with the unit's "title" and "plate") and
 * unitInfo codes 6-15 read. trips(unit) are the trips of a unit's track, as the trip book lists them.
 * tabList offers, after a unit's own tabs, its "sensorTabs" ([tab type 6, 7 or 9, name, object id])
 * for the graphs and lists whose data OtherEndpoints keeps. A unit's optional "altitude",
 * "temperature", "temperaturePt100", "pressure", "light" and "humidity" strings are its current
 * readings, as unitList/unitsStatus show them.
 */
package fleetserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

public class FleetData {
    public static final int DAY = 86400;
    public final JSONObject set;
    public final long now;
    public final long today;
    public final Set<String> agreed = new HashSet<>();
    public final Set<String> tokens = new HashSet<>();
    public final Map<Integer, List<JSONArray>> fuelings = new HashMap<>();
    public final Map<Integer, List<JSONArray>> expenses = new HashMap<>();
    public final Map<String, Object> other = new HashMap<>();

    public FleetData(JSONObject set, long now) {
        this.set = set;
        this.now = now;
        this.today = now / DAY * DAY;
    }

    public JSONObject user(String nick) {
        for (Object user : set.getJSONArray("users")) {
            if (((JSONObject) user).getString("nick").equals(nick)) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    public JSONObject group(int id) {
        for (Object group : set.getJSONArray("groups")) {
            if (((JSONObject) group).getInt("id") == id) {
                return (JSONObject) group;
            }
        }
        return null;
    }

    /** The group asked for when the user may see it, else the current one, else the user's first. */
    public int accessibleGroup(JSONObject user, String asked, int current) {
        JSONArray groups = user.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (String.valueOf(groups.getInt(i)).equals(asked)) {
                return groups.getInt(i);
            }
        }
        return current != 0 ? current : groups.getInt(0);
    }

    public void replaceToken(String old, String token) {
        tokens.remove(old);
        if (!token.isEmpty()) {
            tokens.add(token);
        }
    }

    public JSONArray groupList(JSONObject user) {
        JSONArray list = new JSONArray();
        JSONArray groups = user.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            list.put(new JSONArray().put(groups.getInt(i)).put(group(groups.getInt(i)).getString("name")));
        }
        return list;
    }

    /** Where the data set holds no licence of a unit, it has expired (1): only the tests set one in force. */
    public static int license(JSONObject unit) {
        return unit.optInt("license", 1);
    }

    /** The units of a group, hidden ones (licence 99) only when asked for. */
    public List<JSONObject> units(int groupId, boolean hidden) {
        List<JSONObject> units = new ArrayList<>();
        for (Object o : set.getJSONArray("units")) {
            JSONObject unit = (JSONObject) o;
            if (unit.getInt("group") == groupId && (hidden || license(unit) != 99)) {
                units.add(unit);
            }
        }
        return units;
    }

    public static boolean isTracker(JSONObject unit) {
        int type = unit.getInt("type");
        return type == 4 || type == 7 || type == 9;
    }

    /** Time of a track point: its day relative to the server's day, and its time of day (UTC). */
    public long time(JSONArray point) {
        String[] hm = point.getString(1).split(":");
        return today + point.getLong(0) * DAY + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
    }

    /** The unit's track points up to now. */
    public List<JSONArray> track(JSONObject unit) {
        List<JSONArray> points = new ArrayList<>();
        for (Object o : unit.getJSONArray("track")) {
            if (time((JSONArray) o) <= now) {
                points.add((JSONArray) o);
            }
        }
        return points;
    }

    /** Great-circle distance in km. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance driven between two times, over the unit's track. */
    public double driven(JSONObject unit, long from, long to) {
        double km = 0;
        List<JSONArray> track = track(unit);
        for (int i = 1; i < track.size(); i++) {
            long t = time(track.get(i));
            if (t > from && t <= to) {
                JSONArray a = track.get(i - 1);
                JSONArray b = track.get(i);
                km += distance(a.getDouble(2), a.getDouble(3), b.getDouble(2), b.getDouble(3));
            }
        }
        return km;
    }

    /** The unit's current readings (display strings, "" = none) at M.UnitDynamic 5-10. */
    private static final String[] READINGS = {"altitude", "temperature", "temperaturePt100", "pressure", "light", "humidity"};

    /** M.UnitDynamic: the state at the unit's last position. */
    public JSONArray dynamic(JSONObject unit) {
        List<JSONArray> track = track(unit);
        JSONArray last = track.isEmpty() ? null : track.get(track.size() - 1);
        boolean moving = last != null && last.getInt(4) > 0;
        int state = isTracker(unit) ? (moving ? 101 : 103) : (moving ? 2 : 1);
        long monthStart = java.time.Instant.ofEpochSecond(now).atZone(java.time.ZoneOffset.UTC)
                .withDayOfMonth(1).toLocalDate().atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
        JSONArray dynamic = new JSONArray()
                .put(state)
                .put(last == null ? 0 : time(last))
                .put(last == null ? "" : last.getString(5))
                .put(last == null ? 0 : last.getInt(6))
                .put(last == null ? -1 : last.getInt(4));
        for (String reading : READINGS) {
            dynamic.put(unit.optString(reading, ""));
        }
        dynamic.put((int) Math.round(unit.getInt("odometer") + driven(unit, 0, now)))
                .put((int) Math.round(driven(unit, monthStart, now)))
                .put(unit.getInt("service"));
        for (int i = 14; i <= 19; i++) {
            dynamic.put(0);
        }
        return dynamic.put(unit.getJSONArray("routePlans")).put(unit.getJSONArray("meters"));
    }

    /** M.UnitInfo of a tracker: [sos, battery]. */
    public JSONArray info(JSONObject unit) {
        return isTracker(unit) ? new JSONArray().put(unit.optInt("sos")).put(unit.optInt("battery")) : new JSONArray();
    }

    public JSONArray unitList(int groupId, boolean hidden) {
        JSONObject group = group(groupId);
        JSONArray branches = new JSONArray();
        JSONArray unitsByBranch = new JSONArray();
        JSONArray names = group.getJSONArray("branches");
        for (int b = 0; b < names.length(); b++) {
            branches.put(new JSONArray().put(names.getString(b)));
            JSONArray units = new JSONArray();
            for (JSONObject unit : units(groupId, hidden)) {
                if (unit.getInt("branch") == b) {
                    units.put(new JSONArray()
                            .put(unit.getInt("id"))
                            .put(new JSONArray().put(unit.getInt("type")).put(license(unit))
                                    .put(unit.getString("title")).put(today + unit.getLong("startLicenseDays") * DAY)
                                    .put(unit.getString("plate")))
                            .put(unit.getInt("perm"))
                            .put(dynamic(unit))
                            .put(unit.getJSONArray("setting"))
                            .put(unit.getInt("options"))
                            .put(info(unit))
                            .put(set.getJSONArray("measuringUnit"))
                            .put(unit.getJSONArray("sensors")));
                }
            }
            unitsByBranch.put(units);
        }
        return new JSONArray().put(groupId).put(set.getJSONArray("journeyTypes")).put(branches).put(unitsByBranch)
                .put(set.getJSONArray("formats")).put(set.getJSONArray("currencies")).put(set.getJSONArray("docTypes"));
    }

    public JSONObject unitsStatus(int groupId, boolean hidden) {
        JSONObject status = new JSONObject();
        for (JSONObject unit : units(groupId, hidden)) {
            status.put(String.valueOf(unit.getInt("id")), new JSONArray().put(license(unit))
                    .put(dynamic(unit)).put(info(unit)).put(unit.getJSONArray("sensors")));
        }
        return status;
    }

    public JSONObject unit(int id) {
        for (Object o : set.getJSONArray("units")) {
            if (((JSONObject) o).getInt("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Seconds the unit's timezone is ahead of UTC at that time. */
    public static long offset(JSONObject unit, long time) {
        return java.util.TimeZone.getTimeZone(unit.getJSONArray("setting").getString(3)).getOffset(time * 1000) / 1000;
    }

    /** A track point has a valid fix unless its optional 8th element is 0. */
    public static boolean valid(JSONArray point) {
        return point.length() < 8 || point.getInt(7) != 0;
    }

    /** Stops shorter than this (seconds) between moving points are work stops within a trip. */
    public static final int WORK_STOP = 600;

    /** A trip (a tracker's ride): from a departure through moving points to the next stop. */
    public static class Trip {
        public int id;
        /** "<day> <HH:mm>" of the departure point: the key of the trip's state in the unit's "trips". */
        public String key;
        public final List<JSONArray> points = new ArrayList<>();
        /** Arrival and departure point of each work stop. */
        public final List<JSONArray[]> workStops = new ArrayList<>();
        public boolean finished;
    }

    /** The trips of the unit's track up to now; validOnly leaves out the points without a valid fix. */
    public List<Trip> trips(JSONObject unit, boolean validOnly) {
        List<JSONArray> track = track(unit);
        List<JSONArray> points = new ArrayList<>();
        for (JSONArray point : track) {
            if (!validOnly || valid(point)) {
                points.add(point);
            }
        }
        List<Trip> trips = new ArrayList<>();
        Trip trip = null;
        for (int i = 0; i < points.size(); i++) {
            JSONArray point = points.get(i);
            if (trip == null) {
                if (point.getInt(4) > 0) {
                    JSONArray start = i > 0 ? points.get(i - 1) : point;
                    trip = new Trip();
                    trip.id = unit.getInt("id") * 10000 + track.indexOf(start);
                    trip.key = start.getInt(0) + " " + start.getString(1);
                    if (start != point) {
                        trip.points.add(start);
                    }
                    trip.points.add(point);
                }
                continue;
            }
            trip.points.add(point);
            if (point.getInt(4) == 0) {
                int last = i;
                while (last + 1 < points.size() && points.get(last + 1).getInt(4) == 0) {
                    last++;
                }
                if (last + 1 < points.size() && time(points.get(last)) - time(point) < WORK_STOP) {
                    trip.workStops.add(new JSONArray[] {point, points.get(last)});
                    trip.points.addAll(points.subList(i + 1, last + 1));
                    i = last;
                } else {
                    trip.finished = true;
                    trips.add(trip);
                    trip = null;
                }
            }
        }
        if (trip != null) {
            trips.add(trip);
        }
        return trips;
    }

    public Trip trip(JSONObject unit, int id) {
        for (Trip trip : trips(unit, false)) {
            if (trip.id == id) {
                return trip;
            }
        }
        return null;
    }

    /** Length in km along the points. */
    public static double length(List<JSONArray> points) {
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += distance(points.get(i - 1).getDouble(2), points.get(i - 1).getDouble(3),
                    points.get(i).getDouble(2), points.get(i).getDouble(3));
        }
        return km;
    }

    /** What the app changed on a trip (type, driver, purpose, defect), kept in the unit's "trips". */
    public JSONObject tripState(JSONObject unit, Trip trip) {
        JSONObject trips = unit.getJSONObject("trips");
        if (!trips.has(trip.key)) {
            trips.put(trip.key, new JSONObject());
        }
        return trips.getJSONObject(trip.key);
    }

    public int tripType(JSONObject unit, Trip trip) {
        return tripState(unit, trip).optInt("type", unit.getInt("journeyType"));
    }

    public String driverName(JSONObject unit, int driverId) {
        for (Object o : group(unit.getInt("group")).getJSONArray("drivers")) {
            if (((JSONArray) o).getInt(0) == driverId) {
                return ((JSONArray) o).getString(1);
            }
        }
        return "";
    }

    /** The user point of the group whose radius covers the place, or null. */
    public JSONObject userPointAt(int groupId, double lat, double lng) {
        for (Object o : group(groupId).getJSONArray("userPoints")) {
            JSONObject point = (JSONObject) o;
            if (distance(lat, lng, point.getDouble("lat"), point.getDouble("lng")) * 1000 <= point.getInt("radius")) {
                return point;
            }
        }
        return null;
    }

    /** M.Position of a track point: its time, and the user point there (name, id) or else its place. */
    public JSONArray position(JSONObject unit, JSONArray point) {
        JSONObject userPoint = userPointAt(unit.getInt("group"), point.getDouble(2), point.getDouble(3));
        return new JSONArray().put(time(point))
                .put(userPoint != null ? userPoint.getString("name") : point.getString(5))
                .put(userPoint != null ? userPoint.getInt("id") : 0)
                .put(point.getDouble(2)).put(point.getDouble(3));
    }
}
