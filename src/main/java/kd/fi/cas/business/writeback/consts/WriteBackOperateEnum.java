package kd.fi.cas.business.writeback.consts;

/**
 * The operations on payment bills that their source bills are asked about before they run.
 */
public enum WriteBackOperateEnum {
    /** 收款入账 */
    RECBOOKVALIDATE,
    /** 背书 */
    ENDORSEVALIDATE,
    /** 退款 */
    REFUNDVALIDATE,
    /** 退票 */
    RENOTEVALIDATE
}
