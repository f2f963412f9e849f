/*
 * Collects the scheduling values chosen for one payment row as plain boxed fields with getters and
 * setters and no logic: settlement type, paying account bank, bank, channel, dates, currency,
 * balance, the diffPay flag and the exchange rate details. Every field is null until its setter is
 * called.
 */
package kd.fi.cas.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 排款信息 (the scheduling choices a payment row gets, handed back to the parent as JSON)
 */
public class DoScheInfoModel {

    /**
     * The ids are boxed Longs, so null means no choice was made, and two ids must be compared with
     * equals, since == on Long is reliable only for cached values between -128 and 127.
     */
    private Long settlementTypeId;

    private Long payerAcctBankId;

    private Long bankId;

    private String payChannel;

    private Date avd;

    private String transferPost;

    /**
     * Each Date setter stores the caller's Date object itself, so changing that Date afterwards
     * also changes the value held here.
     */
    private Date lastUpdateDate;

    private Long payCurrecnyId;

    /**
     * balance is kept exactly as set, with no rounding; compare it with compareTo, since 5.0 and
     * 5.00 are not equals.
     */
    private BigDecimal balance;

    /**
     * diffPay is a Boolean, so testing getDiffPay() directly in an if throws NullPointerException
     * while it is unset; Boolean.TRUE.equals(getDiffPay()) reads null as false.
     */
    private Boolean diffPay;

    /**
     * The rate table, rate date and rate are three separate fields, and nothing here derives the
     * rate from the table or checks that the three agree.
     */
    private Long exchangeRateTableId;

    private Date exchangeRateDate;

    private BigDecimal exchangeRate;

    public Long getSettlementTypeId() {
        return settlementTypeId;
    }

    public void setSettlementTypeId(Long settlementTypeId) {
        this.settlementTypeId = settlementTypeId;
    }

    public Long getPayerAcctBankId() {
        return payerAcctBankId;
    }

    public void setPayerAcctBankId(Long payerAcctBankId) {
        this.payerAcctBankId = payerAcctBankId;
    }

    public Long getBankId() {
        return bankId;
    }

    public void setBankId(Long bankId) {
        this.bankId = bankId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public String getTransferPost() {
        return transferPost;
    }

    public void setTransferPost(String transferPost) {
        this.transferPost = transferPost;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getPayCurrecnyId() {
        return payCurrecnyId;
    }

    public void setPayCurrecnyId(Long payCurrecnyId) {
        this.payCurrecnyId = payCurrecnyId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Boolean getDiffPay() {
        return diffPay;
    }

    public void setDiffPay(Boolean diffPay) {
        this.diffPay = diffPay;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
