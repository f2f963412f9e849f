package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 余额调节表 (balance adjustments, entity cas_balanceadjust: {@code org}, {@code bankaccount},
 * {@code currency}, {@code bizdate}, {@code billno}, {@code billstatus}) and the reconciliation
 * results they rest on (entity cas_checkedresult: {@code company}, {@code accountbank},
 * {@code currency}, {@code checkdate} and one {@code entry} row per checked journal or statement
 * row with {@code bizobject}, {@code bizobjectid} and {@code bizdate}).
 */
public class BalanceAdjustHelper {

    private static final String ENTITY = "cas_balanceadjust";

    /** The adjustment of the org, account and currency with the latest business date, or null. */
    public static DynamicObject getLastBalanceAdjust(Long orgId, long accountBankId, long currencyId) {
        DynamicObject last = null;
        for (DynamicObject adjust : BusinessDataServiceHelper.load(ENTITY, "id,billno,billstatus,bizdate",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bankaccount", "=", accountBankId),
                new QFilter("currency", "=", currencyId)})) {
            // An adjustment with no business date ranks below any dated one. On equal dates the
            // first one loaded stays.
            if (last == null || adjust.getDate("bizdate") != null
                && (last.getDate("bizdate") == null || adjust.getDate("bizdate").after(last.getDate("bizdate")))) {
                last = adjust;
            }
        }
        return last;
    }

    /** The latest adjustment of the org, account and currency; null when one of them is missing. */
    public static DynamicObject getLastBalanceAdust(DynamicObject org, DynamicObject accountBank, DynamicObject currency) {
        if (org == null || accountBank == null || currency == null) {
            return null;
        }
        return getLastBalanceAdjust(org.getLong("id"), accountBank.getLong("id"), currency.getLong("id"));
    }

    /**
     * The ids of the rows of {@code sourceType} (cas_bankjournal or cas_bankstatement) dated up
     * to the end date that were checked only after it, so that on the end date they were still
     * open.
     */
    public static List<String> getHasCheckedByDate(Long orgId, Long accountBankId, Long currencyId, Date endDate,
        String sourceType) {
        // Check dates must fall strictly after dayEnd, while business dates may equal it.
        Date dayEnd = DateUtils.getDataFormat(endDate, false);
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_checkedresult",
            "checkdate,entry.bizobject bizobject,entry.bizobjectid bizobjectid,entry.bizdate bizdate",
            new QFilter[] {new QFilter("company", "=", orgId), new QFilter("accountbank", "=", accountBankId),
                new QFilter("currency", "=", currencyId)})) {
            Date checkDate = row.getDate("checkdate");
            Date bizDate = row.getDate("bizdate");
            // Rows of the other source type, or with no check date or business date, are left out.
            if (sourceType.equals(row.getString("bizobject")) && checkDate != null && checkDate.after(dayEnd)
                && bizDate != null && !bizDate.after(dayEnd)) {
                ids.add(row.getString("bizobjectid"));
            }
        }
        return ids;
    }

    /**
     * The net amount (debit minus credit) of the valid bank journals of the org, account and
     * currency booked in the period.
     */
    public static BigDecimal getAmountByPeriod(long periodId, long accountBankId, long orgId, long currencyId) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject journal : QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount",
            new QFilter[] {new QFilter("period", "=", periodId), new QFilter("accountbank", "=", accountBankId),
                new QFilter("org", "=", orgId), new QFilter("currency", "=", currencyId),
                new QFilter("isvalid", "=", Boolean.TRUE)})) {
            // Each journal adds debit and takes off credit. For example, debit 100 and credit 30
            // add 70 to the sum.
            amount = amount.add(journal.getBigDecimal("debitamount")).subtract(journal.getBigDecimal("creditamount"));
        }
        return amount;
    }
}
