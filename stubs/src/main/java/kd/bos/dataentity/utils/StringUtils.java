// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.utils;

/**
 * Text tests and joins.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** Null, or a value whose text is empty or only spaces. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static String join(Object[] items) {
        return join(items, "");
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
