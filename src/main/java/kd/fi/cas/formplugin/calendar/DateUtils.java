package kd.fi.cas.formplugin.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * Month bounds of a date, for the date filters of the journal reports.
 */
public class DateUtils {

    /** The first day of the date's month, at midnight. */
    public static Date getFirstDateOfMonth(Date date) {
        // The time is dropped first, so both month bounds fall at midnight in the default time
        // zone.
        Calendar calendar = startOfDay(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar calendar = startOfDay(date);
        // For February getActualMaximum gives 28 or 29; for other months it gives 30 or 31.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    private static Calendar startOfDay(Date date) {
        return org.apache.commons.lang3.time.DateUtils.truncate(org.apache.commons.lang3.time.DateUtils.toCalendar(date),
            Calendar.DATE);
    }
}
