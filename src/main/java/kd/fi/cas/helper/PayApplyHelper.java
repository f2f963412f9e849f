/*
 * Collects the supplier payees of all apply rows of the bills and checks, in one query, whether
 * any of them is frozen.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请
 */
public class PayApplyHelper {

    /** Whether any apply row ("cas_payapplyentry") of the bills pays a frozen supplier. */
    public static boolean checkPayeeTypeFreeze(List<DynamicObject> payApplyBills) {
        List<Object> supplierIds = new ArrayList<>();
        for (DynamicObject bill : payApplyBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("cas_payapplyentry")) {
                PaymentBillPluginHelper.addSupplierId(supplierIds, row.getString("e_payeetype"), row.get("e_payeeid"));
            }
        }
        // With no supplier payees the list stays empty, and the answer is false without any query.
        return PaymentBillPluginHelper.isAnyFrozen(supplierIds);
    }
}
