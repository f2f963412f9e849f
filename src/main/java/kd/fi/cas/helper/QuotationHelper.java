package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 汇率折算
 *
 * Converts an amount with an exchange rate by its quotation: "0" direct (one unit of the amount's
 * currency is worth rate units of the target), "1" indirect (one unit of the target is worth rate
 * units of the amount's currency).
 */
public class QuotationHelper {

    /** Indirect quotation. */
    private static final String INDIRECT = "1";

    /**
     * The amount in the target currency, rounded half up to the given precision. An empty amount
     * or rate, or a zero rate under indirect quotation, gives zero.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        if (amount == null || rate == null) {
            return BigDecimal.ZERO;
        }
        // Direct quotation: 100 at rate 7.1 gives 710.00 at precision 2. Indirect: 100 at rate 0.5
        // gives 200.00.
        if (INDIRECT.equals(quotation)) {
            // Checked first because dividing by zero would throw ArithmeticException.
            if (rate.signum() == 0) {
                return BigDecimal.ZERO;
            }
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        // Any quotation other than "1", null included, is treated as direct.
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
