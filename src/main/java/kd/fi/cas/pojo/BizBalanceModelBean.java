package kd.fi.cas.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 余额模型请求与结果 (one account and currency asked of the balance model, with the balance it answers)
 */
public class BizBalanceModelBean {

    /**
     * Both ids are boxed, so null means not given.
     */
    private Long accountId;

    private Long currencyId;

    private String balanceType;

    /**
     * amount and lastTime carry the model's answer and stay null until it is filled in.
     */
    private BigDecimal amount;

    /** When the balance was last brought up to date. */
    private Date lastTime;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
