/*
 * Builds the receipt bill's error codes. Each is a new ErrorCode with the method's name as its
 * code and a message loaded by resource key.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 收款单错误码
 */
public class ReceivErrorCode {

    public ErrorCode STATUS_CANNOT_REC() {
        return new ErrorCode("STATUS_CANNOT_REC", ResManager.loadKDString(
            "只有已审核的收款单才能收款。", "ReceivErrorCode_STATUS", "fi-cas-business"));
    }

    /**
     * This message and STATUS_RECE_TYPE's both open with a full-width colon, so other text goes
     * before them.
     */
    public ErrorCode STATUS_TRANS_COMPANY() {
        return new ErrorCode("STATUS_TRANS_COMPANY", ResManager.loadKDString(
            "：已收款，不能指定实际收款公司。", "ReceivErrorCode_TRANS", "fi-cas-business"));
    }

    public ErrorCode STATUS_RECE_TYPE() {
        return new ErrorCode("STATUS_RECE_TYPE", ResManager.loadKDString(
            "：不是代收款，不能指定实际收款公司。", "ReceivErrorCode_TYPE", "fi-cas-business"));
    }
}
