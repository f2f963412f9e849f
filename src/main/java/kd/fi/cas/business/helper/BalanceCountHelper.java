package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.util.DateUtils;

/**
 * Opening balances for the reconciliation init: the journal balances of an org's accounts on
 * the day before its init period begins.
 */
public class BalanceCountHelper {

    /** Cash journal balances of the org's cash accounts, keyed by {@link #getMapKey}(org, account, currency). */
    public static Map<String, BigDecimal> getCashBalance(long orgId, DynamicObject initPeriod) {
        return getBalance(BalanceType.CASH, orgId, initPeriod);
    }

    /** Bank journal balances of the org's bank accounts, keyed by {@link #getMapKey}(org, account, currency). */
    public static Map<String, BigDecimal> getJournalBalance(long orgId, DynamicObject initPeriod) {
        return getBalance(BalanceType.JOURNAL, orgId, initPeriod);
    }

    /** The key of the objects' ids joined with "_", e.g. "1_101_7". */
    public static String getMapKey(DynamicObject... objs) {
        // A null object leaves an empty segment, e.g. "1__7".
        StringJoiner key = new StringJoiner("_");
        for (DynamicObject obj : objs) {
            key.add(obj == null ? "" : String.valueOf(obj.getPkValue()));
        }
        return key.toString();
    }

    private static Map<String, BigDecimal> getBalance(BalanceType type, long orgId, DynamicObject initPeriod) {
        Map<String, BigDecimal> balances = new HashMap<>();
        // Without an init period the map is empty.
        if (initPeriod == null) {
            return balances;
        }
        // Every balance is taken at this date, derived from the init period's begin date.
        Date endDate = DateUtils.getLastDay(initPeriod.getDate("begindate"), 1);
        DynamicObject init = BalanceCountService.initOf(orgId);
        // Pairs come from both the init entries and the journal rows, so an account with only an
        // opening balance, or only rows, still gets a balance. A key found in both counts once.
        Map<String, long[]> pairs = new HashMap<>();
        if (init != null) {
            for (DynamicObject row : init.getDynamicObjectCollection(type.getInitEntry())) {
                long accountId = row.getLong(type.getInitAccount());
                long currencyId = row.getLong(type.getInitCurrency());
                // Keys have the form org_account_currency, e.g. "1_101_7", the same form getMapKey
                // builds from pk values.
                pairs.put(orgId + "_" + accountId + "_" + currencyId, new long[] {accountId, currencyId});
            }
        }
        for (DynamicObject row : BalanceCountService.rows(type, false, orgId, null, null)) {
            long accountId = row.getLong(type.getAccountField());
            long currencyId = row.getLong("currency");
            pairs.put(orgId + "_" + accountId + "_" + currencyId, new long[] {accountId, currencyId});
        }
        for (Map.Entry<String, long[]> pair : pairs.entrySet()) {
            balances.put(pair.getKey(), BalanceCountService.balance(type, false, init, orgId, pair.getValue()[0],
                pair.getValue()[1], endDate));
        }
        return balances;
    }
}
