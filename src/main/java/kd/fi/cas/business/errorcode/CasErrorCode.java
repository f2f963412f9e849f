/*
 * Builds a shared cashier error code for a voucher that has not been checked, with its message
 * loaded by resource key.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 出纳通用错误码
 */
public class CasErrorCode {

    public ErrorCode VOUCHER_NOT_CHECK() {
        return new ErrorCode("VOUCHER_NOT_CHECK", ResManager.loadKDString(
            "凭证未复核，不能执行该操作。", "CasErrorCode_VOUCHER", "fi-cas-business"));
    }
}
