package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fills the derived fields of an imported payment bill (cas_paybill).
 */
public class PaymentFillPropHelper {

    /**
     * The payer number from the org, the pay currency from the bill currency, and on each
     * entry row the unsettled and unlocked amounts from the payable amount, where these are empty.
     */
    public static void fillProp(DynamicObject payBill) {
        DynamicObject org = payBill.getDynamicObject("org");
        // A payer number that is already set is kept. Only a null or blank value takes the org's
        // number.
        if (org != null && isEmpty(payBill.get("payernumber"))) {
            payBill.set("payernumber", org.getString("number"));
        }
        if (payBill.get("dpcurrency") == null) {
            payBill.set("dpcurrency", payBill.get("currency"));
        }
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            // A zero amount counts as empty, so a row imported with zero takes the full payable
            // amount.
            if (row.getBigDecimal("e_unsettledamt").signum() == 0) {
                row.set("e_unsettledamt", row.getBigDecimal("e_payableamt"));
            }
            if (row.getBigDecimal("e_unlockamt").signum() == 0) {
                row.set("e_unlockamt", row.getBigDecimal("e_payableamt"));
            }
        }
    }

    /**
     * A value made only of whitespace counts as empty.
     */
    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
