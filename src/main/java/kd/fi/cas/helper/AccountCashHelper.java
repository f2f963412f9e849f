package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 现金账户 (cash accounts, entity cas_accountcash): an account belongs to its {@code org};
 * {@code currency} lists its currencies, {@code closestatus} "0" marks an open account and
 * {@code isdefaultpay} / {@code isdefaultrec} mark the org's default pay and receipt account.
 */
public class AccountCashHelper {

    private static final String ENTITY = "cas_accountcash";

    public static DynamicObject getAccountCashById(long accountCashId) {
        return BusinessDataServiceHelper.loadSingle(accountCashId, ENTITY);
    }

    /** The accounts that are not closed. */
    public static QFilter getUsableFilter() {
        // Only "0" means open, compared as text.
        return new QFilter("closestatus", "=", "0");
    }

    /** The org's accounts that are not closed. */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        return new QFilter[] {new QFilter("org", "=", orgId), getUsableFilter()};
    }

    /** The currencies that any of the accounts holds. */
    public static List<Long> getCurrencys(List<Long> accountCashIds) {
        // This reuses the bank account loader with the cash entity, relying on the same currency
        // and fbasedataid layout; no duplicates, first-seen order.
        return new ArrayList<>(AccountBankHelper.getCurrencyPks(ENTITY, accountCashIds));
    }

    /** The currencies the account holds. */
    public static List<Long> getCurrencyListByCashAcct(long accountCashId) {
        return getCurrencys(Collections.singletonList(accountCashId));
    }

    /**
     * The open account the org marks as its default for paying ("payer") or receiving (any other
     * side), or null.
     */
    public static DynamicObject getDefaultAccountcash(Long orgId, String side) {
        if (orgId == null) {
            return null;
        }
        QFilter[] usable = getUsableAccountFilter(orgId);
        // Any side other than "payer", null included, reads the receipt default.
        String defaultFlag = "payer".equals(side) ? "isdefaultpay" : "isdefaultrec";
        DynamicObject[] accounts = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {usable[0], usable[1],
            new QFilter(defaultFlag, "=", Boolean.TRUE)});
        // Several flagged accounts give the first one loaded.
        return accounts.length == 0 ? null : accounts[0];
    }
}
