package kd.fi.cas.business.journal;

/**
 * The numbers a journal row shows for its source: the voucher numbers ("type number", joined
 * with ",") and the source bill number.
 */
public class SourceNumber {

    /**
     * The source bill type of the journal's source, for example gl_voucher. All fields stay null
     * until set.
     */
    private String sourceType;

    private String billno;

    /**
     * For example, two vouchers give "Rec 1,Rec 2".
     */
    private String voucherNo;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
