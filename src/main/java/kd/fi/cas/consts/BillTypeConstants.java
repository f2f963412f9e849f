package kd.fi.cas.consts;

/**
 * 付款单单据类型 (the ids of the payment bill's bos_billtype rows)
 */
public class BillTypeConstants {

    /** 采购付款 */
    public static final Long PAYBILL_PUR = 101L;

    /** 费用报销付款 */
    public static final Long PAYBILL_EXP = 102L;

    /** 其他付款 */
    public static final Long PAYBILL_OTR = 103L;

    /** 电子回单付款 */
    public static final Long PAYBILL_SYN = 104L;

    /** 现金付款 */
    public static final Long PAYBILL_CASH = 105L;

    /** 跨主体付款 */
    public static final Long PAYBILL_SPAN = 106L;

    /**
     * The class holds constants only, and the private constructor stops it from being
     * instantiated.
     */
    private BillTypeConstants() {
    }
}
