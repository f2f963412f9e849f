package kd.fi.cas.param;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 手工匹配信息 (a bank detail matched by hand with a business bill row, handed to the matching service)
 */
public class AutoMatchInfoParam {

    /** The bank detail: its entity, number and id. */
    private final String detailEntity;

    private final String detailBillNo;

    /**
     * detailId and currencyId are primitives and cannot be null, while billId and billEntryId are
     * boxed and may be.
     */
    private final long detailId;

    /** The business bill row: its entity, number, id and entry id. */
    private final String billType;

    private final String billNo;

    private final Long billId;

    private final Long billEntryId;

    private final long currencyId;

    /** The matched part of the bill (sell or fee of an exchange bill), its amount and date. */
    private final String traceType;

    /**
     * Compare amount with compareTo, because equals also weighs scale, so 2.0 and 2.00 differ.
     */
    private final BigDecimal amount;

    private final String bankCheckFlag;

    /**
     * traceDate is kept and returned as the same Date object, so a change made to it elsewhere
     * shows here.
     */
    private final Date traceDate;

    /**
     * The constructor takes twelve arguments, with Strings and Longs side by side. Swapped
     * arguments still compile, so keep them in field order.
     */
    public AutoMatchInfoParam(String detailEntity, String detailBillNo, long detailId, String billType,
            String billNo, Long billId, Long billEntryId, long currencyId, String traceType,
            BigDecimal amount, String bankCheckFlag, Date traceDate) {
        this.detailEntity = detailEntity;
        this.detailBillNo = detailBillNo;
        this.detailId = detailId;
        this.billType = billType;
        this.billNo = billNo;
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.traceDate = traceDate;
    }

    public String getDetailEntity() {
        return detailEntity;
    }

    public String getDetailBillNo() {
        return detailBillNo;
    }

    public long getDetailId() {
        return detailId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public String getTraceType() {
        return traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public Date getTraceDate() {
        return traceDate;
    }
}
