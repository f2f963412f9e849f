package kd.fi.cas.consts;

/**
 * 应付票据单据类型 (the ids of the payable draft's bos_billtype rows, by draft kind and medium)
 */
public class CdmBizConstant {

    /** 银行承兑汇票（纸票） */
    public static final long PAYABLEBILL_BANK = 201L;

    /** 银行承兑汇票（电票） */
    public static final long PAYABLEBILL_BANK_ELECT = 202L;

    /** 商业承兑汇票（纸票） */
    public static final long PAYABLEBILL_BUSINESS = 203L;

    /** 商业承兑汇票（电票） */
    public static final long PAYABLEBILL_BUSINESS_ELECT = 204L;

    /** 支票 */
    public static final long PAYABLEBILL_CHECK = 205L;

    /** 本票 */
    public static final long PAYABLEBILL_PROMISSORY = 206L;

    /**
     * The class holds constants only, and it cannot be instantiated. Unlike BillTypeConstants,
     * these ids are primitive long.
     */
    private CdmBizConstant() {
    }
}
