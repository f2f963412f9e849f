package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Fills the derived fields of an imported agent pay bill (cas_agentpaybill).
 */
public class AgentFillPropHelper {

    /**
     * The pay amount as the sum of the entry amounts, its local amount at the exchange rate, and
     * the pay currency from the bill currency where it is empty.
     */
    public static void fillProp(DynamicObject agentBill) {
        BigDecimal payAmount = BigDecimal.ZERO;
        for (DynamicObject row : agentBill.getDynamicObjectCollection("entry")) {
            payAmount = payAmount.add(row.getBigDecimal("e_amount"));
        }
        // Always overwritten. An empty entry gives zero.
        agentBill.set("payamount", payAmount);
        BigDecimal rate = agentBill.getBigDecimal("exchangerate");
        // A zero rate leaves localamt as it was.
        if (rate.signum() != 0) {
            DynamicObject baseCurrency = agentBill.getDynamicObject("basecurrency");
            int scale = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            // Rounded half up to the base currency precision, or 2 without a base currency:
            // 100.005 at rate 7 gives 700.035, stored as 700.04.
            agentBill.set("localamt", payAmount.multiply(rate).setScale(scale, RoundingMode.HALF_UP));
        }
        if (agentBill.get("dpcurrency") == null) {
            agentBill.set("dpcurrency", agentBill.get("currency"));
        }
    }
}
