/*
 * An immutable row: every field is final, set once by the twelve-argument constructor, and read
 * through getters only. The id and currency are primitive longs, so passing a null Long for either
 * throws NullPointerException on unboxing at the call. The strings and paymentAmt may be null as
 * given.
 */
package kd.fi.cas.pojo;

import java.math.BigDecimal;

/**
 * 退款退票单据 (a payment that a refunded or returned receipt can be traced back to, as one row of the refund list)
 */
public class ReceiptRefund {

    private final long id;

    /**
     * Three separate bill type strings are kept, targetBillType, sourceBillType and billType, and
     * nothing here checks whether they agree.
     */
    private final String targetBillType;

    private final String billNo;

    /** The number of the paying account. */
    private final String payerAccountBank;

    /** The currency id. */
    private final long currency;

    /**
     * The amount is stored as passed, with no change of scale or sign.
     */
    private final BigDecimal paymentAmt;

    private final String payee;

    private final String payeeBankNum;

    private final String description;

    private final String usage;

    private final String sourceBillType;

    private final String billType;

    /**
     * Nine of the parameters are Strings, so swapping two of them, such as payee and payeeBankNum,
     * still compiles and goes unnoticed; keep the argument order exactly.
     */
    public ReceiptRefund(long id, String targetBillType, String billNo, String payerAccountBank,
            long currency, BigDecimal paymentAmt, String payee, String payeeBankNum, String description,
            String usage, String sourceBillType, String billType) {
        this.id = id;
        this.targetBillType = targetBillType;
        this.billNo = billNo;
        this.payerAccountBank = payerAccountBank;
        this.currency = currency;
        this.paymentAmt = paymentAmt;
        this.payee = payee;
        this.payeeBankNum = payeeBankNum;
        this.description = description;
        this.usage = usage;
        this.sourceBillType = sourceBillType;
        this.billType = billType;
    }

    public long getId() {
        return id;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getPayerAccountBank() {
        return payerAccountBank;
    }

    public long getCurrency() {
        return currency;
    }

    public BigDecimal getPaymentAmt() {
        return paymentAmt;
    }

    public String getPayee() {
        return payee;
    }

    public String getPayeeBankNum() {
        return payeeBankNum;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public String getBillType() {
        return billType;
    }
}
