package kd.fi.cas.business.opservice.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Checks whether a bill's related downstream bills allow a reverse operation on it.
 */
public class ValidateReclateOperation {

    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /** Throws when bills of any of the target entities were made from the bill. */
    public void targetBillReverseOpValidate(List<String> targetEntities) {
        Object pk = bill.getPkValue();
        // A bill that has never been saved has no downstream bills, so it passes.
        if (pk == null) {
            return;
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(bill.getDataEntityType().getName(),
            new Long[] {Long.valueOf(pk.toString())});
        for (String targetEntity : targetEntities) {
            HashSet<Long> targetIds = targets.get(targetEntity);
            // The check stops at the first listed entity that has bills, and the message names
            // that entity.
            if (targetIds != null && !targetIds.isEmpty()) {
                throw new KDException(new ErrorCode("cas.reverse.hastarget", ResManager.loadKDString(
                    "单据已生成下游单据（%s），不能执行该操作。", "ValidateReclateOperation_0", "fi-cas-business")), targetEntity);
            }
        }
    }
}
