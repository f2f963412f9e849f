/*
 * Holds one journal entry's values, fixed in the constructor and only read afterwards;
 * JournalInfo.getEntry builds one per voucher entry.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entry of a journal to book: its amount, local amount, fund flow item and opposite unit.
 */
public class JournalEntryInfo {

    /**
     * Original-currency amount: JournalInfo passes the debit amount when it is nonzero, otherwise
     * the credit amount, e.g. debit 0 and credit 150 gives 150.
     */
    private final BigDecimal amount;

    private final BigDecimal localAmount;

    private final DynamicObject fundFlowItem;

    private final String oppUnit;

    public JournalEntryInfo(BigDecimal amount, BigDecimal localAmount, DynamicObject fundFlowItem, String oppUnit) {
        this.amount = amount;
        this.localAmount = localAmount;
        this.fundFlowItem = fundFlowItem;
        this.oppUnit = oppUnit;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public DynamicObject getFundFlowItem() {
        return fundFlowItem;
    }

    public String getOppUnit() {
        return oppUnit;
    }
}
