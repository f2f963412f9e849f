package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 日期工具
 */
public class DateUtils {

    /** Today at the start of the day. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The start of the date's day, or null for no date. */
    public static Date truncateDate(Date date) {
        // 2024-03-05 10:15 becomes 2024-03-05 00:00, in the default time zone.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    /** The start (00:00:00) or the last millisecond (23:59:59.999) of the date's day; null stays null. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        if (startOfDay) {
            return truncateDate(date);
        }
        // ceiling gives the next midnight even for a date already at midnight, so one millisecond
        // less is 23:59:59.999 of the same day.
        Date nextDay = org.apache.commons.lang3.time.DateUtils.ceiling(date, Calendar.DATE);
        return org.apache.commons.lang3.time.DateUtils.addMilliseconds(nextDay, -1);
    }

    /** The date the given number of days later. */
    public static Date getNextDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    /** The date the given number of days earlier: (2024-03-01, 1) gives 2024-02-29. */
    public static Date getLastDay(Date date, int days) {
        return org.apache.commons.lang3.time.DateUtils.addDays(date, -days);
    }

    /** The earlier of the two dates; when one is missing, the other. */
    public static Date getBeforeDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Equal dates give the first.
        return first.after(second) ? second : first;
    }

    /** Whole days from the day of start to the day of end: today to tomorrow gives 1. */
    public static int getDiffDays(Date start, Date end) {
        // Both ends are cut to midnight first, so 2024-03-05 23:00 to 2024-03-06 01:00 gives 1;
        // rounding keeps a 23- or 25-hour day at a daylight-saving change counted as one.
        long millis = truncateDate(end).getTime() - truncateDate(start).getTime();
        return (int) Math.round((double) millis / TimeUnit.DAYS.toMillis(1));
    }

    /** Whether both dates fall on the same day; false when either is missing. */
    public static boolean isSameDay(Date first, Date second) {
        return first != null && second != null && org.apache.commons.lang3.time.DateUtils.isSameDay(first, second);
    }

    /** The date as text in the pattern, or null for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : DateFormatUtils.format(date, pattern);
    }

    /**
     * The date the text starts with, read in the pattern ("2024-03-05 10:00:00" read as yyyy-MM-dd
     * gives 2024-03-05); null for empty text.
     */
    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call, as one instance must not be shared between threads.
            // It is lenient, so 2024-02-30 reads as 2024-03-01.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date in the pattern " + pattern + ": " + text, e);
        }
    }
}
