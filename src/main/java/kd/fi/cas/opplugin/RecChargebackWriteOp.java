package kd.fi.cas.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 退单回写 (recchargebackwrite of the receipt bill list)
 *
 * Writes the reason the chargeback dialog gave (option "reason") on the bills the operation runs
 * on, where the bill's form shows it when it is opened. The operation succeeds with their ids.
 */
public class RecChargebackWriteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Every bill gets the same reason, which overwrites any reason written before.
            bill.set("reason", getOption().getVariableValue("reason"));
        }
        // All bills are saved in one call within the operation's transaction.
        SaveServiceHelper.save(bills);
    }
}
