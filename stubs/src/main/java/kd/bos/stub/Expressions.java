// Stand-in for the host platform: evaluates the expression texts of filters and data sets.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.logging.impl.NoOpLog;

/**
 * Expressions over named values (such as "debitamount-creditamount" or
 * "receiptamount < totalallamount"), evaluated by Apache Commons JEXL. SQL's "=" and "<>" are
 * read as comparisons, decimal literals as BigDecimal, and an unknown or empty name as null.
 */
public final class Expressions {

    static {
        // JEXL logs through commons-logging, which would otherwise pick the log4j API (that POI
        // brings, without a provider) and complain on standard error. JEXL's messages are dropped.
        if (System.getProperty("org.apache.commons.logging.LogFactory") == null) {
            System.setProperty("org.apache.commons.logging.LogFactory", "org.apache.commons.logging.impl.LogFactoryImpl");
            System.setProperty("org.apache.commons.logging.Log", NoOpLog.class.getName());
        }
    }

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).cache(256).create();

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private static final Pattern DECIMAL = Pattern.compile("(?<![\\w.])(\\d+\\.\\d+)(?![\\w.])");

    private static final Pattern SQL_EQUALS = Pattern.compile("(?<![<>!=])=(?!=)");

    private Expressions() {
    }

    /** The value of the expression; names give the value of each name it uses. */
    public static Object evaluate(String expression, Function<String, Object> names) {
        String text = expression.trim();
        if (NUMBER.matcher(text).matches()) {
            return text.contains(".") ? new BigDecimal(text) : (Object) Long.valueOf(text);
        }
        Object value = JEXL.createExpression(toJexl(text)).evaluate(new JexlContext() {
            @Override
            public Object get(String name) {
                return names.apply(name);
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException(expression);
            }

            @Override
            public boolean has(String name) {
                return true;
            }
        });
        return value instanceof Double || value instanceof Float ? new BigDecimal(value.toString()) : value;
    }

    /** The expression in JEXL's words; quoted texts stay as they are. */
    private static String toJexl(String text) {
        StringBuilder jexl = new StringBuilder();
        String[] parts = text.split("(?=')|(?<=')");
        boolean quoted = false;
        for (String part : parts) {
            if ("'".equals(part)) {
                quoted = !quoted;
                jexl.append(part);
            } else {
                jexl.append(quoted ? part
                    : SQL_EQUALS.matcher(DECIMAL.matcher(part.replace("<>", "!=")).replaceAll("$1B")).replaceAll("=="));
            }
        }
        return jexl.toString();
    }

    /** Whether a condition holds: true only for a true result. */
    public static boolean test(String condition, Function<String, Object> names) {
        return Boolean.TRUE.equals(evaluate(condition, names));
    }
}
