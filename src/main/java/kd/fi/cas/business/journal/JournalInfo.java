package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A journal to book from one voucher entry that names a bank or cash account. Header values
 * come from the voucher (gl_voucher), line values from the entry row of its "entries".
 */
public class JournalInfo {

    /** Journal source: booked from a voucher. */
    public static final String SOURCE_VOUCHER = "4";

    /**
     * The voucher and the entry are read on every call, so later changes to either show in the
     * values returned.
     */
    private final DynamicObject voucher;

    private final DynamicObject entry;

    public JournalInfo(DynamicObject voucher, DynamicObject entry) {
        this.voucher = voucher;
        this.entry = entry;
    }

    public DynamicObject getOrg() {
        return voucher.getDynamicObject("org");
    }

    public DynamicObject getAccountBank() {
        return entry.getDynamicObject("accountbank");
    }

    public DynamicObject getAccountCash() {
        return entry.getDynamicObject("accountcash");
    }

    public DynamicObject getCurrency() {
        return entry.getDynamicObject("currency");
    }

    public DynamicObject getSettlementType() {
        return entry.getDynamicObject("settlementtype");
    }

    public String getSettlementNumber() {
        return entry.getString("settlementnumber");
    }

    public DynamicObject getCashier() {
        return voucher.getDynamicObject("cashier");
    }

    public BigDecimal getDebitAmount() {
        return entry.getBigDecimal("debitori");
    }

    public BigDecimal getCreditAmount() {
        return entry.getBigDecimal("creditori");
    }

    /** 1 for a debit entry, 2 for a credit entry. */
    public int getDirection() {
        // A zero debit counts as a credit, even when the credit is zero too. For example, debit 0
        // and credit 0 gives 2.
        return getDebitAmount().signum() != 0 ? 1 : 2;
    }

    /** The local amount of the entry's side. */
    public BigDecimal getLocalAmount() {
        // The side is chosen the same way as in getDirection, so the direction and the local
        // amount always agree.
        return getDebitAmount().signum() != 0 ? entry.getBigDecimal("debitlocal") : entry.getBigDecimal("creditlocal");
    }

    public BigDecimal getExchangeRate() {
        return entry.getBigDecimal("localrate");
    }

    public Date getBizDate() {
        return voucher.getDate("bizdate");
    }

    public Date getBookDate() {
        return voucher.getDate("bookeddate");
    }

    /**
     * The same value as getBizDate.
     */
    public Date getRelatedBizDate() {
        return voucher.getDate("bizdate");
    }

    /**
     * The preparation date is the voucher's create time.
     */
    public Date getPreparationdate() {
        return voucher.getDate("createtime");
    }

    // A voucher carries no payment date, channel, value dates or fee payer.

    public Date getPayDate() {
        return null;
    }

    public String getPaychannel() {
        return null;
    }

    /** The entry's description, or the voucher's when the entry has none. */
    public String getDescription() {
        String description = entry.getString("edescription");
        // Only a null or empty entry description falls back to the voucher's. One made of spaces
        // is kept.
        return description == null || description.isEmpty() ? voucher.getString("description") : description;
    }

    public String getSourceBillType() {
        return "gl_voucher";
    }

    /** The bill the voucher was made from, e.g. cas_cash_verification. */
    public String getSourceBillTypeOfSourceBill() {
        return voucher.getString("sourcebilltype");
    }

    public Object getSourceBillId() {
        return voucher.getPkValue();
    }

    /**
     * The bill number, the source bill number and the batch number are all the voucher number.
     */
    public String getSourceBillNumber() {
        return voucher.getString("billno");
    }

    public String getBillno() {
        return voucher.getString("billno");
    }

    public String getSource() {
        return SOURCE_VOUCHER;
    }

    /**
     * The entry's seq within the voucher.
     */
    public int getLineno() {
        return entry.getInt("seq");
    }

    /**
     * The same field as getSettlementNumber.
     */
    public String getTicketNumber() {
        return entry.getString("settlementnumber");
    }

    public String getOppUnit() {
        return entry.getString("oppunit");
    }

    public String getOppAcctNumber() {
        return entry.getString("oppacctnumber");
    }

    public String getOppBank() {
        return entry.getString("oppbank");
    }

    public String getBankCheckFlag() {
        return entry.getString("bankcheckflag");
    }

    /**
     * Journals booked from vouchers are never marked for sync check.
     */
    public boolean getSynccheck() {
        return false;
    }

    public String getBatchNo() {
        return voucher.getString("billno");
    }

    /**
     * The same value as getBookDate.
     */
    public Date getTraceDate() {
        return voucher.getDate("bookeddate");
    }

    public Date getAvd() {
        return null;
    }

    public Date getPd() {
        return null;
    }

    public String getFeepayer() {
        return null;
    }

    /** One entry carrying the whole amount of the voucher entry. */
    public List<JournalEntryInfo> getEntry() {
        // For example, debit 0 and credit 300 gives 300, with the local amount taken from
        // creditlocal. The entry's cash flow item goes with it.
        BigDecimal amount = getDebitAmount().signum() != 0 ? getDebitAmount() : getCreditAmount();
        return Collections.singletonList(new JournalEntryInfo(amount, getLocalAmount(),
            entry.getDynamicObject("cashflowitem"), getOppUnit()));
    }
}
