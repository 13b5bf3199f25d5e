package cz.solledor.nil.util;

import android.content.Context;

import com.google.android.m4b.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formatting of times (Unix seconds), durations, colours and encoded polylines. The user's
 * date/time patterns are stored under the keys of eu.melrito.util.Formater.
 */
public class Formater {

    public Formater() {
    }

    /**
     * Pattern used under a format key until the server has sent its own.
     */
    public static String getDefaultFormat(String formatKey) {
        switch (formatKey) {
            case "formater.date":
                return "dd.MM.yyyy";
            case "formater.time":
                return "HH:mm";
            case "formater.time_second":
                return "HH:mm:ss";
            case "formater.date_time":
                return "dd.MM.yyyy HH:mm";
            case "formater.date_time_second":
                return "dd.MM.yyyy HH:mm:ss";
            default:
                return "";
        }
    }

    public static String getFormat(Context ctx, String formatKey) {
        return Configuration.getString(ctx, formatKey, getDefaultFormat(formatKey));
    }

    public static void setFormat(Context ctx, String formatKey, String pattern) {
        Configuration.set(ctx, formatKey, pattern);
    }

    /**
     * Formats a Unix time in seconds with a SimpleDateFormat pattern in the given time zone.
     */
    public static String time(Integer unixSeconds, String pattern, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(unixSeconds * 1000L));
    }

    /**
     * Formats a Unix time in seconds in the device time zone.
     */
    public static String time(Integer unixSeconds, String pattern) {
        return time(unixSeconds, pattern, TimeZone.getDefault().getID());
    }

    /**
     * Duration in seconds as hours and minutes, e.g. 3900 gives "1:05".
     */
    public static String interval(Integer seconds) {
        int minutes = seconds / 60;
        return String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Shifts a Unix time by the offset of the time zone at that instant, so that the result read
     * as UTC shows the zone's wall-clock time.
     */
    public static int toGmtTime(Integer unixSeconds, String timeZoneId) {
        int offset = TimeZone.getTimeZone(timeZoneId).getOffset(unixSeconds * 1000L);
        return unixSeconds + offset / 1000;
    }

    /**
     * Server colour 0xRRGGBB as an opaque Android colour.
     */
    public static int toRGBColor(int serverColor) {
        return toRGBColor(serverColor, 255);
    }

    /**
     * Server colour 0xRRGGBB with the given alpha (0-255).
     */
    public static int toRGBColor(int serverColor, int alpha) {
        return (alpha << 24) | (serverColor & 0xFFFFFF);
    }

    /**
     * Month total of the calendar: a distance rounded to whole units, or with motoHours a time in
     * seconds shown as hours with two decimals (as the calendar cells show it).
     */
    public static String formatDistanceForCalendar(float distance, boolean motoHours) {
        if (motoHours) {
            return String.format("%.2f", distance / 3600);
        }
        return String.valueOf(Math.round(distance));
    }

    /**
     * Decodes an encoded polyline whose coordinates were multiplied by 10^precision.
     */
    public static ArrayList<LatLng> decodePoly(String encoded, int precision) {
        ArrayList<LatLng> points = new ArrayList<>();
        double factor = Math.pow(10, precision);
        int index = 0;
        int length = encoded.length();
        long lat = 0;
        long lng = 0;

        while (index < length) {
            long[] delta = new long[2];
            for (int i = 0; i < 2; i++) {
                long result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (long) (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / factor, lng / factor));
        }
        return points;
    }
}
