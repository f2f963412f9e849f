package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseMonthBalances;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.pojo.BalanceRequestParam;
import kd.fi.cas.util.DateUtils;

/**
 * Journal and statement balances. A balance at a date is the opening balance of the org's
 * cashier init (cas_cashmgtinit) plus the movement of the rows from the init's start period up
 * to that date: the journal or statement rows themselves, or the daily totals of the balance
 * model ({@link BalanceModelMeta}) when asked "by model".
 */
public class BalanceCountService {

    private static final String INIT = "cas_cashmgtinit";

    /** The bank journal balance of an org's account and currency at the end date, from an init record. */
    public BigDecimal getJournalBalance(DynamicObject init, long orgId, long accountBankId, long currencyId, Date endDate) {
        // The org is given, so only that org's journal rows count.
        return balance(BalanceType.JOURNAL, false, init, orgId, accountBankId, currencyId, endDate);
    }

    /** The bank journal balance of an account and currency at the end date, over every org using it. */
    public BigDecimal getJournalBalanceByAccount(Long accountBankId, Long currencyId, Date endDate) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject init : BusinessDataServiceHelper.load(INIT, "id,org,startperiod,entrybank",
                new QFilter[] {new QFilter("entrybank.bank_accountbank", "=", accountBankId)})) {
            total = total.add(balance(BalanceType.JOURNAL, false, init, init.getLong("org"), accountBankId, currencyId, endDate));
        }
        return total;
    }

    /** The bank statement balance of an account and currency at the end date; the org holds the init. */
    public BigDecimal getStatmBalance(Long orgId, Long accountBankId, Long currencyId, Date endDate) {
        // With no org, statement rows count whoever imported them. The org only selects the init,
        // which gives the opening balance and the start date.
        return balance(BalanceType.STATE, false, initOf(orgId), null, accountBankId, currencyId, endDate);
    }

    /**
     * The bank statement balances of accounts at the end date, keyed "accountId-currencyId", for
     * every currency of the account's init rows or statements; the init is the one of the
     * account's creating org.
     */
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accountBankIds, Date endDate) {
        Map<String, BigDecimal> balances = new HashMap<>();
        for (Long accountId : accountBankIds) {
            DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountbanks");
            // An account that does not load has no init, so there is no start date and rows count
            // from the earliest.
            DynamicObject init = account == null ? null : initOf(account.getLong("createorg"));
            List<Long> currencyIds = new ArrayList<>();
            if (init != null) {
                for (DynamicObject row : init.getDynamicObjectCollection("entrybank")) {
                    // Currencies are collected once each: the init's rows first, then those seen
                    // on the statements.
                    if (row.getLong("bank_accountbank") == accountId && !currencyIds.contains(row.getLong("bank_currency"))) {
                        currencyIds.add(row.getLong("bank_currency"));
                    }
                }
            }
            // This reads every org's statement rows of the account in every currency, only to
            // collect currencies.
            for (DynamicObject row : rows(BalanceType.STATE, false, null, accountId, null)) {
                if (!currencyIds.contains(row.getLong("currency"))) {
                    currencyIds.add(row.getLong("currency"));
                }
            }
            for (Long currencyId : currencyIds) {
                // For example, account 100 in currency 7 is keyed "100-7".
                balances.put(accountId + "-" + currencyId,
                    balance(BalanceType.STATE, false, init, null, accountId, currencyId, endDate));
            }
        }
        return balances;
    }

    /**
     * The balance at the end date read from the balance model. The begin date names the period
     * asked for; the balance is the closing one. Statement balances are the account's, whatever
     * org imported the rows.
     */
    public BigDecimal getJournalBalanceByModel(Long orgId, Long accountBankId, Long currencyId, BalanceType type,
            Date beginDate, Date endDate) {
        // Rows count from the init's start date, not from the begin date. For statements no org is
        // passed, so the rows of all orgs count.
        return balance(type, true, initOf(orgId), type == BalanceType.STATE ? null : orgId, accountBankId, currencyId, endDate);
    }

    /** The balances from the balance model at the end date, one for each request. */
    public List<ResponseMonthBalances> getBalanceByParams(List<BalanceRequestParam> params, BalanceType type,
            Date beginDate, Date endDate) {
        List<ResponseMonthBalances> balances = new ArrayList<>(params.size());
        for (BalanceRequestParam param : params) {
            BigDecimal balance = getJournalBalanceByModel(param.getOrgId(), param.getAccountId(), param.getCurrencyId(),
                type, beginDate, endDate);
            // The results follow the order of the requests, one for each.
            balances.add(new ResponseMonthBalances(param.getAccountId(), param.getCurrencyId(), balance));
        }
        return balances;
    }

    /**
     * The opening balance of the init plus the movement of the rows (of the org, when given)
     * from the init's start date up to the end date.
     */
    public static BigDecimal balance(BalanceType type, boolean fromModel, DynamicObject init, Long orgId,
            Long accountId, Long currencyId, Date endDate) {
        // The start date comes from the same init as the opening balance, so rows before the init
        // are not added on top of it.
        BigDecimal balance = type.openingBalance(init, accountId, currencyId);
        Date startDate = startOf(init);
        for (DynamicObject row : rows(type, fromModel, orgId, accountId, currencyId)) {
            // A row counts when its day lies between the start day and the end day, both included.
            if (inDays(dateOf(type, fromModel, row), startDate, endDate)) {
                balance = balance.add(type.movement(row.getBigDecimal("debitamount"), row.getBigDecimal("creditamount")));
            }
        }
        return balance;
    }

    /**
     * The journal or statement rows of a balance type, or with fromModel its balance model rows,
     * limited to the org, account and currency that are given. Bank journals and statements count
     * as the reconciliation lists read them.
     */
    public static List<DynamicObject> rows(BalanceType type, boolean fromModel, Long orgId, Long accountId, Long currencyId) {
        List<QFilter> filters = new ArrayList<>(3);
        // A null org, account or currency adds no filter, so the rows are not limited by it.
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (accountId != null) {
            filters.add(new QFilter(type.getAccountField(), "=", accountId));
        }
        if (currencyId != null) {
            filters.add(new QFilter("currency", "=", currencyId));
        }
        // Model rows and cash journals get none of these filters.
        if (!fromModel && type != BalanceType.CASH) {
            // What reconciliation reads: valid rows that are no unreached item of a reconciliation
            // init, and of the statements only the bank's.
            filters.add(new QFilter("isvalid", "=", true));
            // Rows marked with a reconciliation init period are left out.
            filters.add(new QFilter("recinitperiod", "=", 0L));
            if (type == BalanceType.STATE) {
                filters.add(new QFilter("isbank", "=", true));
            }
        }
        String entity = fromModel ? BalanceModelMeta.of(type).getMetaName() : type.getEntity();
        // The date field loaded here must be the one that dateOf reads, or every row would be
        // skipped as having no date.
        String fields = "id,org,currency,debitamount,creditamount," + type.getAccountField() + "," + (fromModel ? "bizdate" : type.getDateField());
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, filters.toArray(new QFilter[0]));
        List<DynamicObject> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            result.add(row);
        }
        return result;
    }

    /** The day a row counts on: a model row's bizdate, a journal's book date, a statement's bizdate. */
    public static Date dateOf(BalanceType type, boolean fromModel, DynamicObject row) {
        return row.getDate(fromModel ? "bizdate" : type.getDateField());
    }

    /** The cashier init record of an org, or null. */
    public static DynamicObject initOf(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(INIT, "id,org,startperiod,entrybank,entrycash",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The first day an init record counts from (its start period's begin date), or null. */
    public static Date startOf(DynamicObject init) {
        DynamicObject period = init == null ? null : init.getDynamicObject("startperiod");
        // With no init or no start period, the start bound is left open.
        return period == null ? null : period.getDate("begindate");
    }

    /** Whether the day of a date lies from the start day to the end day; a missing bound is open. */
    public static boolean inDays(Date date, Date startDate, Date endDate) {
        if (date == null) {
            return false;
        }
        // Both sides are cut to the day, so a row at 18:00 on the end day still counts.
        Date day = DateUtils.truncateDate(date);
        return (startDate == null || !day.before(DateUtils.truncateDate(startDate)))
            && (endDate == null || !day.after(DateUtils.truncateDate(endDate)));
    }
}
