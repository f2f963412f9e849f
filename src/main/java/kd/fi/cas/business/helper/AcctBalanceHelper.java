package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.service.BalanceCountService;

/**
 * 账户余额
 */
public class AcctBalanceHelper {

    /** The cash journal balance of an org's cash account and currency at the date. */
    public static BigDecimal getAccountCashCurrBalance(Long orgId, Long accountCashId, Long currencyId, Date date) {
        // The org's cashier init supplies the opening balance. false takes the movements from
        // journal rows, not the model.
        return BalanceCountService.balance(BalanceType.CASH, false, BalanceCountService.initOf(orgId), orgId,
            accountCashId, currencyId, date);
    }
}
