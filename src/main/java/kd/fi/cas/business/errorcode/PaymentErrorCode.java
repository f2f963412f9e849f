/*
 * Builds the payment bill's error codes. Each call returns a new ErrorCode named after its method,
 * with the message loaded by key from the fi-cas-business resources.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 付款单错误码
 */
public class PaymentErrorCode {

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString(
            "业务日期早于当前期间的开始日期，不能提交。", "PaymentErrorCode_BIZDATE", "fi-cas-business"));
    }

    /**
     * Used when the payee is frozen, so the operation is refused.
     */
    public ErrorCode CANOTDOTHISOP_WHENSUPPLIERFREEZE() {
        return new ErrorCode("CANOTDOTHISOP_WHENSUPPLIERFREEZE", ResManager.loadKDString(
            "收款人已冻结，不能执行该操作。", "PaymentErrorCode_FREEZE", "fi-cas-business"));
    }

    public ErrorCode STATUS_CANNOT_PAY() {
        return new ErrorCode("STATUS_CANNOT_PAY", ResManager.loadKDString(
            "只有已审核的付款单才能付款。", "PaymentErrorCode_STATUS", "fi-cas-business"));
    }
}
