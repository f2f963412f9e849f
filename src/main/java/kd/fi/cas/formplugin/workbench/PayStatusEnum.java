package kd.fi.cas.formplugin.workbench;

/**
 * The payment states the payment workbench counts bills in.
 */
public enum PayStatusEnum {
    /** 待提交: saved. */
    TOSUBMIT,
    /** 待审核: submitted. */
    TOAUDIT,
    /** 待付款: audited. */
    TOPAY,
    /** 待同步: sent to the bank, not paid yet. */
    TOSYNC,
    /** 交易失败: the bank reported a failure. */
    FAILD,
    /** 已付款: paid. */
    PAYED
}
