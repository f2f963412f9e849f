package kd.fi.cas.util;

/**
 * 录入值规范化
 */
public class CheckUtils {

    /** The account number as the bank knows it: no spaces anywhere. */
    public static String bankNumberCheck(String accountNumber) {
        return removeSpaces(accountNumber);
    }

    /** The text without any white space (full-width spaces included). */
    public static String removeSpaces(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            // isWhitespace lets no-break spaces through and isSpaceChar catches them, so both are
            // tested: "6222 0000" gives "62220000".
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
