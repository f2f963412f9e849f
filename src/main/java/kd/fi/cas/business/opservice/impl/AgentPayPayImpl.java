package kd.fi.cas.business.opservice.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.AgentPayErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 代发单付款
 */
public class AgentPayPayImpl {

    /**
     * Throws when the agent pay bill cannot be paid: it is not audited, its org's cashier init is
     * not enabled, or it is delegated to another org (delegorg).
     */
    public void validate(DynamicObject agentBill) {
        // The checks run in this order, and the first one that fails decides the message.
        if (!BillStatusEnum.AUDIT.getValue().equals(agentBill.getString("billstatus"))) {
            throw new KDBizException(new AgentPayErrorCode().STATUS_CANNOT_PAY());
        }
        DynamicObject org = agentBill.getDynamicObject("org");
        // A bill without an org skips the init check.
        if (org != null && !SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(org.getString("name")));
        }
        // Any delegated org blocks payment, whichever org it is.
        if (agentBill.get("delegorg") != null) {
            throw new KDBizException(new AgentPayErrorCode().DELEG_AGENTPAY());
        }
    }
}
