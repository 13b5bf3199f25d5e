/*
 * Shifts a UTC millisecond instant to local wall-clock millis, using the zone's offset at that
 * instant.
 */
package eu.melrito.util;

import java.util.TimeZone;

public class EsDateUtil {

    public static long gmtToTime(long gmt_time, TimeZone time_zone) {
        int offset =  time_zone.getOffset(gmt_time);
        return gmt_time + offset;
    }
}
