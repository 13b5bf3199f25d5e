/*
 * Part of the fleet server's stand-in (see FleetServer): endpoints computed from its data set.
 * Unit information, the maps and the trip book: trips, rides, notices and inputs are worked out from
 * the units' tracks, and what the app changes (trip state, purposes, defects, user points) is kept
 * in the data set held by FleetData.
 */
package fleetserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

public class UnitEndpoints {
    private static final int DAY = FleetData.DAY;

    /** The answer to endpoint `name`, or null when it isn't one of these. */
    public static Object answer(FleetServer server, String name, Map<String, List<String>> params,
                                FleetServer.Session session) {
        FleetData data = server.data;
        switch (name) {
            case "realtimeMap":
                return realtimeMap(data, params, session);
            case "geoFenceList":
                return geoFenceList(data, params, session);
            case "getRouteWaypoints":
                JSONArray waypoints = data.set.getJSONObject("routeWaypoints").optJSONArray(value(params, "a_i"));
                return waypoints != null ? waypoints : new JSONArray();
            case "userPoint":
                return userPoint(data, params, session);
            case "addUserPoint":
                return addUserPoint(data, params, session);
        }
        String unitKey = name.equals("savePurpose") ? "p_a" : name.equals("saveDefect") ? "d_a" : "d";
        JSONObject unit = unit(data, session, value(params, unitKey));
        if (unit == null) {
            return null;
        }
        switch (name) {
            case "unitInfo":
                return unitInfo(data, unit, params);
            case "whereIs":
                return whereIs(data, unit);
            case "carTripMap":
                return carTripMap(data, unit, params);
            case "trackerTripMap":
                return trackerTripMap(data, unit, params);
            case "inputMap":
                return inputMap(data, unit, params);
            case "tabList":
                return tabList(unit);
            case "carTripList":
                return carTripList(data, unit, params);
            case "trackerTripList":
                return trackerTripList(data, unit, params);
            case "noticeList":
                return noticeList(data, unit, params);
            case "inputList":
                return inputList(data, unit, params);
            case "delete":
                return delete(data, unit, params);
            case "unitTimeInfo":
                return unitTimeInfo(data, unit, params);
            case "savePurpose":
                return savePurpose(data, unit, params);
            case "purposeList":
                return new JSONArray().put(data.group(unit.getInt("group")).getJSONArray("purposes"))
                        .put(unit.getJSONArray("purposeHistory"));
            case "saveDefect":
                return saveDefect(data, unit, params);
            case "changeDriver":
                return changeDriver(data, unit, params);
            case "changeTripType":
                return changeTripType(data, unit, params);
            default:
                return null;
        }
    }

    private static String value(Map<String, List<String>> params, String key) {
        return FleetServer.value(params, key);
    }

    private static List<String> values(Map<String, List<String>> params, String key) {
        return params.getOrDefault(key, new ArrayList<>());
    }

    /** The unit of that id when it is in one of the user's groups, else null. */
    private static JSONObject unit(FleetData data, FleetServer.Session session, String id) {
        JSONObject unit = id.isEmpty() ? null : data.unit(Integer.parseInt(id));
        return unit != null && session.user.getJSONArray("groups").toList().contains(unit.getInt("group")) ? unit : null;
    }

    private static JSONArray last(FleetData data, JSONObject unit) {
        List<JSONArray> track = data.track(unit);
        return track.isEmpty() ? null : track.get(track.size() - 1);
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /** A duration as hours and minutes, e.g. 3900 s gives "1:05". */
    private static String duration(long seconds) {
        return String.format("%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /** unitInfo: one element per l[] code, in the order asked. */
    private static JSONArray unitInfo(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        JSONObject gps = unit.getJSONObject("gps");
        JSONArray last = last(data, unit);
        JSONArray info = new JSONArray();
        for (String code : values(params, "l[]")) {
            switch (Integer.parseInt(code)) {
                case 2:
                    info.put(last != null && last.getInt(4) > 0 ? 1 : 0);
                    break;
                case 3:
                    info.put(unit.getInt("service") != 0 ? 1 : 0);
                    break;
                case 4:
                    info.put(last == null ? 0 : data.time(last));
                    break;
                case 5:
                    info.put(data.group(unit.getInt("group")).getJSONArray("drivers"));
                    break;
                case 6:
                    info.put(gps.getString("model"));
                    break;
                case 7:
                    info.put(gps.getString("firmware"));
                    break;
                case 8:
                    info.put(gps.getString("imei"));
                    break;
                case 9:
                    info.put(gps.getString("phone"));
                    break;
                case 10:
                    info.put(last == null ? new JSONArray()
                            : new JSONArray().put(data.time(last)).put(last.getDouble(2)).put(last.getDouble(3)));
                    break;
                case 11:
                    info.put(gps.getInt("gprs"));
                    break;
                case 12:
                    info.put(gps.getString("shortTitle"));
                    break;
                case 13:
                    info.put(gps.getInt("fuel1"));
                    break;
                case 14:
                    info.put(gps.getInt("fuel2"));
                    break;
                case 15:
                    info.put(gps.getInt("consumptionFuel"));
                    break;
                default:
                    info.put(JSONObject.NULL);
                    break;
            }
        }
        return info;
    }

    /** whereIs: [[lat, lng], age of the position, title, moving, battery, group name], or [] without a position. */
    private static JSONArray whereIs(FleetData data, JSONObject unit) {
        JSONArray last = last(data, unit);
        if (last == null) {
            return new JSONArray();
        }
        long age = data.now - data.time(last);
        String ago = age < 3600 ? age / 60 + " min ago" : age < DAY ? age / 3600 + " h ago" : age / DAY + " days ago";
        return new JSONArray().put(new JSONArray().put(last.getDouble(2)).put(last.getDouble(3))).put(ago)
                .put(unit.getString("title")).put(last.getInt(4) > 0 ? 1 : 0)
                .put(FleetData.isTracker(unit) ? String.valueOf(unit.optInt("battery")) : "")
                .put(data.group(unit.getInt("group")).getString("name"));
    }

    /**
     * realtimeMap: [now - f, units]; for each unit asked in e[id]: its last position if newer than the
     * time the app has, the tail of newer points within f seconds (at least the last one), its state.
     */
    private static JSONArray realtimeMap(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        long cutoff = data.now - Long.parseLong(value(params, "f"));
        JSONArray units = new JSONArray();
        for (String key : params.keySet()) {
            if (!key.startsWith("e[") || !key.endsWith("]")) {
                continue;
            }
            JSONObject unit = unit(data, session, key.substring(2, key.length() - 1));
            if (unit == null) {
                continue;
            }
            long known = Long.parseLong(value(params, key));
            JSONArray tail = new JSONArray();
            for (JSONArray point : data.track(unit)) {
                long time = data.time(point);
                if (time > known && time >= cutoff) {
                    tail.put(new JSONArray().put(time).put(point.getDouble(2)).put(point.getDouble(3)));
                }
            }
            JSONArray last = last(data, unit);
            JSONArray position = new JSONArray();
            if (last != null && data.time(last) > known) {
                if (tail.length() == 0) {
                    tail.put(new JSONArray().put(data.time(last)).put(last.getDouble(2)).put(last.getDouble(3)));
                }
                JSONArray posData = new JSONArray().put(data.position(unit, last).getString(1))
                        .put(String.valueOf(last.getInt(4)));
                // the unit's current readings (altitude to humidity), read at its last position
                boolean readings = false;
                for (String reading : new String[] {"altitude", "temperature", "temperaturePt100", "pressure", "light", "humidity"}) {
                    posData.put(unit.optString(reading, ""));
                    readings |= unit.has(reading);
                }
                for (int i = 8; i <= 13; i++) {
                    posData.put("");
                }
                // GSM radius of a position found by cells (a point's optional 9th element)
                posData.put(readings ? data.time(last) : 0).put(last.length() > 8 ? last.getInt(8) : 0);
                position.put(data.time(last)).put(last.getDouble(2)).put(last.getDouble(3)).put(posData)
                        .put(data.info(unit));
            }
            units.put(new JSONArray().put(unit.getInt("id")).put(position).put(tail)
                    .put(data.dynamic(unit).getInt(0)));
        }
        return new JSONArray().put(cutoff).put(units);
    }

    /** geoFenceList: the group's geofences of type u, rings as polylines encoded with precision 6. */
    private static JSONArray geoFenceList(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject group = data.group(data.accessibleGroup(session.user, value(params, "c"), session.groupId));
        JSONArray list = new JSONArray();
        for (Object o : group.getJSONArray("geofences")) {
            JSONObject fence = (JSONObject) o;
            if (!String.valueOf(fence.getInt("type")).equals(value(params, "u"))) {
                continue;
            }
            JSONArray polygons = new JSONArray();
            for (Object polygon : fence.getJSONArray("polygons")) {
                JSONArray rings = new JSONArray();
                for (Object ring : (JSONArray) polygon) {
                    rings.put(encode((JSONArray) ring));
                }
                polygons.put(rings);
            }
            list.put(new JSONArray().put(fence.getInt("line")).put(fence.getInt("fill")).put(fence.getString("name"))
                    .put(polygons));
        }
        return list;
    }

    /** Encoded polyline of [lat, lng] points, coordinates times 10^6. */
    private static String encode(JSONArray ring) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Object o : ring) {
            long lat = Math.round(((JSONArray) o).getDouble(0) * 1e6);
            long lng = Math.round(((JSONArray) o).getDouble(1) * 1e6);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    private static boolean inside(JSONArray ring, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double latI = ring.getJSONArray(i).getDouble(0);
            double lngI = ring.getJSONArray(i).getDouble(1);
            double latJ = ring.getJSONArray(j).getDouble(0);
            double lngJ = ring.getJSONArray(j).getDouble(1);
            if ((lngI > lng) != (lngJ > lng) && lat < (latJ - latI) * (lng - lngI) / (lngJ - lngI) + latI) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Whether the place is in one of the geofence's polygons and not in its holes. */
    private static boolean inside(JSONObject fence, JSONArray point) {
        for (Object o : fence.getJSONArray("polygons")) {
            JSONArray polygon = (JSONArray) o;
            if (inside(polygon.getJSONArray(0), point.getDouble(2), point.getDouble(3))) {
                boolean inHole = false;
                for (int i = 1; i < polygon.length(); i++) {
                    inHole |= inside(polygon.getJSONArray(i), point.getDouble(2), point.getDouble(3));
                }
                if (!inHole) {
                    return true;
                }
            }
        }
        return false;
    }

    /** [from name, to name, from time, to time] of a route, or of the interval asked when it has no points. */
    private static JSONArray ends(FleetData data, JSONObject unit, List<JSONArray> points, long from, long to) {
        if (points.isEmpty()) {
            return new JSONArray().put("").put("").put(from).put(to);
        }
        JSONArray first = points.get(0);
        JSONArray last = points.get(points.size() - 1);
        return new JSONArray().put(data.position(unit, first).getString(1)).put(data.position(unit, last).getString(1))
                .put(data.time(first)).put(data.time(last));
    }

    /** A trip map entry: [[lat, lng, colour code], ...] and its ends. */
    private static JSONArray mapEntry(FleetData data, JSONObject unit, List<JSONArray> points, int color,
                                      long from, long to) {
        JSONArray line = new JSONArray();
        for (JSONArray point : points) {
            line.put(new JSONArray().put(point.getDouble(2)).put(point.getDouble(3)).put(color));
        }
        return new JSONArray().put(line).put(ends(data, unit, points, from, to));
    }

    /** carTripMap: the track of each trip h[], coloured by its journey type. */
    private static JSONArray carTripMap(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        JSONArray list = new JSONArray();
        for (String id : values(params, "h[]")) {
            FleetData.Trip trip = data.trip(unit, Integer.parseInt(id));
            list.put(trip == null ? mapEntry(data, unit, new ArrayList<>(), 0, 0, 0)
                    : mapEntry(data, unit, trip.points, data.tripType(unit, trip), 0, 0));
        }
        return list;
    }

    /** trackerTripMap: the points of each interval i[from] = "to,colour" (only valid ones when g=1). */
    private static JSONArray trackerTripMap(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        boolean validOnly = value(params, "g").equals("1");
        JSONArray list = new JSONArray();
        for (String key : params.keySet()) {
            if (!key.startsWith("i[") || !key.endsWith("]")) {
                continue;
            }
            long from = Long.parseLong(key.substring(2, key.length() - 1));
            String[] toColor = value(params, key).split(",");
            long to = Long.parseLong(toColor[0]);
            List<JSONArray> points = new ArrayList<>();
            for (JSONArray point : data.track(unit)) {
                long time = data.time(point);
                if (time >= from && time <= to && (!validOnly || FleetData.valid(point))) {
                    points.add(point);
                }
            }
            list.put(mapEntry(data, unit, points, Integer.parseInt(toColor[1]), from, to));
        }
        return list;
    }

    /** inputMap: the route of each input record h[]. */
    private static JSONArray inputMap(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        JSONArray list = new JSONArray();
        for (String id : values(params, "h[]")) {
            List<JSONArray> points = inputPoints(data, unit, Integer.parseInt(id));
            JSONArray route = new JSONArray();
            for (JSONArray point : points) {
                route.put(new JSONArray().put(point.getDouble(2)).put(point.getDouble(3)));
            }
            list.put(new JSONArray().put(route).put(ends(data, unit, points, 0, 0)));
        }
        return list;
    }

    /** The track points of input record `id` (input id * 1000 + index of its period), up to now. */
    private static List<JSONArray> inputPoints(FleetData data, JSONObject unit, int id) {
        List<JSONArray> points = new ArrayList<>();
        for (Object o : unit.getJSONArray("inputs")) {
            JSONObject input = (JSONObject) o;
            JSONArray periods = input.getJSONArray("periods");
            if (input.getInt("id") == id / 1000 && id % 1000 < periods.length()) {
                JSONArray period = periods.getJSONArray(id % 1000);
                long from = data.time(new JSONArray().put(period.get(0)).put(period.get(1)));
                long to = data.time(new JSONArray().put(period.get(2)).put(period.get(3)));
                for (JSONArray point : data.track(unit)) {
                    if (data.time(point) >= from && data.time(point) <= to) {
                        points.add(point);
                    }
                }
            }
        }
        return points;
    }

    /** tabList: the unit's trip book tabs, then its sensor tabs ("sensorTabs" [type, name, id]). */
    private static JSONArray tabList(JSONObject unit) {
        JSONArray tabs = new JSONArray();
        if (FleetData.isTracker(unit)) {
            tabs.put(new JSONArray().put(2).put("Rides and parkings").put(0));
        } else {
            tabs.put(new JSONArray().put(1).put("Trips").put(0));
        }
        tabs.put(new JSONArray().put(3).put("Notices").put(0));
        for (Object o : unit.getJSONArray("inputs")) {
            tabs.put(new JSONArray().put(4).put(((JSONObject) o).getString("name")).put(((JSONObject) o).getInt("id")));
        }
        tabs.put(new JSONArray().put(5).put("Speed").put(0));
        for (Object tab : unit.optJSONArray("sensorTabs", new JSONArray())) {
            tabs.put(tab);
        }
        return tabs;
    }

    /**
     * The records, each {time, record}, placed on the days of the range e..k (the unit's local days,
     * given as if they were UTC): one array per day, newest day first, records in time order.
     */
    private static JSONArray dayList(JSONObject unit, Map<String, List<String>> params, List<Object[]> records) {
        long e = Long.parseLong(value(params, "e"));
        long k = Long.parseLong(value(params, "k"));
        JSONArray days = new JSONArray();
        for (long day = e; day <= k; day += DAY) {
            days.put(new JSONArray());
        }
        records.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        for (Object[] record : records) {
            long local = (Long) record[0] + FleetData.offset(unit, (Long) record[0]);
            if (local >= e && local <= k) {
                days.getJSONArray((int) ((k - local) / DAY)).put(record[1]);
            }
        }
        return days;
    }

    /** The fuel price a trip starting then costs: that of the last fueling before, else the unit's. */
    private static double fuelPrice(FleetData data, JSONObject unit, long time) {
        double price = unit.getDouble("fuelPrice");
        long priceTime = 0;
        for (JSONArray fueling : data.fuelings.getOrDefault(unit.getInt("id"), new ArrayList<>())) {
            if (fueling.getLong(2) <= time && fueling.getLong(2) > priceTime && fueling.getDouble(4) > 0) {
                price = fueling.getDouble(4);
                priceTime = fueling.getLong(2);
            }
        }
        return price;
    }

    /**
     * carTripList: trips (R1, R8 while driving), fuelings (R3) and expenses (R4) of the days e..k. A
     * trip's state may hold "canView": 0 (its places withheld from the user) and its "riderScore"
     * [acceleration, braking, cornering].
     */
    private static JSONArray carTripList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        List<Object[]> records = new ArrayList<>();
        long previousEnd = 0;
        for (FleetData.Trip trip : data.trips(unit, false)) {
            JSONArray first = trip.points.get(0);
            JSONArray last = trip.points.get(trip.points.size() - 1);
            long start = data.time(first);
            long end = data.time(last);
            JSONObject state = data.tripState(unit, trip);
            double km = FleetData.length(trip.points);
            double litres = km * unit.getDouble("consumption") / 100;
            int maxSpeed = 0;
            for (JSONArray point : trip.points) {
                maxSpeed = Math.max(maxSpeed, point.getInt(4));
            }
            JSONArray workStops = new JSONArray();
            for (JSONArray[] stop : trip.workStops) {
                JSONArray position = data.position(unit, stop[0]);
                workStops.put(new JSONArray().put(data.time(stop[0])).put(position.getString(1))
                        .put(position.getInt(2) > 0 ? 1 : 0).put(stop[0].getDouble(2)).put(stop[0].getDouble(3))
                        .put(duration(data.time(stop[1]) - data.time(stop[0]))));
            }
            records.add(new Object[] {start, new JSONArray()
                    .put(trip.finished ? 1 : 8)
                    .put(new JSONArray().put(trip.id).put(data.tripType(unit, trip)).put(state.optInt("canView", 1))
                            .put(trip.finished ? 1 : 0))
                    .put(data.position(unit, first))
                    .put(data.position(unit, last))
                    .put(new JSONArray().put(round(km, 1)).put(end - start).put(maxSpeed)
                            .put(data.driverName(unit, state.optInt("driver", unit.getInt("driver"))))
                            .put(trip.id).put(round(litres, 2))
                            .put(round(litres * fuelPrice(data, unit, start), 2))
                            .put(previousEnd == 0 ? 0 : start - previousEnd))
                    .put(new JSONArray())
                    .put(workStops)
                    .put(state.optJSONArray("riderScore", new JSONArray()))});
            previousEnd = end;
        }
        for (JSONArray fueling : data.fuelings.getOrDefault(unit.getInt("id"), new ArrayList<>())) {
            records.add(new Object[] {fueling.getLong(2), fueling});
        }
        for (JSONArray expense : data.expenses.getOrDefault(unit.getInt("id"), new ArrayList<>())) {
            records.add(new Object[] {expense.getLong(2), expense});
        }
        return dayList(unit, params, records);
    }

    /** R2 of a tracker: a ride (kind 1) or a parking (kind 0) between two points, with the counts of the listed points. */
    private static JSONArray trackerTrip(FleetData data, JSONObject unit, int kind, JSONArray from, JSONArray to,
                                         double km, List<JSONArray> points) {
        int valid = 0;
        int invalid = 0;
        for (JSONArray point : points) {
            if (data.time(point) >= data.time(from) && data.time(point) <= data.time(to)) {
                if (FleetData.valid(point)) {
                    valid++;
                } else {
                    invalid++;
                }
            }
        }
        return new JSONArray().put(2).put(new JSONArray().put(kind)).put(data.position(unit, from))
                .put(data.position(unit, to)).put(new JSONArray().put(round(km, 1)).put(valid).put(invalid))
                .put(new JSONArray());
    }

    /**
     * trackerTripList: rides and the parkings between them (R2), each followed by the unit's events
     * within it (R5); only points with a valid fix unless g=0.
     */
    private static JSONArray trackerTripList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        boolean validOnly = !value(params, "g").equals("0");
        List<JSONArray> points = new ArrayList<>();
        for (JSONArray point : data.track(unit)) {
            if (!validOnly || FleetData.valid(point)) {
                points.add(point);
            }
        }
        List<List<JSONArray>> spans = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        JSONArray arrival = points.isEmpty() ? null : points.get(0);
        for (FleetData.Trip ride : data.trips(unit, validOnly)) {
            JSONArray first = ride.points.get(0);
            if (arrival != null && data.time(first) > data.time(arrival)) {
                spans.add(Arrays.asList(arrival, first));
                kinds.add(0);
            }
            spans.add(ride.points);
            kinds.add(1);
            arrival = ride.finished ? ride.points.get(ride.points.size() - 1) : null;
        }
        if (arrival != null) {
            spans.add(Arrays.asList(arrival, points.get(points.size() - 1)));
            kinds.add(0);
        }
        List<Object[]> records = new ArrayList<>();
        for (int i = 0; i < spans.size(); i++) {
            JSONArray from = spans.get(i).get(0);
            JSONArray to = spans.get(i).get(spans.get(i).size() - 1);
            records.add(new Object[] {data.time(from), trackerTrip(data, unit, kinds.get(i), from, to,
                    kinds.get(i) == 1 ? FleetData.length(spans.get(i)) : 0, points)});
            JSONArray events = new JSONArray();
            for (Object o : unit.optJSONArray("events", new JSONArray())) {
                long time = data.time((JSONArray) o);
                if (time >= data.time(from) && time < data.time(to)) {
                    events.put(new JSONArray().put(time).put(((JSONArray) o).getInt(2)));
                }
            }
            if (events.length() > 0) {
                records.add(new Object[] {data.time(from),
                        new JSONArray().put(5).put(data.time(from)).put(data.time(to)).put(events)});
            }
        }
        return dayList(unit, params, records);
    }

    private static JSONArray notice(FleetData data, JSONObject unit, JSONArray point, int type, String text) {
        JSONArray position = data.position(unit, point);
        return new JSONArray().put(6).put(data.time(point)).put(type).put(position.getString(1))
                .put(position.getInt(2) > 0 ? 1 : 0).put(point.getDouble(2)).put(point.getDouble(3)).put(text);
    }

    /**
     * noticeList (R6): trip starts (4) and stops (41), speeds at or over the unit's limit (39),
     * geofences entered (13) and left (20), SOS events (38).
     */
    private static JSONArray noticeList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        List<Object[]> records = new ArrayList<>();
        for (FleetData.Trip trip : data.trips(unit, false)) {
            JSONArray first = trip.points.get(0);
            JSONArray last = trip.points.get(trip.points.size() - 1);
            records.add(new Object[] {data.time(first), notice(data, unit, first, 4, "Trip started")});
            if (trip.finished) {
                records.add(new Object[] {data.time(last), notice(data, unit, last, 41,
                        String.format("Stopped after %.1f %s", FleetData.length(trip.points),
                                data.set.getJSONArray("measuringUnit").getString(0)))});
            }
        }
        int limit = unit.getJSONArray("setting").getInt(7);
        String speedUnit = data.set.getJSONArray("measuringUnit").getString(2);
        List<JSONArray> track = data.track(unit);
        for (int i = 0; i < track.size(); i++) {
            JSONArray point = track.get(i);
            if (point.getInt(4) >= limit) {
                records.add(new Object[] {data.time(point), notice(data, unit, point, 39,
                        "Speed " + point.getInt(4) + " " + speedUnit + " (limit " + limit + " " + speedUnit + ")")});
            }
            for (Object o : data.group(unit.getInt("group")).getJSONArray("geofences")) {
                JSONObject fence = (JSONObject) o;
                if (i > 0 && inside(fence, track.get(i - 1)) != inside(fence, point)) {
                    boolean entered = inside(fence, point);
                    records.add(new Object[] {data.time(point), notice(data, unit, point, entered ? 13 : 20,
                            (entered ? "Entered " : "Left ") + fence.getString("name"))});
                }
            }
        }
        for (Object o : unit.optJSONArray("events", new JSONArray())) {
            JSONArray event = (JSONArray) o;
            if (event.getInt(2) == 3 && data.time(event) <= data.now) {
                JSONArray at = null;
                for (JSONArray point : track) {
                    if (data.time(point) <= data.time(event)) {
                        at = point;
                    }
                }
                if (at != null) {
                    JSONArray notice = notice(data, unit, at, 38, "SOS button pressed");
                    records.add(new Object[] {data.time(event), notice.put(1, data.time(event))});
                }
            }
        }
        return dayList(unit, params, records);
    }

    /** inputList (R7): the periods input h was on, with the route driven meanwhile. */
    private static JSONArray inputList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        List<Object[]> records = new ArrayList<>();
        for (Object o : unit.getJSONArray("inputs")) {
            JSONObject input = (JSONObject) o;
            if (!String.valueOf(input.getInt("id")).equals(value(params, "h"))) {
                continue;
            }
            for (int i = 0; i < input.getJSONArray("periods").length(); i++) {
                int id = input.getInt("id") * 1000 + i;
                List<JSONArray> points = inputPoints(data, unit, id);
                if (points.isEmpty()) {
                    continue;
                }
                JSONArray first = points.get(0);
                JSONArray last = points.get(points.size() - 1);
                records.add(new Object[] {data.time(first), new JSONArray().put(7).put(id)
                        .put(data.position(unit, first)).put(data.position(unit, last))
                        .put(new JSONArray().put(round(FleetData.length(points), 1))
                                .put(data.time(last) - data.time(first)).put(points.size()))});
            }
        }
        return dayList(unit, params, records);
    }

    /** delete: m=1 a trip's defect, 2 a fueling, 3 an expense, 4 a trip's purpose; n is the trip's or record's id. */
    private static JSONArray delete(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        int id = Integer.parseInt(value(params, "n"));
        switch (value(params, "m")) {
            case "1":
            case "4":
                FleetData.Trip trip = data.trip(unit, id);
                if (trip != null) {
                    data.tripState(unit, trip).remove(value(params, "m").equals("1") ? "defect" : "purpose");
                }
                break;
            case "2":
                data.fuelings.getOrDefault(unit.getInt("id"), new ArrayList<>()).removeIf(r -> r.getInt(1) == id);
                break;
            case "3":
                data.expenses.getOrDefault(unit.getInt("id"), new ArrayList<>()).removeIf(r -> r.getInt(1) == id);
                break;
        }
        return new JSONArray();
    }

    /** unitTimeInfo: for the trip that starts at e, code 1 its [purpose], code 2 its [defect type, description]. */
    private static JSONArray unitTimeInfo(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        JSONObject state = new JSONObject();
        for (FleetData.Trip trip : data.trips(unit, false)) {
            if (String.valueOf(data.time(trip.points.get(0))).equals(value(params, "e"))) {
                state = data.tripState(unit, trip);
            }
        }
        JSONArray info = new JSONArray();
        for (String code : values(params, "l[]")) {
            if (code.equals("1")) {
                info.put(new JSONArray().put(state.optString("purpose", "")));
            } else if (code.equals("2")) {
                info.put(state.optJSONArray("defect", new JSONArray().put(0).put("")));
            } else {
                info.put(new JSONArray());
            }
        }
        return info;
    }

    /** savePurpose: the purpose p_c of trip p_b, also put first in the unit's purpose history. */
    private static JSONArray savePurpose(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        FleetData.Trip trip = data.trip(unit, Integer.parseInt(value(params, "p_b")));
        String purpose = value(params, "p_c").trim();
        JSONArray errors = new JSONArray();
        if (trip == null) {
            errors.put("The trip no longer exists.");
        }
        if (purpose.isEmpty()) {
            errors.put("Enter the purpose of the trip.");
        }
        if (errors.length() > 0) {
            return errors;
        }
        data.tripState(unit, trip).put("purpose", purpose);
        JSONArray history = new JSONArray().put(purpose);
        for (Object o : unit.getJSONArray("purposeHistory")) {
            if (!o.equals(purpose)) {
                history.put(o);
            }
        }
        unit.put("purposeHistory", history);
        return errors;
    }

    /** saveDefect: the defect of trip d_b, type d_d and description d_c. */
    private static JSONArray saveDefect(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        FleetData.Trip trip = data.trip(unit, Integer.parseInt(value(params, "d_b")));
        String description = value(params, "d_c").trim();
        JSONArray errors = new JSONArray();
        if (trip == null) {
            errors.put("The trip no longer exists.");
        }
        if (description.isEmpty()) {
            errors.put("Describe the defect.");
        }
        if (errors.length() == 0) {
            data.tripState(unit, trip).put("defect",
                    new JSONArray().put(Integer.parseInt(value(params, "d_d"))).put(description));
        }
        return errors;
    }

    /** changeDriver: driver p (0 for none) of trip h. */
    private static JSONArray changeDriver(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        FleetData.Trip trip = data.trip(unit, Integer.parseInt(value(params, "h")));
        if (trip != null) {
            data.tripState(unit, trip).put("driver", Integer.parseInt(value(params, "p")));
        }
        return new JSONArray();
    }

    /** changeTripType: journey type o of trip h. */
    private static JSONArray changeTripType(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        FleetData.Trip trip = data.trip(unit, Integer.parseInt(value(params, "h")));
        for (Object o : data.set.getJSONArray("journeyTypes")) {
            if (trip != null && String.valueOf(((JSONArray) o).getInt(0)).equals(value(params, "o"))) {
                data.tripState(unit, trip).put("type", ((JSONArray) o).getInt(0));
            }
        }
        return new JSONArray();
    }

    /**
     * userPoint: the group's user point h (a blank one of the first POI category for 0) with the POI
     * categories, [] when there is none.
     */
    private static JSONArray userPoint(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject group = data.group(data.accessibleGroup(session.user, value(params, "c"), session.groupId));
        JSONArray point = null;
        if (value(params, "h").equals("0")) {
            int firstCategory = Integer.parseInt(data.set.getJSONArray("poiCategories").getJSONArray(0).getString(0));
            point = new JSONArray().put(0).put("").put("").put("").put("").put("").put("").put(firstCategory).put(1)
                    .put(100);
        }
        for (Object o : group.getJSONArray("userPoints")) {
            JSONObject p = (JSONObject) o;
            if (String.valueOf(p.getInt("id")).equals(value(params, "h"))) {
                point = new JSONArray().put(p.getInt("id")).put(p.getString("name")).put(p.getString("description"))
                        .put(p.getString("city")).put(p.getString("street")).put(p.getString("no"))
                        .put(p.getString("zip")).put(p.getInt("poi")).put(p.getInt("show")).put(p.getInt("radius"));
            }
        }
        if (point == null) {
            return new JSONArray();
        }
        return new JSONArray().put(point).put(data.set.getJSONArray("poiCategories"))
                .put(group.getJSONArray("poiCategories"));
    }

    /** addUserPoint: creates (i=0, at lat/lng) or updates user point i of the group. */
    private static JSONArray addUserPoint(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject group = data.group(data.accessibleGroup(session.user, value(params, "c"), session.groupId));
        JSONArray errors = new JSONArray();
        if (value(params, "title").trim().isEmpty()) {
            errors.put("Enter the name of the point.");
        }
        if (!value(params, "radius").matches("[0-9]{1,6}") || Integer.parseInt(value(params, "radius")) == 0) {
            errors.put("The radius must be a whole number of metres greater than 0.");
        }
        if (errors.length() > 0) {
            return errors;
        }
        JSONObject point = null;
        int lastId = 0;
        for (Object g : data.set.getJSONArray("groups")) {
            for (Object o : ((JSONObject) g).getJSONArray("userPoints")) {
                lastId = Math.max(lastId, ((JSONObject) o).getInt("id"));
                if (g == group && String.valueOf(((JSONObject) o).getInt("id")).equals(value(params, "i"))) {
                    point = (JSONObject) o;
                }
            }
        }
        if (point == null) {
            point = new JSONObject().put("id", lastId + 1).put("lat", Double.parseDouble(value(params, "lat")))
                    .put("lng", Double.parseDouble(value(params, "lng")));
            group.getJSONArray("userPoints").put(point);
        }
        point.put("name", value(params, "title").trim()).put("description", value(params, "description"))
                .put("city", value(params, "route")).put("street", value(params, "street"))
                .put("no", value(params, "no")).put("zip", value(params, "zip"))
                .put("poi", Integer.parseInt(value(params, "poi"))).put("show", Integer.parseInt(value(params, "showOnMap")))
                .put("radius", Integer.parseInt(value(params, "radius")));
        return errors;
    }
}
