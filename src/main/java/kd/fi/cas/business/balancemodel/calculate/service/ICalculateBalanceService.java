package kd.fi.cas.business.balancemodel.calculate.service;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * 余额模型重算
 */
public interface ICalculateBalanceService {

    /** Rebuilds the balance model rows the parameter covers from the journal or statement rows. */
    void reCalculate(RequestBalanceParameter parameter);
}
