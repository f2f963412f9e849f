package kd.fi.cas.business.balancemodel.check;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * The outcome of a balance model check, with the recalculation that would set it right.
 */
public class BalanceCheckResult {

    private final boolean checkOk;

    /**
     * This is the parameter the check ran with, returned as is, so running it as a recalculation
     * covers exactly what was checked.
     */
    private final RequestBalanceParameter reCalObj;

    public BalanceCheckResult(boolean checkOk, RequestBalanceParameter reCalObj) {
        this.checkOk = checkOk;
        this.reCalObj = reCalObj;
    }

    public boolean isCheckOk() {
        return checkOk;
    }

    public RequestBalanceParameter getReCalObj() {
        return reCalObj;
    }
}
