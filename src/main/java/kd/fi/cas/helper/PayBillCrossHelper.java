package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AcctClassifyEnum;

/**
 * 付款跨主体
 */
public class PayBillCrossHelper {

    /** Finance org type of an account opened at an internal finance org (a settlement centre). */
    private static final String INNER_FIN_ORG = "1";

    /** Whether the bank account is opened at an internal finance org. */
    public static boolean isIfmBankAcc(DynamicObject accountBank) {
        return INNER_FIN_ORG.equals(accountBank.getString("finorgtype"));
    }

    /** Whether the account ("am_accountbank") is an internal account. */
    public static boolean isInnerAcct(Object accountBankId) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountBankId, "am_accountbank", "acctclassify");
        // A missing account counts as not internal rather than failing. Only acctclassify is
        // loaded.
        return account != null && AcctClassifyEnum.I.getValue().equals(account.getString("acctclassify"));
    }
}
