package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.param.JournalParam;
import kd.fi.cas.util.DateUtils;

/**
 * The opening figures of a journal report queried by period, for one org, account and currency:
 * the balance the org's cash management init holds for the account at its start period, plus the
 * journal amounts booked from the start period on (debit adds, credit takes away).
 */
public class JournalRptHandleByPeriod {

    protected final JournalParam param;

    public JournalRptHandleByPeriod(JournalParam param) {
        this.param = param;
    }

    /** "beginBalance": the balance before the first day of the query's begin period. */
    public Map<String, BigDecimal> getBeginPeriodData() {
        Map<String, BigDecimal> data = new HashMap<>();
        data.put("beginBalance", balanceBefore(beginOf(param.getBeginPeriod())));
        return data;
    }

    /** The same opening figures; the balance model holds the balances the journals give. */
    public Map<String, BigDecimal> getBeginPeriodDataByBalanceModel() {
        // Same figures as getBeginPeriodData, so overriding that method changes both.
        return getBeginPeriodData();
    }

    /**
     * "yearBeginDebitAmt" / "yearBeginCreditAmt": the debit and credit of the begin period's year
     * before that period (with the year amounts of the init when it started in that year).
     */
    public Map<String, BigDecimal> getBeginYearData() {
        Date periodBegin = beginOf(param.getBeginPeriod());
        Date yearBegin = yearBeginOf(periodBegin);
        // Counts from the later of the year start and the start period, since earlier amounts sit
        // in the init. Example: a start period in March and a begin period in June take the
        // journals of March to May.
        BigDecimal[] amounts = journalAmounts(later(yearBegin, beginOf(param.getStartPeriod())), periodBegin);
        BigDecimal debit = amounts[0];
        BigDecimal credit = amounts[1];
        Date startBegin = beginOf(param.getStartPeriod());
        // The init's year amounts count only when the start period lies in the begin period's year
        // or later. With no start period they are left out.
        if (startBegin != null && !startBegin.before(yearBegin)) {
            DynamicObject init = initRow();
            if (init != null) {
                debit = debit.add(init.getBigDecimal("yeardebit"));
                credit = credit.add(init.getBigDecimal("yearcredit"));
            }
        }
        Map<String, BigDecimal> data = new HashMap<>();
        data.put("yearBeginDebitAmt", debit);
        data.put("yearBeginCreditAmt", credit);
        return data;
    }

    /** The balance on the first day of the begin period's year. */
    public BigDecimal getYearBeginBalance() {
        Map<String, BigDecimal> year = getBeginYearData();
        // Year-begin balance = balance before the period − year debit + year credit; for example,
        // 1000 − 300 + 100 = 800.
        return balanceBefore(beginOf(param.getBeginPeriod())).subtract(year.get("yearBeginDebitAmt"))
            .add(year.get("yearBeginCreditAmt"));
    }

    /**
     * The journal balance at the end of the day before the date (null: every day): the init
     * balance plus the journal amounts from the start period on, as the balance service counts it.
     */
    protected BigDecimal balanceBefore(Date date) {
        return BalanceCountService.balance(BalanceType.ofEntity(param.getJournalEntity()), false,
            BalanceCountService.initOf(param.getOrgid()), param.getOrgid(), param.getAcctid(), param.getCurrencyid(),
            date == null ? null : DateUtils.getLastDay(date, 1));
    }

    /** The debit and credit the account booked from one day up to (not on) another; null: open. */
    protected BigDecimal[] journalAmounts(Date from, Date before) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", param.getOrgid()));
        filters.add(new QFilter("currency", "=", param.getCurrencyid()));
        filters.add(new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()));
        if (from != null) {
            // from is inclusive and before is exclusive, so two ranges sharing a boundary count
            // that day once.
            filters.add(new QFilter("bookdate", ">=", from));
        }
        if (before != null) {
            filters.add(new QFilter("bookdate", "<", before));
        }
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        // When no rows match, both sums stay zero.
        for (DynamicObject row : QueryServiceHelper.query(param.getJournalEntity(), "debitamount,creditamount",
            filters.toArray(new QFilter[0]))) {
            debit = debit.add(row.getBigDecimal("debitamount"));
            credit = credit.add(row.getBigDecimal("creditamount"));
        }
        return new BigDecimal[] {debit, credit};
    }

    /**
     * The account's row in the org's cash management init (yeardebit, yearcredit): a cash row for
     * the cash journal, a bank row (journal side) for the bank journal; null when none.
     */
    private DynamicObject initRow() {
        boolean cash = "cas_cashjournal".equals(param.getJournalEntity());
        String prefix = cash ? "entrycash.cash_" : "entrybank.bank_";
        // Both selects use the aliases yeardebit and yearcredit so callers read one shape. For
        // bank rows these aliases hold the journal-side amounts.
        String select = cash ? prefix + "yeardebit yeardebit," + prefix + "yearcredit yearcredit"
            : prefix + "journaldebit yeardebit," + prefix + "journalcredit yearcredit";
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", param.getOrgid()),
            new QFilter(prefix + (cash ? "accountcash" : "accountbank"), "=", param.getAcctid()),
            new QFilter(prefix + "currency", "=", param.getCurrencyid())};
        List<DynamicObject> rows = QueryServiceHelper.query("cas_cashmgtinit", select, filters);
        // If several rows match, only the first counts.
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected static Date beginOf(DynamicObject period) {
        // A period without a begindate gives null, as a null period does; the range helpers read
        // null as open.
        return period == null ? null : period.getDate("begindate");
    }

    private static Date later(Date one, Date other) {
        if (one == null || other == null) {
            // A null side means open, so the other date wins. When both are null the result is
            // null.
            return one == null ? other : one;
        }
        return one.after(other) ? one : other;
    }

    private static Date yearBeginOf(Date date) {
        // Midnight of January first of the date's year. A null date throws, so the begin period
        // needs a begin date.
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.YEAR);
    }
}
