package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行对账启用 (the org's bank reconciliation start, entity cas_rec_edc: {@code org} and the
 * period {@code recperiod} from which statements are reconciled).
 */
public class BalanceAccHelper {

    /** The org's reconciliation start record, or null when reconciliation is not set up. */
    public static DynamicObject balanceAcc(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id,org,recperiod",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /**
     * Whether the bank account is reconciled on the date: the org that manages it has set up
     * reconciliation and the date is not before the first day of its reconciliation period.
     */
    public static boolean validateRecInit(long accountBankId, Date date) {
        DynamicObject account = AccountBankHelper.getAccountBankById(accountBankId);
        // The org that decides is the account's creating org. A missing account, org or date means
        // not reconciled.
        if (account == null || account.getDynamicObject("createorg") == null || date == null) {
            return false;
        }
        DynamicObject recEdc = balanceAcc(account.getDynamicObject("createorg").getLong("id"));
        DynamicObject recPeriod = recEdc == null ? null : recEdc.getDynamicObject("recperiod");
        // A date equal to the period's begin date counts as reconciled; only dates before it fail.
        return recPeriod != null && recPeriod.getDate("begindate") != null
            && !date.before(recPeriod.getDate("begindate"));
    }
}
