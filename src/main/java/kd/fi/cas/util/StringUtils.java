package kd.fi.cas.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    /** Whether the value equals one of the given values. */
    public static boolean equalAllValues(String value, String[] values) {
        // A null value matches a null among the values; no values gives false.
        return org.apache.commons.lang3.StringUtils.equalsAny(value, values);
    }

    /**
     * Groups the text by size characters with the separator between the groups, as bank account
     * numbers are shown: ("6222000012345", 4, " ") gives "6222 0000 1234 5".
     */
    public static String splitString(String value, int size, String separator) {
        if (isEmpty(value)) {
            return value;
        }
        StringBuilder result = new StringBuilder(value.length() + value.length() / size);
        // size must be above zero: the capacity divides by it and the loop steps by it.
        for (int i = 0; i < value.length(); i += size) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(value, i, Math.min(i + size, value.length()));
        }
        return result.toString();
    }

    /** The ids as an SQL list: {1, 2} gives "(1,2)". */
    public static String setToString(Set<Long> ids) {
        // An empty set gives "()"; the order is the set's iteration order.
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
