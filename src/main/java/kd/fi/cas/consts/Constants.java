/*
 * Holds the module's shared BigDecimal zero in a class that cannot be instantiated.
 */
package kd.fi.cas.consts;

import java.math.BigDecimal;

/**
 * 公共常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
