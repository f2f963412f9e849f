package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Set;

/**
 * What a balance model check or recalculation covers: the orgs, optionally the accounts and
 * currencies, the dates and the balance type (a {@code BalanceType} value). With
 * recomputeCurrent only the days from start to end date are covered, otherwise every day from
 * the start date on.
 */
public class RequestBalanceParameter {

    /**
     * Null or empty means every org. The account and currency sets work the same way.
     */
    private Set<Long> orgIds;

    private Set<Long> accountIds;

    private Set<Long> currencyIds;

    private Date startDate;

    private Date endDate;

    /**
     * Null counts as false. Only when true does the end date bound the days covered.
     */
    private Boolean recomputeCurrent;

    /**
     * Compared with equals against a BalanceType value such as "cash". Any other object makes the
     * check pass and the recalculation do nothing.
     */
    private Object type;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getRecomputeCurrent() {
        return recomputeCurrent;
    }

    public void setRecomputeCurrent(Boolean recomputeCurrent) {
        this.recomputeCurrent = recomputeCurrent;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
