/*
 * Builds the agent pay bill's error codes. Each call returns a new ErrorCode whose code is the
 * method's name and whose message is loaded by its key from the fi-cas-business resources.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 代发单错误码
 */
public class AgentPayErrorCode {

    public ErrorCode BIZDATE_BEFORE_CURRENTPERIOD() {
        return new ErrorCode("BIZDATE_BEFORE_CURRENTPERIOD", ResManager.loadKDString(
            "业务日期早于当前期间的开始日期，不能提交。", "AgentPayErrorCode_BIZDATE", "fi-cas-business"));
    }

    public ErrorCode DELEG_AGENTPAY() {
        return new ErrorCode("DELEG_AGENTPAY", ResManager.loadKDString(
            "委托代发的代发单不能在本组织付款。", "AgentPayErrorCode_DELEG", "fi-cas-business"));
    }

    /**
     * The message says only audited bills can be paid.
     */
    public ErrorCode STATUS_CANNOT_PAY() {
        return new ErrorCode("STATUS_CANNOT_PAY", ResManager.loadKDString(
            "只有已审核的代发单才能付款。", "AgentPayErrorCode_STATUS", "fi-cas-business"));
    }
}
