/*
 * Holds one counterparty bank account: the account number and name as strings, and the bank and
 * currency as whole loaded rows. It has no logic, and each getter returns what its setter last
 * stored, or null until then.
 */
package kd.fi.cas.info;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 往来单位银行账户信息 (a supplier's, customer's or person's bank account)
 */
public class SCAccountInfo {

    private String account;

    private String accountName;

    /** The bd_bebank row of the account's bank. */
    private DynamicObject beBank;

    /**
     * The currency is held as the full row rather than an id, so callers read its fields directly.
     */
    private DynamicObject currency;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public DynamicObject getBeBank() {
        return beBank;
    }

    public void setBeBank(DynamicObject beBank) {
        this.beBank = beBank;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }
}
