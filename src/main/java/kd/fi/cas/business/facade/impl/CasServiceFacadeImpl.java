package kd.fi.cas.business.facade.impl;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.helper.AcctBalanceHelper;
import kd.fi.cas.business.service.BalanceCountService;

/**
 * 出纳对外服务：现金日记账余额
 */
public class CasServiceFacadeImpl {

    /** The cash journal balance of an org's cash account and currency at the end of the book date. */
    public BigDecimal getCashJournalDayBalanceByBookDate(Long orgId, Long accountCashId, Long currencyId, Date bookDate) {
        // Computed from the journal rows and the opening balance in the org's cashier init.
        return AcctBalanceHelper.getAccountCashCurrBalance(orgId, accountCashId, currencyId, bookDate);
    }

    /** The same balance read from the cash balance model. */
    public BigDecimal getCashJournalBalanceByBalanceModel(Long orgId, Long accountCashId, Long currencyId, Date bookDate) {
        // Read from the balance model instead. The two agree only while the model is in step with
        // the journal.
        return new BalanceCountService().getJournalBalanceByModel(orgId, accountCashId, currencyId, BalanceType.CASH,
            null, bookDate);
    }
}
