package kd.fi.cas.util;

import kd.fi.cas.helper.CasHelper;

/**
 * 判空工具
 */
public class EmptyUtil {

    /** Null, blank text, an empty collection, map or array, or a zero number (see CasHelper). */
    public static boolean isEmpty(Object value) {
        return CasHelper.isEmpty(value);
    }

    /**
     * isNoEmpty, isNotEmpty and isNotBlank all give the opposite of isEmpty.
     */
    public static boolean isNoEmpty(Object value) {
        return CasHelper.isNotEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return CasHelper.isNotEmpty(value);
    }

    public static boolean isBlank(String value) {
        return CasHelper.isEmpty(value);
    }

    public static boolean isNotBlank(Object value) {
        return CasHelper.isNotEmpty(value);
    }
}
