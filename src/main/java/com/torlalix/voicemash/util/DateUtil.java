/*
 * Formats dates as fixed-pattern strings in the device's default time zone, with Locale.US keeping
 * the digits ASCII.
 */
package com.torlalix.voicemash.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /** yyyy-MM-dd; callers drop the year with substring(5). */
    public static String getSimpleDateString(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static String getSimpleDateAndLocalTimeString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    public static String getSimpleDateStringWithMS(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }
}
