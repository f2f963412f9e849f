package kd.fi.cas.business.opservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 付款单付款
 */
public class PaymentPayImpl {

    /** Throws when the payment bill cannot be paid: it is not audited, or its org's cashier init is not enabled. */
    public void validate(DynamicObject payBill) {
        // Only audited bills can be paid. Unlike the agent pay bill, there is no check for a
        // delegated org.
        if (!BillStatusEnum.AUDIT.getValue().equals(payBill.getString("billstatus"))) {
            throw new KDBizException(new PaymentErrorCode().STATUS_CANNOT_PAY());
        }
        DynamicObject org = payBill.getDynamicObject("org");
        // A bill without an org skips the init check.
        if (org != null && !SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(org.getString("name")));
        }
    }
}
