package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 出纳公共方法
 */
public class CasHelper {

    /**
     * Whether a value is empty: null, blank text, an empty collection, map or array, or a zero
     * number (an id of 0 refers to nothing).
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
