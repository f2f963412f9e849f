package kd.fi.cas.business.balancemodel.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.util.DateUtils;

/**
 * 余额模型检查: compares the balance model with the journal or statement rows it follows.
 */
public class BalanceModelCheckHelper {

    /**
     * Whether the model's daily debit and credit totals equal those of the rows for every org,
     * account, currency and day the parameter covers. A failed check carries the parameter as
     * the recalculation to run.
     */
    public static BalanceCheckResult checkBalance(RequestBalanceParameter parameter) {
        BalanceType type = BalanceType.ofValue(parameter.getType());
        // An unknown type is reported as passing.
        if (type == null) {
            return new BalanceCheckResult(true, parameter);
        }
        Date endDate = Boolean.TRUE.equals(parameter.getRecomputeCurrent()) ? parameter.getEndDate() : null;
        Map<String, BigDecimal[]> model = dailyTotals(type, true, parameter, endDate);
        Map<String, BigDecimal[]> rows = dailyTotals(type, false, parameter, endDate);
        // Equal key sets catch days present on only one side. The loop then compares amounts with
        // compareTo, so 10.0 and 10.00 count as equal.
        boolean ok = model.keySet().equals(rows.keySet());
        for (Map.Entry<String, BigDecimal[]> day : rows.entrySet()) {
            BigDecimal[] modelDay = model.get(day.getKey());
            ok = ok && modelDay != null && modelDay[0].compareTo(day.getValue()[0]) == 0
                && modelDay[1].compareTo(day.getValue()[1]) == 0;
        }
        return new BalanceCheckResult(ok, parameter);
    }

    /** The rows (or with fromModel the model rows) of the parameter's orgs, accounts and currencies. */
    public static List<DynamicObject> rowsInScope(BalanceType type, boolean fromModel, RequestBalanceParameter parameter) {
        List<DynamicObject> result = new ArrayList<>();
        // Every row of the type is loaded, then filtered here in memory.
        for (DynamicObject row : BalanceCountService.rows(type, fromModel, null, null, null)) {
            if (in(parameter.getOrgIds(), row.getLong("org")) && in(parameter.getAccountIds(), row.getLong(type.getAccountField()))
                    && in(parameter.getCurrencyIds(), row.getLong("currency"))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Null or empty ids leave that dimension unrestricted.
     */
    private static boolean in(Set<Long> ids, long id) {
        return ids == null || ids.isEmpty() || ids.contains(id);
    }

    /**
     * Index 0 holds the debit total, index 1 the credit total.
     */
    private static Map<String, BigDecimal[]> dailyTotals(BalanceType type, boolean fromModel,
            RequestBalanceParameter parameter, Date endDate) {
        Map<String, BigDecimal[]> totals = new HashMap<>();
        for (DynamicObject row : rowsInScope(type, fromModel, parameter)) {
            Date date = BalanceCountService.dateOf(type, fromModel, row);
            if (!BalanceCountService.inDays(date, parameter.getStartDate(), endDate)) {
                continue;
            }
            // The key joins org, account, currency and the truncated date in milliseconds, e.g.
            // "1_101_7_" followed by the millis, so the rows of one day add up together.
            String key = row.getLong("org") + "_" + row.getLong(type.getAccountField()) + "_" + row.getLong("currency")
                + "_" + DateUtils.truncateDate(date).getTime();
            BigDecimal[] total = totals.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            total[0] = total[0].add(row.getBigDecimal("debitamount"));
            total[1] = total[1].add(row.getBigDecimal("creditamount"));
        }
        // A day whose amounts cancel out holds no movement.
        totals.values().removeIf(total -> total[0].signum() == 0 && total[1].signum() == 0);
        return totals;
    }
}
