/*
 * Adds string keys for second-precision time, date, time, date-time and date-time-with-seconds
 * formats to the inherited formatter.
 */
package eu.melrito.util;

public class Formater extends cz.solledor.nil.util.Formater {
    public static String TIME_SECOND = "formater.time_second";
    public static String DATE = "formater.date";
    public static String TIME = "formater.time";
    public static String DATE_TIME = "formater.date_time";
    public static String DATE_TIME_SECOND = "formater.date_time_second";

}
