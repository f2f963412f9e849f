package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银企对账初始化
 *
 * Whether a bank record takes part in bank reconciliation: records dated before the period the
 * account's open org started reconciling in (its "cas_rec_edc" recperiod) were settled in the
 * reconciliation init, so they are not valid for reconciliation.
 */
public class RecDecInitHelper {

    /** Whether a record of this account on this date takes part in reconciliation. */
    public static boolean getValid(DynamicObject accountBank, Date date) {
        DynamicObject openOrg = accountBank == null ? null : accountBank.getDynamicObject("openorg");
        // Both the reconciliation init and the period come from the account's open org. With no
        // account, or no open org, the record is valid.
        return openOrg == null || isValid(openOrg.getLong("id"), openOrg.getLong("id"), date);
    }

    /** Sets a journal's "isvalid", its period taken from the journal's org. */
    public static void setValid(DynamicObject journal, DynamicObject accountBank, Long orgId, Date bookDate) {
        DynamicObject openOrg = accountBank == null ? null : accountBank.getDynamicObject("openorg");
        // With no org given, the period is taken from the open org.
        journal.set("isvalid", openOrg == null
            || isValid(openOrg.getLong("id"), orgId == null ? openOrg.getLong("id") : orgId, bookDate));
    }

    private static boolean isValid(long recOrgId, long periodOrgId, Date date) {
        DynamicObject recEdc = BalanceAccHelper.balanceAcc(recOrgId);
        DynamicObject recPeriod = recEdc == null ? null : recEdc.getDynamicObject("recperiod");
        // With no reconciliation init, no recperiod set or no date, the record is valid.
        if (recPeriod == null || date == null) {
            return true;
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(periodOrgId, date);
        // A record in the recperiod itself is valid. Only earlier periods are excluded. A date
        // with no period is also valid.
        return period == null || !PeriodHelper.before(period, recPeriod);
    }
}
