package kd.fi.cas.business.opservice.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The payee bank data of a bank account (bd_accountbanks): its number and its bank.
 */
public class PaymentPayeeInfo {

    private final String accountNumber;

    private final Object bebankId;

    /**
     * Private; instances come only from createByAccountBank.
     */
    private PaymentPayeeInfo(String accountNumber, Object bebankId) {
        this.accountNumber = accountNumber;
        this.bebankId = bebankId;
    }

    public static PaymentPayeeInfo createByAccountBank(DynamicObject accountBank) {
        // The account's bank (bd_finorginfo) names its bank in the bank list (bebank).
        DynamicObject bank = accountBank.getDynamicObject("bank");
        // If either the bank or its bebank is missing, the bank id is null. The account number is
        // kept either way.
        DynamicObject bebank = bank == null ? null : bank.getDynamicObject("bebank");
        return new PaymentPayeeInfo(accountBank.getString("bankaccountnumber"), bebank == null ? null : bebank.getPkValue());
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /** The id of the account's bank in the bank list (bd_bebank). */
    public Object getBebankId() {
        return bebankId;
    }
}
