package kd.fi.cas.formplugin.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Month bounds of a date, for the date filters of the journal reports.
 */
public class DateUtils {

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
