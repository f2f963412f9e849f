package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The payee bank data of a bank account (bd_accountbanks): its number and its bank.
 */
public class PaymentPayeeInfo {

    private final String accountNumber;

    private final Object bebankId;

    private PaymentPayeeInfo(String accountNumber, Object bebankId) {
        this.accountNumber = accountNumber;
        this.bebankId = bebankId;
    }

    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        DynamicObject bank = accountBank.getDynamicObject("bank");
        return new PaymentPayeeInfo(accountBank.getString("bankaccountnumber"), bank == null ? null : bank.getPkValue());
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /** The id of the account's bank. */
    public Object getBebankId() {
        return bebankId;
    }
}
