package kd.fi.cas.business.pojo;

/**
 * One balance asked for: an org, a bank account and a currency.
 */
public class BalanceRequestParam {

    private final long orgId;

    private final long accountId;

    private final long currencyId;

    /**
     * The ids are primitives, so none is missing. They reach the balance methods as non-null
     * values, and a 0 is passed on as it is.
     */
    public BalanceRequestParam(long orgId, long accountId, long currencyId) {
        this.orgId = orgId;
        this.accountId = accountId;
        this.currencyId = currencyId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }
}
