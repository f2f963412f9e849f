/*
 * Carries one matched amount in both directions. The caller fills in the receipt ids, the amount
 * and the sales order source fields. The match writes the receipt number, row index, new row id,
 * status and error back onto the same object. It is a plain holder of boxed fields with getters
 * and setters, each null until set.
 */
package kd.fi.cas.param;

import java.math.BigDecimal;

/**
 * 销售订单匹配明细 (one amount of a sales order matched with a receipt row; the match fills in the results)
 */
public class SallDetailParams {

    /**
     * A boxed Long: compare two detail ids with equals, since == on Long is reliable only for
     * cached values between -128 and 127.
     */
    private Long sallDetailId;

    /** The receipt (cas_recbill) and its entry row the amount is matched with. */
    private Long billId;

    private Long billEntryId;

    /**
     * Compare amounts with compareTo rather than equals, because equals also weighs scale, so 1.0
     * and 1.00 are not equal.
     */
    private BigDecimal matchAmt;

    /** The sales order row the amount comes from. */
    private String sourceBillType;

    private Long sourceBillId;

    private String sourceBillNo;

    private Long sourceBillEntryId;

    /**
     * The source row sequence is a Long, while billEntryIndex below is an Integer, so
     * Long.valueOf(1).equals(Integer.valueOf(1)) is false even though the numbers match; convert
     * before comparing.
     */
    private Long sourceBillEntrySeq;

    /** Results: the receipt's number and row, the new row's id, SUCCESS or ERROR and why. */
    private String billno;

    private Integer billEntryIndex;

    /**
     * Holds the id of the row the match created, which differs from billEntryId, the row the
     * request named.
     */
    private Long newBillEntryId;

    /**
     * A plain String compared as text, so "success" does not equal SUCCESS; it stays null until
     * the match fills it in.
     */
    private String status;

    /**
     * Read errMsg together with status, since only an ERROR status gives it a reason to be set.
     */
    private String errMsg;

    public Long getSallDetailId() {
        return sallDetailId;
    }

    public void setSallDetailId(Long sallDetailId) {
        this.sallDetailId = sallDetailId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getSourceBillEntrySeq() {
        return sourceBillEntrySeq;
    }

    public void setSourceBillEntrySeq(Long sourceBillEntrySeq) {
        this.sourceBillEntrySeq = sourceBillEntrySeq;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Integer getBillEntryIndex() {
        return billEntryIndex;
    }

    public void setBillEntryIndex(Integer billEntryIndex) {
        this.billEntryIndex = billEntryIndex;
    }

    public Long getNewBillEntryId() {
        return newBillEntryId;
    }

    public void setNewBillEntryId(Long newBillEntryId) {
        this.newBillEntryId = newBillEntryId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
