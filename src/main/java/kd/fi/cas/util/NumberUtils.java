package kd.fi.cas.util;

import java.math.BigDecimal;

/**
 * 数值工具
 */
public class NumberUtils {

    /** Whether two amounts are equal in value whatever their scale; an empty amount counts as zero. */
    public static boolean equals(BigDecimal first, BigDecimal second) {
        BigDecimal left = first == null ? BigDecimal.ZERO : first;
        BigDecimal right = second == null ? BigDecimal.ZERO : second;
        // compareTo ignores scale where equals does not: 1.0 and 1.00 are equal here.
        return left.compareTo(right) == 0;
    }
}
