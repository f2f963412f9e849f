package kd.fi.cas.util;

import kd.fi.cas.helper.CasHelper;

/**
 * 判空工具
 */
public class EmptyUtil {

    public static boolean isNoEmpty(Object value) {
        return CasHelper.isNotEmpty(value);
    }
}
