package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Virtual accounts and banks. A bank (bd_finorginfo) is virtual when its bank category is
 * {@link #VIRTUAL_BANK_CATE}; a bank account (bd_accountbanks) is virtual when its bank is.
 */
public class VisibleVirtualAcctHelper {

    /** 虚拟银行的银行类别编码 */
    public static final String VIRTUAL_BANK_CATE = "BC-9999";

    /**
     * From bd_accountbanks, through its bank, to the bank category number. The bill filter
     * prefixes this with accountbank.
     */
    private static final String ACCT_BANK_CATE = "bank.bank_cate.number";

    /** Whether the bank account is a virtual account. */
    public static boolean checkVirtualAcct(DynamicObject accountBank) {
        // A missing or unsaved account is never virtual, and no query is made.
        if (accountBank == null || accountBank.getPkValue() == null) {
            return false;
        }
        // The category is read from the database by the account's id, not from the object passed
        // in.
        return QueryServiceHelper.exists("bd_accountbanks",
            new QFilter[] {new QFilter("id", "=", accountBank.getPkValue()), virtualAcctQf()});
    }

    /** Bank accounts that are virtual. */
    public static QFilter virtualAcctQf() {
        return new QFilter(ACCT_BANK_CATE, "=", VIRTUAL_BANK_CATE);
    }

    /** Bank accounts that are not virtual. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter(ACCT_BANK_CATE, "!=", VIRTUAL_BANK_CATE);
    }

    /** Virtual account visibility for transfer bills: only real accounts are offered. */
    public static QFilter virtualAcctQfNew() {
        // The same as notVirtualAcctQf: transfer bills are offered only real accounts.
        return notVirtualAcctQf();
    }

    /** Virtual accounts only when {@code virtual} is set, otherwise real accounts only. */
    public static QFilter virtualOrNotAcctQf(boolean virtual) {
        return virtual ? virtualAcctQf() : notVirtualAcctQf();
    }

    /** Bills whose bank account (field accountbank) is not virtual. */
    public static QFilter notVirtualAcctToBillQf() {
        // The account path seen from a bill, through the bill's accountbank field.
        return new QFilter("accountbank." + ACCT_BANK_CATE, "!=", VIRTUAL_BANK_CATE);
    }

    /** Banks (bd_finorginfo) that are virtual. */
    public static QFilter virtualBankQf() {
        // On bd_finorginfo the category is a direct field, so there is no bank. prefix.
        return new QFilter("bank_cate.number", "=", VIRTUAL_BANK_CATE);
    }

    /** Banks (bd_finorginfo) that are not virtual. */
    public static QFilter notVirtualBankQf() {
        return new QFilter("bank_cate.number", "!=", VIRTUAL_BANK_CATE);
    }
}
