package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间
 *
 * Periods ("bd_period": periodtype, periodyear, periodnumber, begindate, enddate, isadjustperiod)
 * and the cash management init of an org ("cas_cashmgtinit": org, periodtype, startperiod,
 * currentperiod, isfinishinit, ...). Periods are ordered by year, then number; adjusting periods
 * are skipped when stepping from one period to the next.
 */
public class PeriodHelper {

    /**
     * Periods are ordered by year and then by number, e.g. (2023, 12) comes before (2024, 1).
     */
    private static final Comparator<DynamicObject> PERIOD_ORDER = Comparator
        .comparingInt((DynamicObject period) -> period.getInt("periodyear"))
        .thenComparingInt(period -> period.getInt("periodnumber"));

    /** The org's cash management init, or null when the org has none. */
    public static DynamicObject getCasInitInfo(long orgId) {
        return getCashMgtInit(orgId);
    }

    /** The cash management init of an org given as its row or its id. */
    public static DynamicObject getCashMgtInit(Object org) {
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
        // The init is looked up by org, and one row is returned.
        return BusinessDataServiceHelper.loadSingle("cas_cashmgtinit",
            "id,org,standardcurrency,exratetable,periodtype,startperiod,currentperiod,isfinishinit",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The period type of the org's cash management init; 0 when the org has no init. */
    public static long getPeriodTypeId(long orgId) {
        DynamicObject init = getCasInitInfo(orgId);
        // Period type 0 is used for an org without init, and the period lookups below use it as
        // given.
        return init == null ? 0L : init.getLong("periodtype");
    }

    public static DynamicObject getPeriodById(long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }

    /** The org's period (of its period type, not adjusting) that holds the date, or null. */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        if (date == null) {
            return null;
        }
        for (DynamicObject period : getPeriods(getPeriodTypeId(orgId))) {
            Date begin = period.getDate("begindate");
            Date end = period.getDate("enddate");
            // Both bounds are inclusive, and a period missing either date is skipped. If periods
            // overlapped, the earliest in order would win.
            if (begin != null && end != null && !date.before(begin) && !date.after(endOfDay(end))) {
                return period;
            }
        }
        return null;
    }

    /** The latest period of the org's period type, or null. */
    public static DynamicObject getLastPeriod(long orgId) {
        List<DynamicObject> periods = getPeriods(getPeriodTypeId(orgId));
        return periods.isEmpty() ? null : periods.get(periods.size() - 1);
    }

    /** The period after this one in its period type, or null. */
    public static DynamicObject getNextPeriod(long periodId) {
        DynamicObject period = getPeriodById(periodId);
        if (period == null) {
            return null;
        }
        for (DynamicObject next : getPeriods(period.getLong("periodtype"))) {
            // This is the first period ordered after the given one. Adjusting periods are not in
            // the list, so the step skips over them.
            if (PERIOD_ORDER.compare(next, period) > 0) {
                return next;
            }
        }
        return null;
    }

    /** The period before this one in its period type, or null. */
    public static DynamicObject getPrevPeriod(long periodId) {
        DynamicObject period = getPeriodById(periodId);
        if (period == null) {
            return null;
        }
        DynamicObject prev = null;
        for (DynamicObject earlier : getPeriods(period.getLong("periodtype"))) {
            // The loop stops at the given period's place and keeps the last period before it. This
            // works even when the given period is not in the list itself.
            if (PERIOD_ORDER.compare(earlier, period) >= 0) {
                break;
            }
            prev = earlier;
        }
        return prev;
    }

    /**
     * The periods the org has kept its cash books in: from its start period to its current period
     * (the start period alone before the first period is closed). An org without cash management
     * init has none, which is an error.
     */
    public static List<DynamicObject> getOriginPeriods(long orgId) {
        DynamicObject init = getCasInitInfo(orgId);
        if (init == null || init.getDynamicObject("startperiod") == null) {
            throw new KDBizException(ResManager.loadKDString("该组织未进行出纳初始化设置。", "PeriodHelper_0",
                "fi-cas-business"));
        }
        DynamicObject start = init.getDynamicObject("startperiod");
        DynamicObject current = init.getDynamicObject("currentperiod");
        // Before the first close there is no current period, so the range is the start period
        // alone.
        DynamicObject last = current == null ? start : current;
        List<DynamicObject> periods = new ArrayList<>();
        for (DynamicObject period : getPeriods(init.getLong("periodtype"))) {
            // Both ends are inclusive, e.g. start (2024, 1) and current (2024, 3) give three
            // periods.
            if (!before(period, start) && !after(period, last)) {
                periods.add(period);
            }
        }
        return periods;
    }

    /** Whether the first period comes before the second. */
    public static boolean before(DynamicObject period, DynamicObject other) {
        // A null on either side is neither before nor after anything.
        return period != null && other != null && PERIOD_ORDER.compare(period, other) < 0;
    }

    /** Whether the first period comes after the second. */
    public static boolean after(DynamicObject period, DynamicObject other) {
        return period != null && other != null && PERIOD_ORDER.compare(period, other) > 0;
    }

    /** The periods of a period type, adjusting periods left out, in order. */
    private static List<DynamicObject> getPeriods(long periodTypeId) {
        List<DynamicObject> periods = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("bd_period",
            "id,periodyear,periodnumber,begindate,enddate",
            new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", Boolean.FALSE)})));
        // The stepping and range methods rely on this order, not on the order the query returns.
        periods.sort(PERIOD_ORDER);
        return periods;
    }

    /** The last moment of the day, so a date with a time of day still falls in its period. */
    private static Date endOfDay(Date date) {
        // This adds one day less one millisecond, e.g. an end date at midnight becomes
        // 23:59:59.999 of that same day.
        return new Date(date.getTime() + 24L * 60 * 60 * 1000 - 1);
    }
}
