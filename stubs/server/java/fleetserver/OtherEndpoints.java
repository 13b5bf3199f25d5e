/*
 * Part of the fleet server's stand-in (see FleetServer): endpoints computed from its data set.
 * Entry forms (fuelings, expenses, odometer, services), graphs and calendars, SMS localization,
 * cameras, unit settings, contracts, action buttons, trip requests, files and documents, the
 * notifications, chat and QR check-ins. What the app changes is kept in the data set held by
 * FleetData (units, contract assignments, messages), in its fuelings/expenses lists and in its
 * `other` map (SMS jobs, files, documents, trip requests, check-ins, seen alerts).
 */
package fleetserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

public class OtherEndpoints {
    private static final int DAY = FleetData.DAY;
    private static final int PAGE = 20;
    /** A gap in a unit's readings longer than this (seconds) starts a new line in a graph. */
    private static final int READING_GAP = 3600;

    /** The answer to endpoint `name`, or null when it isn't one of these. */
    public static Object answer(FleetServer server, String name, Map<String, List<String>> params,
                                FleetServer.Session session) {
        FleetData data = server.data;
        switch (name) {
            case "saveFueling":
                return saveFueling(data, params, session);
            case "saveExpenses":
                return saveExpenses(data, params, session);
            case "saveOdometer":
                return saveOdometer(data, params, session);
            case "saveGpsUnit":
                return saveGpsUnit(data, params, session);
            case "saveContractAssign":
                return saveContractAssign(data, params, session);
            case "saveTripRequest":
                return saveTripRequest(data, params, session);
            case "smsState":
                return smsState(data, params);
            case "uploadFile":
                return uploadFile(data, params, session);
            case "saveDocument":
                return saveDocument(data, params, session);
            case "notificationNoticeList":
                return notificationNoticeList(server, params, session);
            case "notificationMessageList":
                return notificationMessageList(data, params, session);
            case "chatConversationList":
                return chatConversationList(data, params, session);
            case "userList":
                return userList(data, params, session);
            case "logLocationByCode":
                return logLocationByCode(data, params, session);
        }
        JSONObject unit = unit(data, session, value(params, "d"));
        if (unit == null) {
            return null;
        }
        switch (name) {
            case "serviceList":
                return serviceList(data, unit, params);
            case "speedGraph":
                return speedGraph(data, unit, params);
            case "altitudeGraph":
            case "meterGraph":
                return meterGraph(data, unit, params);
            case "chickenList":
                return chickenList(data, unit, params);
            case "carCalendar":
                return carCalendar(data, unit, params);
            case "trackerCalendar":
                return trackerCalendar(data, unit, params);
            case "smsLocalization":
                return smsLocalization(data, unit);
            case "unitLocation":
                return unitLocation(data, unit, params);
            case "cameraList":
                return new JSONArray().put(unit.getInt("id")).put(unit.optJSONArray("cameras", new JSONArray()));
            case "contractList":
                return contractList(data, unit);
            case "actionButtonList":
                return unit.optJSONArray("actionButtons", new JSONArray());
            case "updateActionButtonList":
                return updateActionButtonList(unit, params);
            default:
                return null;
        }
    }

    /**
     * The parameters of a multipart/form-data body: text parts by name; a file part gives its
     * content (bytes as ISO-8859-1 characters) under its name and its file name under name + ".filename".
     */
    public static Map<String, List<String>> parseMultipart(String contentType, byte[] body) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            headersStart += 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String content = text.substring(headersEnd + 4, next);
            String name = headers.replaceAll("(?is).*content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\".*", "$1");
            if (headers.matches("(?is).*content-disposition:[^\r\n]*filename=\"[^\"]*\".*")) {
                String fileName = headers.replaceAll("(?is).*content-disposition:[^\r\n]*filename=\"([^\"]*)\".*", "$1");
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
                params.computeIfAbsent(name + ".filename", k -> new ArrayList<>())
                        .add(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                params.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
        return params;
    }

    private static String value(Map<String, List<String>> params, String key) {
        return FleetServer.value(params, key);
    }

    /** The unit of that id when it is in one of the user's groups, else null. */
    private static JSONObject unit(FleetData data, FleetServer.Session session, String id) {
        JSONObject unit = id.matches("\\d+") ? data.unit(Integer.parseInt(id)) : null;
        return unit != null && session.user.getJSONArray("groups").toList().contains(unit.getInt("group")) ? unit : null;
    }

    /** A decimal number as typed (a decimal comma allowed), or null. */
    private static Double number(String text) {
        try {
            return Double.valueOf(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole number as sent, or -1. */
    private static int whole(String text) {
        return text.matches("\\d+") ? Integer.parseInt(text) : -1;
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /** One of FleetData's `other` lists, created empty on first use. */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> list(FleetData data, String name) {
        return (List<JSONObject>) data.other.computeIfAbsent(name, k -> new ArrayList<JSONObject>());
    }

    private static JSONArray errors(List<String> messages) {
        return new JSONArray(messages);
    }

    private static boolean hasCurrency(FleetData data, String code) {
        for (Object o : data.set.getJSONArray("currencies")) {
            if (((JSONArray) o).getString(0).equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** Real UTC time of a "local wall clock as epoch" time of the unit's timezone. */
    private static long utc(JSONObject unit, long local) {
        return local - FleetData.offset(unit, local);
    }

    /** The unit's odometer now, as unitList shows it. */
    private static long odometer(FleetData data, JSONObject unit) {
        return Math.round(unit.getInt("odometer") + data.driven(unit, 0, data.now));
    }

    /** Sets the odometer to `value` at `time`: later distance is added to it. */
    private static void setOdometer(FleetData data, JSONObject unit, double value, long time) {
        unit.put("odometer", (int) Math.round(value - data.driven(unit, 0, time)));
        serviceState(data, unit);
    }

    /** Puts the record of that id into a unit's list (fuelings or expenses), kept in time order. */
    private static void store(List<JSONArray> records, JSONArray record, int id) {
        records.removeIf(r -> r.getInt(1) == id);
        records.add(record);
        records.sort((a, b) -> Long.compare(a.getLong(2), b.getLong(2)));
    }

    /** A new record's id: one past the highest. */
    private static int nextId(List<JSONArray> records) {
        int id = 0;
        for (JSONArray record : records) {
            id = Math.max(id, record.getInt(1));
        }
        return id + 1;
    }

    private static boolean hasRecord(List<JSONArray> records, int id) {
        for (JSONArray record : records) {
            if (record.getInt(1) == id) {
                return true;
            }
        }
        return false;
    }

    /** saveFueling: adds or (f_a) changes an R3 record of the unit; f_o also sets the odometer. */
    private static JSONArray saveFueling(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "f_b"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        List<JSONArray> fuelings = data.fuelings.computeIfAbsent(unit.getInt("id"), k -> new ArrayList<>());
        JSONArray setting = unit.getJSONArray("setting");
        List<String> errors = new ArrayList<>();
        Integer id = params.containsKey("f_a") ? whole(value(params, "f_a")) : null;
        if (id != null && !hasRecord(fuelings, id)) {
            errors.add("The fueling no longer exists");
        }
        Double time = number(value(params, "f_j"));
        if (time == null) {
            errors.add("The time is missing");
        }
        boolean full = value(params, "f_k").equals("1");
        boolean tankOnly = value(params, "f_h").equals("1");
        double quantity = 0;
        double price = 0;
        double vat = 0;
        String currency = setting.getString(5);
        int type = setting.getInt(6);
        if (!tankOnly) {
            Double q = number(value(params, "f_c"));
            Double p = number(value(params, "f_d"));
            Double v = number(value(params, "f_i"));
            int t = whole(value(params, "f_l"));
            if (q == null || q <= 0) {
                errors.add("Quantity must be a positive number");
            }
            if (p == null || p < 0) {
                errors.add("Price per unit must be a number, 0 or more");
            }
            if (v == null || v < 0 || v > 100) {
                errors.add("VAT must be a percentage from 0 to 100");
            }
            if (!hasCurrency(data, value(params, "f_f"))) {
                errors.add("Unknown currency");
            }
            if (t < 0) {
                errors.add("Unknown fuel type");
            }
            quantity = q == null ? 0 : q;
            price = p == null ? 0 : p;
            vat = v == null ? 0 : v;
            currency = value(params, "f_f");
            type = t;
        }
        double tank = full ? setting.getDouble(4) : 0;
        if (!full) {
            Double g = number(value(params, "f_g"));
            if (g == null || g < 0 || (setting.getDouble(4) > 0 && g > setting.getDouble(4))) {
                errors.add(setting.getDouble(4) > 0 ? "Tank value must be a number from 0 to " + setting.getDouble(4)
                        : "Tank value must be a number, 0 or more");
            }
            tank = g == null ? 0 : g;
        }
        Double meter = null;
        if (value(params, "f_o").equals("1")) {
            meter = number(value(params, "f_m"));
            if (meter == null || meter < 0) {
                errors.add("Odometer must be a number, 0 or more");
            }
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        long at = utc(unit, time.longValue());
        int recordId = id != null ? id : nextId(fuelings);
        store(fuelings, new JSONArray().put(3).put(recordId).put(at).put(quantity).put(price).put(full ? 1 : 0)
                .put(type).put(tank).put(whole(value(params, "f_p")))
                .put(vat).put(currency), recordId);
        if (meter != null) {
            setOdometer(data, unit, meter, at);
        }
        return new JSONArray();
    }

    /** saveExpenses: adds or (e_a) changes an R4 record of the unit. */
    private static JSONArray saveExpenses(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "e_b"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        List<JSONArray> expenses = data.expenses.computeIfAbsent(unit.getInt("id"), k -> new ArrayList<>());
        List<String> errors = new ArrayList<>();
        Integer id = params.containsKey("e_a") ? whole(value(params, "e_a")) : null;
        if (id != null && !hasRecord(expenses, id)) {
            errors.add("The expense no longer exists");
        }
        Double time = number(value(params, "e_h"));
        Double price = number(value(params, "e_d"));
        Double vat = number(value(params, "e_i"));
        if (time == null) {
            errors.add("The time is missing");
        }
        if (value(params, "e_c").isEmpty()) {
            errors.add("Choose the type of expense");
        }
        if (price == null || price <= 0) {
            errors.add("Price must be a positive number");
        }
        if (!hasCurrency(data, value(params, "e_e"))) {
            errors.add("Unknown currency");
        }
        if (vat == null || vat < 0 || vat > 100) {
            errors.add("VAT must be a percentage from 0 to 100");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        int recordId = id != null ? id : nextId(expenses);
        store(expenses, new JSONArray().put(4).put(recordId).put(utc(unit, time.longValue())).put(value(params, "e_c"))
                .put(price).put(value(params, "e_f")).put(vat)
                .put(whole(value(params, "e_j"))).put(value(params, "e_e")),
                recordId);
        return new JSONArray();
    }

    /** saveOdometer: sets the odometer at the given time; o_f=1 marks the unit's services done there. */
    private static JSONArray saveOdometer(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "o_b"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        Double value = number(value(params, "o_c"));
        Double time = number(value(params, "o_e"));
        List<String> errors = new ArrayList<>();
        if (value == null || value < 0) {
            errors.add("Odometer must be a number, 0 or more");
        }
        if (time == null) {
            errors.add("The time is missing");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        setOdometer(data, unit, value, utc(unit, time.longValue()));
        if (value(params, "o_f").equals("1")) {
            for (Object o : unit.optJSONArray("services", new JSONArray())) {
                ((JSONObject) o).put("last", Math.round(value));
            }
            serviceState(data, unit);
        }
        return new JSONArray();
    }

    /** How far a service interval has run, as a fraction of it. */
    private static double serviceUsed(FleetData data, JSONObject unit, JSONObject service) {
        return Math.max(0, (double) (odometer(data, unit) - service.getLong("last")) / service.getInt("interval"));
    }

    /** M.Service state: 1 in time, 2 due soon (90 %), 3 overdue. */
    private static int serviceState(double used) {
        return used >= 1 ? 3 : used >= 0.9 ? 2 : 1;
    }

    /** The unit's service state (M.UnitDynamic[13]): the worst of its services, 0 without any. */
    private static void serviceState(FleetData data, JSONObject unit) {
        int state = 0;
        for (Object o : unit.optJSONArray("services", new JSONArray())) {
            state = Math.max(state, serviceState(serviceUsed(data, unit, (JSONObject) o)));
        }
        unit.put("service", state);
    }

    /** serviceList: the unit's services; s_a=0 confirms service s_b (at odometer s_c), s_a=1 removes it. */
    private static JSONArray serviceList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        JSONArray services = unit.optJSONArray("services", new JSONArray());
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (String.valueOf(service.getInt("id")).equals(value(params, "s_b"))) {
                if (value(params, "s_a").equals("0")) {
                    Double meter = number(value(params, "s_c"));
                    service.put("last", meter != null ? Math.round(meter) : odometer(data, unit));
                } else if (value(params, "s_a").equals("1")) {
                    services.remove(i);
                }
                serviceState(data, unit);
                break;
            }
        }
        JSONArray list = new JSONArray();
        for (Object o : services) {
            JSONObject service = (JSONObject) o;
            double used = serviceUsed(data, unit, service);
            list.put(new JSONArray().put(service.getInt("id")).put(service.getInt("type")).put(serviceState(used))
                    .put(service.getString("name")).put(service.getLong("last") + service.getInt("interval"))
                    .put(round(used, 2)));
        }
        return list;
    }

    /** Real UTC bounds of the day range e..k (the unit's local days, given as if they were UTC). */
    private static long[] range(JSONObject unit, Map<String, List<String>> params) {
        long e = Long.parseLong(value(params, "e"));
        long k = Long.parseLong(value(params, "k"));
        return new long[] {utc(unit, e), utc(unit, k)};
    }

    /**
     * The unit's trips (cars: journey type id) or rides (-4) and parkings (-5) of a tracker, as
     * {type, points}, the way the trip book lists them.
     */
    private static List<Object[]> spans(FleetData data, JSONObject unit, boolean validOnly) {
        List<Object[]> spans = new ArrayList<>();
        if (!FleetData.isTracker(unit)) {
            for (FleetData.Trip trip : data.trips(unit, validOnly)) {
                spans.add(new Object[] {data.tripType(unit, trip), trip.points});
            }
            return spans;
        }
        List<JSONArray> points = new ArrayList<>();
        for (JSONArray point : data.track(unit)) {
            if (!validOnly || FleetData.valid(point)) {
                points.add(point);
            }
        }
        JSONArray arrival = points.isEmpty() ? null : points.get(0);
        for (FleetData.Trip ride : data.trips(unit, validOnly)) {
            JSONArray first = ride.points.get(0);
            if (arrival != null && data.time(first) > data.time(arrival)) {
                spans.add(new Object[] {-5, between(data, points, arrival, first)});
            }
            spans.add(new Object[] {-4, ride.points});
            arrival = ride.finished ? ride.points.get(ride.points.size() - 1) : null;
        }
        if (arrival != null && data.time(points.get(points.size() - 1)) > data.time(arrival)) {
            spans.add(new Object[] {-5, between(data, points, arrival, points.get(points.size() - 1))});
        }
        return spans;
    }

    private static List<JSONArray> between(FleetData data, List<JSONArray> points, JSONArray from, JSONArray to) {
        List<JSONArray> span = new ArrayList<>();
        for (JSONArray point : points) {
            if (data.time(point) >= data.time(from) && data.time(point) <= data.time(to)) {
                span.add(point);
            }
        }
        return span;
    }

    /** Background bands of the graphs: [type, start, end] of the spans within the range. */
    private static JSONArray bands(FleetData data, List<Object[]> spans, long from, long to) {
        JSONArray bands = new JSONArray();
        for (Object[] span : spans) {
            @SuppressWarnings("unchecked")
            List<JSONArray> points = (List<JSONArray>) span[1];
            long start = Math.max(from, data.time(points.get(0)));
            long end = Math.min(to, data.time(points.get(points.size() - 1)));
            if (start < end) {
                bands.put(new JSONArray().put(span[0]).put(start).put(end));
            }
        }
        return bands;
    }

    /** speedGraph: the speeds of each trip (ride, parking) within the range. */
    private static JSONArray speedGraph(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        long[] range = range(unit, params);
        double min = Double.MAX_VALUE;
        double max = 0;
        JSONArray trips = new JSONArray();
        for (Object[] span : spans(data, unit, !value(params, "g").equals("0"))) {
            @SuppressWarnings("unchecked")
            List<JSONArray> points = (List<JSONArray>) span[1];
            long start = Math.max(range[0], data.time(points.get(0)));
            long end = Math.min(range[1], data.time(points.get(points.size() - 1)));
            if (start >= end) {
                continue;
            }
            JSONArray speeds = new JSONArray();
            for (JSONArray point : points) {
                long time = data.time(point);
                if (time >= range[0] && time <= range[1]) {
                    speeds.put(new JSONArray().put(time).put(point.getInt(4)));
                    min = Math.min(min, point.getInt(4));
                    max = Math.max(max, point.getInt(4));
                }
            }
            trips.put(new JSONArray().put(span[0]).put(start).put(end).put(speeds));
        }
        return new JSONArray().put(range[0]).put(range[1]).put(min == Double.MAX_VALUE ? 0 : min).put(max).put(trips);
    }

    /** altitudeGraph / meterGraph: the values of the unit's reading h within the range, split at gaps. */
    private static JSONArray meterGraph(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        long[] range = range(unit, params);
        JSONObject reading = null;
        for (Object o : unit.optJSONArray("readings", new JSONArray())) {
            if (String.valueOf(((JSONObject) o).getInt("id")).equals(value(params, "h"))) {
                reading = (JSONObject) o;
            }
        }
        JSONArray segments = new JSONArray();
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        if (reading != null) {
            JSONArray segment = null;
            long previous = 0;
            for (Object o : reading.getJSONArray("values")) {
                JSONArray value = (JSONArray) o;
                long time = data.time(value);
                if (time < range[0] || time > range[1] || time > data.now) {
                    continue;
                }
                if (segment == null || time - previous > READING_GAP) {
                    segment = new JSONArray();
                    segments.put(segment);
                }
                segment.put(new JSONArray().put(time).put(value.getDouble(2)));
                min = Math.min(min, value.getDouble(2));
                max = Math.max(max, value.getDouble(2));
                previous = time;
            }
        }
        return new JSONArray().put(range[0]).put(range[1]).put(reading == null ? "" : reading.getString("unit"))
                .put(reading == null ? 0 : reading.getInt("color"))
                .put(segments.length() == 0 ? 0 : min).put(segments.length() == 0 ? 0 : max)
                .put(bands(data, spans(data, unit, !value(params, "g").equals("0")), range[0], range[1]))
                .put(segments);
    }

    /** chickenList: the poultry house readings within the range, oldest first. */
    private static JSONArray chickenList(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        long[] range = range(unit, params);
        JSONArray rows = new JSONArray();
        for (Object o : unit.optJSONArray("chicken", new JSONArray())) {
            JSONArray row = (JSONArray) o;
            long time = data.time(row);
            if (time >= range[0] && time <= range[1] && time <= data.now) {
                rows.put(new JSONArray().put(time)
                        .put(row.getInt(2) + " %")
                        .put(String.format(Locale.ROOT, "%.1f °C", row.getDouble(3)))
                        .put(String.format(Locale.ROOT, "%.1f °C", row.getDouble(4)))
                        .put(String.format(Locale.ROOT, "%.1f °C", row.getDouble(5)))
                        .put(String.format(Locale.ROOT, "%.1f °C", row.getDouble(6)))
                        .put(row.getInt(7) + " ppm")
                        .put(row.getInt(8) + " %")
                        .put(row.getString(9)));
            }
        }
        return rows;
    }

    /**
     * carCalendar: per day of the 42-day grid, the distance (or, for a unit counting engine hours, the
     * engine time in seconds, which the calendar shows as hours) per journey type of the trips begun.
     */
    private static JSONArray carCalendar(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        long e = Long.parseLong(value(params, "e"));
        boolean hours = unit.getJSONArray("setting").getInt(8) == 1;
        List<FleetData.Trip> trips = data.trips(unit, false);
        JSONArray days = new JSONArray();
        for (int i = 0; i < 42; i++) {
            long day = e + (long) i * DAY;
            long from = utc(unit, day);
            Map<Integer, Double> byType = new LinkedHashMap<>();
            for (FleetData.Trip trip : trips) {
                long start = data.time(trip.points.get(0));
                if (start >= from && start < from + DAY) {
                    double amount = hours ? (double) (data.time(trip.points.get(trip.points.size() - 1)) - start)
                            : FleetData.length(trip.points);
                    byType.merge(data.tripType(unit, trip), amount, Double::sum);
                }
            }
            JSONArray types = new JSONArray();
            for (Map.Entry<Integer, Double> entry : byType.entrySet()) {
                types.put(new JSONArray().put(entry.getKey()).put(round(entry.getValue(), 1)));
            }
            days.put(new JSONArray().put(day).put(types));
        }
        return days;
    }

    /** trackerCalendar: per day of the 42-day grid, the unit's points with and without a valid fix. */
    private static JSONArray trackerCalendar(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        long e = Long.parseLong(value(params, "e"));
        List<JSONArray> track = data.track(unit);
        JSONArray days = new JSONArray();
        for (int i = 0; i < 42; i++) {
            long from = utc(unit, e + (long) i * DAY);
            int valid = 0;
            int invalid = 0;
            for (JSONArray point : track) {
                long time = data.time(point);
                if (time >= from && time < from + DAY) {
                    if (FleetData.valid(point)) {
                        valid++;
                    } else {
                        invalid++;
                    }
                }
            }
            days.put(new JSONArray().put(valid).put(invalid));
        }
        return days;
    }

    /** smsLocalization: sends the localization SMS (a job of the unit): [time sent, job id]. */
    private static JSONArray smsLocalization(FleetData data, JSONObject unit) {
        List<JSONObject> jobs = list(data, "sms");
        JSONObject job = new JSONObject().put("id", jobs.size() + 1).put("unit", unit.getInt("id"))
                .put("sent", System.currentTimeMillis() / 1000).put("state", 1);
        jobs.add(job);
        return new JSONArray().put(job.getLong("sent")).put(job.getInt("id"));
    }

    /**
     * smsState: each poll moves the job on, from waiting to send (1) to waiting for the reply (2) to
     * answered (3), when the unit's reply arrives; a unit without a position fails (5).
     */
    private static JSONArray smsState(FleetData data, Map<String, List<String>> params) {
        for (JSONObject job : list(data, "sms")) {
            if (String.valueOf(job.getInt("id")).equals(value(params, "q"))) {
                if (job.getInt("state") < 3) {
                    job.put("state", job.getInt("state") + 1);
                    if (job.getInt("state") == 3) {
                        job.put("reply", System.currentTimeMillis() / 1000);
                        if (data.track(data.unit(job.getInt("unit"))).isEmpty()) {
                            job.put("state", 5);
                        }
                    }
                }
                return new JSONArray().put(job.getInt("state"));
            }
        }
        return new JSONArray().put(5);
    }

    /**
     * unitLocation: the unit's newest position; once the SMS job sent at e is answered, its reply time
     * with the position the unit reported.
     */
    private static JSONArray unitLocation(FleetData data, JSONObject unit, Map<String, List<String>> params) {
        List<JSONArray> track = data.track(unit);
        JSONArray last = track.isEmpty() ? null : track.get(track.size() - 1);
        long time = last == null ? 0 : data.time(last);
        for (JSONObject job : list(data, "sms")) {
            if (job.getInt("unit") == unit.getInt("id") && String.valueOf(job.getLong("sent")).equals(value(params, "e"))
                    && job.has("reply")) {
                time = job.getLong("reply");
            }
        }
        if (last == null) {
            return new JSONArray().put(time).put(0.0).put(0.0).put("");
        }
        return new JSONArray().put(time).put(last.getDouble(2)).put(last.getDouble(3))
                .put(data.position(unit, last).getString(1));
    }

    /** saveGpsUnit: the unit's settings (title, plate, and its "gps" object that unitInfo 6-15 reads). */
    private static JSONArray saveGpsUnit(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "gu_a"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        List<String> errors = new ArrayList<>();
        if (value(params, "gu_e").trim().isEmpty()) {
            errors.add("Title is required");
        }
        if (!value(params, "gu_c").matches("\\d{15}")) {
            errors.add("IMEI must have 15 digits");
        }
        if (!value(params, "gu_d").matches("\\+?[0-9 ]*")) {
            errors.add("Phone number may contain only digits");
        }
        for (String key : new String[] {"gu_h", "gu_i", "gu_j"}) {
            if (!value(params, key).matches("\\d+")) {
                errors.add("Unknown fuel type");
                break;
            }
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        unit.put("title", value(params, "gu_e").trim());
        unit.put("plate", value(params, "gu_g").trim());
        unit.getJSONObject("gps").put("gprs", value(params, "gu_b").equals("1") ? 1 : 0)
                .put("imei", value(params, "gu_c")).put("phone", value(params, "gu_d").trim())
                .put("shortTitle", value(params, "gu_f").trim())
                .put("fuel1", Integer.parseInt(value(params, "gu_h")))
                .put("fuel2", Integer.parseInt(value(params, "gu_i")))
                .put("consumptionFuel", Integer.parseInt(value(params, "gu_j")));
        return new JSONArray();
    }

    /** contractList: [assigned contracts, the group's other contracts] (M.Contract). */
    private static JSONArray contractList(FleetData data, JSONObject unit) {
        JSONArray assigned = new JSONArray();
        JSONArray unassigned = new JSONArray();
        for (Object o : data.group(unit.getInt("group")).optJSONArray("contracts", new JSONArray())) {
            JSONObject contract = (JSONObject) o;
            JSONObject assignment = assignment(data, unit.getInt("id"), contract.getInt("id"));
            JSONArray row = new JSONArray().put(contract.getInt("id")).put(contract.getString("name"))
                    .put(contract.getString("label")).put(contract.getString("description"))
                    .put(contract.getString("firmFrom")).put(contract.getString("firmTo"))
                    .put(assignment == null ? 0 : assignment.getInt("id"))
                    .put(assignment == null ? "" : assignment.getString("tag"));
            (assignment == null ? unassigned : assigned).put(row);
        }
        return new JSONArray().put(assigned).put(unassigned);
    }

    private static JSONObject assignment(FleetData data, int unitId, int contractId) {
        for (Object o : data.set.getJSONArray("contractAssignments")) {
            JSONObject assignment = (JSONObject) o;
            if (assignment.getInt("unit") == unitId && assignment.getInt("contract") == contractId) {
                return assignment;
            }
        }
        return null;
    }

    /** saveContractAssign: assigns contract ch_c with tag ch_d to unit ch_b, or removes assignment ch_a. */
    private static JSONArray saveContractAssign(FleetData data, Map<String, List<String>> params,
                                                FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "ch_b"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        JSONArray assignments = data.set.getJSONArray("contractAssignments");
        if (params.containsKey("ch_a")) {
            for (int i = 0; i < assignments.length(); i++) {
                JSONObject assignment = assignments.getJSONObject(i);
                if (String.valueOf(assignment.getInt("id")).equals(value(params, "ch_a"))
                        && assignment.getInt("unit") == unit.getInt("id")) {
                    assignments.remove(i);
                    return new JSONArray();
                }
            }
            return errors(List.of("The contract is not assigned"));
        }
        JSONObject contract = null;
        for (Object o : data.group(unit.getInt("group")).optJSONArray("contracts", new JSONArray())) {
            if (String.valueOf(((JSONObject) o).getInt("id")).equals(value(params, "ch_c"))) {
                contract = (JSONObject) o;
            }
        }
        List<String> errors = new ArrayList<>();
        if (contract == null) {
            errors.add("Unknown contract");
        } else if (assignment(data, unit.getInt("id"), contract.getInt("id")) != null) {
            errors.add("The contract is already assigned to this unit");
        }
        if (value(params, "ch_d").trim().isEmpty()) {
            errors.add("Enter the contract number");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        int id = 0;
        for (Object o : assignments) {
            id = Math.max(id, ((JSONObject) o).getInt("id"));
        }
        assignments.put(new JSONObject().put("id", id + 1).put("contract", contract.getInt("id"))
                .put("unit", unit.getInt("id")).put("tag", value(params, "ch_d").trim()));
        return new JSONArray();
    }

    /**
     * updateActionButtonList: [[id, state], ...] of the unit's buttons. A poll finishes the commands
     * in progress (activating 2 -> on 8, deactivating 5 -> off 1); h/s sends one: s=1 activates a
     * button that is off (1, 9) or deactivates one that is on (8), s=2 resets it, s=3 resets and activates.
     */
    private static JSONArray updateActionButtonList(JSONObject unit, Map<String, List<String>> params) {
        JSONArray buttons = unit.optJSONArray("actionButtons", new JSONArray());
        JSONArray states = new JSONArray();
        for (Object o : buttons) {
            JSONArray button = (JSONArray) o;
            int state = button.getInt(4);
            if (String.valueOf(button.getInt(0)).equals(value(params, "h"))) {
                switch (value(params, "s")) {
                    case "1":
                        state = state == 8 ? 5 : state == 1 || state == 9 ? 2 : state;
                        break;
                    case "2":
                        state = 1;
                        break;
                    case "3":
                        state = 2;
                        break;
                }
            } else if (state == 2) {
                state = 8;
            } else if (state == 5) {
                state = 1;
            }
            button.put(4, state);
            states.put(new JSONArray().put(button.getInt(0)).put(state));
        }
        return states;
    }

    /** saveTripRequest: stores the request for unit tr_g. */
    private static JSONArray saveTripRequest(FleetData data, Map<String, List<String>> params,
                                             FleetServer.Session session) {
        JSONObject unit = unit(data, session, value(params, "tr_g"));
        if (unit == null) {
            return errors(List.of("Unknown unit"));
        }
        List<String> errors = new ArrayList<>();
        Double departure = number(value(params, "tr_b"));
        Double arrival = params.containsKey("tr_c") ? number(value(params, "tr_c")) : null;
        if (departure == null) {
            errors.add("Choose the departure");
        }
        if (params.containsKey("tr_c") && (arrival == null || departure != null && arrival < departure)) {
            errors.add("The arrival must be after the departure");
        }
        if (value(params, "tr_d").trim().isEmpty()) {
            errors.add("Enter the origin");
        }
        if (value(params, "tr_e").trim().isEmpty()) {
            errors.add("Enter the destination");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        list(data, "tripRequests").add(new JSONObject().put("unit", unit.getInt("id"))
                .put("user", session.user.getString("nick")).put("departure", departure.longValue())
                .put("arrival", arrival == null ? 0 : arrival.longValue()).put("crew", value(params, "tr_h"))
                .put("origin", value(params, "tr_d").trim()).put("destination", value(params, "tr_e").trim())
                .put("reason", value(params, "tr_i")));
        return new JSONArray();
    }

    /** uploadFile: keeps the file of part r until saveDocument attaches it: [stored name]. */
    private static JSONArray uploadFile(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        if (!params.containsKey("r.filename")) {
            return new JSONArray();
        }
        List<JSONObject> files = list(data, "files");
        String name = (files.size() + 1) + "_" + value(params, "r.filename").replaceAll("[^A-Za-z0-9._-]", "_");
        files.add(new JSONObject().put("name", name).put("user", session.user.getString("nick"))
                .put("content", Base64.getEncoder().encodeToString(value(params, "r").getBytes(StandardCharsets.ISO_8859_1))));
        return new JSONArray().put(name);
    }

    /** saveDocument: attaches an uploaded file to the group (d_b=1) or unit (d_b=2) d_c as a document. */
    private static JSONArray saveDocument(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        List<String> errors = new ArrayList<>();
        String[] names = value(params, "d_d").split(";", 2);
        JSONObject file = null;
        for (JSONObject f : list(data, "files")) {
            if (f.getString("name").equals(names[0]) && f.getString("user").equals(session.user.getString("nick"))
                    && !f.has("document")) {
                file = f;
            }
        }
        if (file == null) {
            errors.add("The uploaded file was not found");
        }
        String object = value(params, "d_c");
        boolean known = value(params, "d_b").equals("1")
                ? session.user.getJSONArray("groups").toList().contains(whole(object))
                : value(params, "d_b").equals("2") && unit(data, session, object) != null;
        if (!known) {
            errors.add("Unknown group or unit");
        }
        boolean type = false;
        for (Object o : data.set.getJSONArray("docTypes")) {
            type |= String.valueOf(((JSONArray) o).getInt(0)).equals(value(params, "d_e"));
        }
        if (!type) {
            errors.add("Unknown document type");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        List<JSONObject> documents = list(data, "documents");
        file.put("document", documents.size() + 1);
        documents.add(new JSONObject().put("id", documents.size() + 1).put("file", names[0])
                .put("title", names.length > 1 ? names[1] : names[0]).put("objectType", Integer.parseInt(value(params, "d_b")))
                .put("object", Integer.parseInt(object)).put("type", Integer.parseInt(value(params, "d_e")))
                .put("description", value(params, "d_f")));
        return new JSONArray();
    }

    /**
     * The alerts of the group: the notices of its units (as noticeList gives them), newest first, each
     * [M.AlertNotification, unit]. An alert is unseen (state 0) until the unseen list delivered it.
     */
    private static List<Object[]> alerts(FleetServer server, int groupId, FleetServer.Session session) {
        FleetData data = server.data;
        @SuppressWarnings("unchecked")
        Set<String> seen = (Set<String>) data.other.computeIfAbsent("seenAlerts", k -> new HashSet<String>());
        List<Object[]> alerts = new ArrayList<>();
        for (JSONObject unit : data.units(groupId, false)) {
            List<JSONArray> track = data.track(unit);
            if (track.isEmpty()) {
                continue;
            }
            Map<String, List<String>> params = new HashMap<>();
            long first = data.time(track.get(0));
            long firstDay = (first + FleetData.offset(unit, first)) / DAY * DAY;
            long lastDay = (data.now + FleetData.offset(unit, data.now)) / DAY * DAY;
            params.put("d", List.of(String.valueOf(unit.getInt("id"))));
            params.put("e", List.of(String.valueOf(firstDay)));
            params.put("k", List.of(String.valueOf(lastDay + DAY - 1)));
            Object days = UnitEndpoints.answer(server, "noticeList", params, session);
            for (Object day : (JSONArray) days) {
                for (Object o : (JSONArray) day) {
                    JSONArray notice = (JSONArray) o;
                    String key = unit.getInt("id") + ":" + notice.getLong(1) + ":" + notice.getInt(2);
                    alerts.add(new Object[] {new JSONArray().put(2).put(unit.getInt("id")).put(seen.contains(key) ? 1 : 0)
                            .put(notice.getLong(1)).put(notice.getInt(2)).put(notice.getString(3)).put(notice.getInt(4))
                            .put(notice.getDouble(5)).put(notice.getDouble(6)).put(notice.getString(7)), unit, key});
                }
            }
        }
        alerts.sort((a, b) -> Long.compare(((JSONArray) b[0]).getLong(3), ((JSONArray) a[0]).getLong(3)));
        return alerts;
    }

    /**
     * notificationNoticeList: [alerts, their units (M.AssocObject)]; v=-1 a page of 20 from offset u,
     * newest first; v=0 the unseen ones, oldest first, which are then seen.
     */
    private static JSONArray notificationNoticeList(FleetServer server, Map<String, List<String>> params,
                                                    FleetServer.Session session) {
        FleetData data = server.data;
        int groupId = data.accessibleGroup(session.user, value(params, "c"), session.groupId);
        List<Object[]> alerts = alerts(server, groupId, session);
        List<Object[]> answer = new ArrayList<>();
        if (value(params, "v").equals("0")) {
            @SuppressWarnings("unchecked")
            Set<String> seen = (Set<String>) data.other.get("seenAlerts");
            for (int i = alerts.size() - 1; i >= 0; i--) {
                if (((JSONArray) alerts.get(i)[0]).getInt(2) == 0) {
                    answer.add(alerts.get(i));
                    seen.add((String) alerts.get(i)[2]);
                }
            }
        } else {
            answer = page(alerts, params);
        }
        JSONArray rows = new JSONArray();
        JSONArray objects = new JSONArray();
        Set<Integer> units = new HashSet<>();
        for (Object[] alert : answer) {
            rows.put(alert[0]);
            JSONObject unit = (JSONObject) alert[1];
            if (units.add(unit.getInt("id"))) {
                JSONArray setting = unit.getJSONArray("setting");
                objects.put(new JSONArray().put(unit.getInt("id")).put(unit.getInt("perm")).put(unit.getString("title"))
                        .put(setting.getString(3)).put(setting.getInt(1)).put(setting.getInt(2)));
            }
        }
        return new JSONArray().put(rows).put(objects);
    }

    private static JSONObject userById(FleetData data, int id) {
        for (Object o : data.set.getJSONArray("users")) {
            if (((JSONObject) o).getInt("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static boolean inGroup(JSONObject user, int groupId) {
        return user != null && user.getJSONArray("groups").toList().contains(groupId);
    }

    /** The messages sent so far, newest first. */
    private static List<JSONObject> messages(FleetData data) {
        List<JSONObject> messages = new ArrayList<>();
        for (Object o : data.set.getJSONArray("messages")) {
            JSONObject message = (JSONObject) o;
            if (time(data, message) <= data.now) {
                messages.add(message);
            }
        }
        messages.sort((a, b) -> Long.compare(time(data, b), time(data, a)));
        return messages;
    }

    private static long time(FleetData data, JSONObject message) {
        return data.time(new JSONArray().put(message.getInt("day")).put(message.getString("time")));
    }

    private static <T> List<T> page(List<T> rows, Map<String, List<String>> params) {
        int offset = Math.max(0, whole(value(params, "u")));
        return rows.subList(Math.min(offset, rows.size()), Math.min(offset + PAGE, rows.size()));
    }

    /** notificationMessageList: the messages to the user from users of group c, 20 from offset u, newest first. */
    private static JSONArray notificationMessageList(FleetData data, Map<String, List<String>> params,
                                                     FleetServer.Session session) {
        int groupId = data.accessibleGroup(session.user, value(params, "c"), session.groupId);
        List<JSONObject> received = new ArrayList<>();
        for (JSONObject message : messages(data)) {
            if (message.getInt("to") == session.user.getInt("id") && inGroup(userById(data, message.getInt("from")), groupId)) {
                received.add(message);
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject message : page(received, params)) {
            JSONObject from = userById(data, message.getInt("from"));
            rows.put(new JSONArray().put(from.getInt("id")).put(message.getBoolean("read") ? 1 : 0)
                    .put(time(data, message)).put(0).put(from.getString("name")).put(message.getString("text"))
                    .put(from.optString("avatar", "")));
        }
        return rows;
    }

    /**
     * chatConversationList: [[partner name], [[incoming, time, text], ...]] of the user's conversation
     * with user w, 20 from offset u, newest first; the partner's messages are then read.
     */
    private static JSONArray chatConversationList(FleetData data, Map<String, List<String>> params,
                                                  FleetServer.Session session) {
        JSONObject partner = value(params, "w").matches("\\d+") ? userById(data, Integer.parseInt(value(params, "w"))) : null;
        int me = session.user.getInt("id");
        List<JSONObject> conversation = new ArrayList<>();
        for (JSONObject message : messages(data)) {
            if (partner != null && (message.getInt("from") == me && message.getInt("to") == partner.getInt("id")
                    || message.getInt("from") == partner.getInt("id") && message.getInt("to") == me)) {
                conversation.add(message);
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject message : page(conversation, params)) {
            boolean incoming = message.getInt("from") != me;
            rows.put(new JSONArray().put(incoming ? 1 : 0).put(time(data, message)).put(message.getString("text")));
            if (incoming) {
                message.put("read", true);
            }
        }
        return new JSONArray().put(new JSONArray().put(partner == null ? "" : partner.getString("name"))).put(rows);
    }

    /** userList: the users of group c, [id, name]. */
    private static JSONArray userList(FleetData data, Map<String, List<String>> params, FleetServer.Session session) {
        int groupId = data.accessibleGroup(session.user, value(params, "c"), session.groupId);
        JSONArray users = new JSONArray();
        for (Object o : data.set.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (inGroup(user, groupId)) {
                users.put(new JSONArray().put(user.getInt("id")).put(user.getString("name")));
            }
        }
        return users;
    }

    /** logLocationByCode: a check-in at the checkpoint of the scanned code ad, at ag from ae/af. */
    private static JSONArray logLocationByCode(FleetData data, Map<String, List<String>> params,
                                               FleetServer.Session session) {
        JSONObject checkpoint = null;
        for (Object o : data.set.getJSONArray("checkpoints")) {
            JSONObject c = (JSONObject) o;
            if (c.getString("code").equals(value(params, "ad").trim()) && inGroup(session.user, c.getInt("group"))) {
                checkpoint = c;
            }
        }
        List<String> errors = new ArrayList<>();
        Double time = number(value(params, "ag"));
        Double lat = number(value(params, "ae"));
        Double lng = number(value(params, "af"));
        if (checkpoint == null) {
            errors.add("Unknown code: " + value(params, "ad"));
        }
        if (time == null || lat == null || lng == null) {
            errors.add("The position is missing");
        }
        if (!errors.isEmpty()) {
            return errors(errors);
        }
        list(data, "checkIns").add(new JSONObject().put("code", checkpoint.getString("code"))
                .put("user", session.user.getString("nick")).put("time", time.longValue()).put("lat", lat).put("lng", lng));
        return new JSONArray();
    }
}
