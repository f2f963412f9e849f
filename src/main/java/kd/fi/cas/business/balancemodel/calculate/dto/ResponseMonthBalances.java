package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;

/**
 * The balance of an account and currency at the end of the period asked for.
 */
public class ResponseMonthBalances {

    private final Long accountId;

    private final Long currencyId;

    private final BigDecimal balance;

    /**
     * The three values are fixed here and have no setters. The balance is kept as given, with no
     * scale applied.
     */
    public ResponseMonthBalances(Long accountId, Long currencyId, BigDecimal balance) {
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.balance = balance;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getBalance() {
        return balance;
    }
}
